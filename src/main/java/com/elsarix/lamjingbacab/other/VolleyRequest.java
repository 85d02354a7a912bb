/*
 * Builds one Volley StringRequest per POST call, with the parameters supplied through getParams.
 * The response is parsed as JSON before the listener sees it. Both outcomes reach exactly one
 * listener method, except when the listener itself throws JSONException.
 */
package com.elsarix.lamjingbacab.other;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form-encoded POST of the given parameters; the JSON answer goes to the listener on the main
 * thread, and a failure or an answer that is not JSON comes back as a message.
 */
public class VolleyRequest {
    /**
     * One queue is shared by every instance and created on the first POST from the application
     * context, so it outlives any single screen.
     */
    private static RequestQueue requestQueue;
    private Context context;
    private String url;
    private Map<String, String> params;

    public VolleyRequest(Context context, String url, Map<String, String> params) {
        this.context = context;
        this.url = url;
        this.params = params;
    }

    public void POST(final CustomVolleyListener listener) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    // A body that is not JSON, such as an HTML error page, becomes the
                    // internal-error message instead of a parse exception.
                    jsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    listener.onVolleyError(context.getString(R.string.internal_error_occurred));
                    return;
                }
                try {
                    // A JSONException thrown here is caught and printed only; onVolleyError is not
                    // called for it.
                    listener.onCompleteExecution(jsonObject);
                } catch (JSONException e) {
                    // An answer without the keys the listener reads
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts, no connection and HTTP error statuses all map to this one network
                // message; the server's error body is not passed on.
                listener.onVolleyError(context.getString(R.string.network_error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while sending to form-encode the body, reading the map as it
                // is at that moment.
                return params;
            }
        };
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        requestQueue.add(request);
    }
}
