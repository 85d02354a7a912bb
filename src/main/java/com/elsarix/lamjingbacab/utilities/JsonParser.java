/*
 * Encodes the parameters as one UTF-8 form string, opens an HttpURLConnection, and for POST writes
 * the string before reading. It then reads the whole response body line by line and parses it as a
 * single JSON object.
 */
package com.elsarix.lamjingbacab.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking request for background threads: the parameters go form-encoded, in the query for GET
 * and in the body for POST. Returns the JSON answer, or null when the request or parsing fails.
 */
public class JsonParser {

    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        try {
            StringBuilder query = new StringBuilder();
            // A HashMap has no fixed order, so parameter order varies; for example {a=1, b="x y"}
            // can give "a=1&b=x+y". A null key or value throws NullPointerException out of this
            // method, since only IO and JSON failures are caught.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0)
                    query.append('&');
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection connection;
            // The comparison is case-sensitive: any method other than exactly "GET", "get"
            // included, is sent as POST.
            if (method.equals("GET")) {
                // With no parameters the URL still ends in "?".
                connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(query.toString().getBytes("UTF-8"));
                outputStream.close();
            }
            // For an HTTP error status, getInputStream throws IOException, so such responses also
            // end in null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                response.append(line).append('\n');
            reader.close();
            connection.disconnect();
            return new JSONObject(response.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after either caught failure, so every caller must check for null.
        return null;
    }
}
