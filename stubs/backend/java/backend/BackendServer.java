/*
 * Stand-in for the taxi service's backend server (and the static map renderer): a small HTTPS
 * HTTP/1.1 server on 127.0.0.1:443, keystore from -Dbackend.keystore (PKCS12, password
 * -Dbackend.keystore.password, default "changeit"), seed from -Dbackend.seed.
 */
package backend;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    private static BackendServer instance;

    private final ServerSocket serverSocket;
    private final State state;

    private BackendServer(State state) throws Exception {
        this.state = state;
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        serverSocket = ssl.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1")), 443), 50);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "backend-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server once per class loader; later calls return the running one. */
    public static synchronized BackendServer start() throws Exception {
        if (instance == null)
            instance = new BackendServer(State.load(new File(System.getProperty("backend.seed", "stubs/backend/seed.json"))));
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            try {
                instance.serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            instance = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "backend-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.split(" ").length < 2)
                return;
            int length = 0;
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
                    length = Integer.parseInt(header.substring(colon + 1).trim());
            }
            // Only a Content-Length header sizes the body. A chunked request body, which HTTP/1.1
            // allows, gets no length here, so it is read as empty.
            byte[] body = new byte[length];
            for (int read = 0, n; read < length && (n = in.read(body, read, length - read)) > 0; read += n) ;
            String target = requestLine.split(" ")[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = new HashMap<>();
            if (q >= 0)
                parseForm(target.substring(q + 1), params);
            parseForm(new String(body, StandardCharsets.UTF_8), params);
            respond(socket.getOutputStream(), path, params);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void respond(OutputStream out, String path, Map<String, String> params) throws Exception {
        String passenger = "/backoffice/android/Passenger/", files = "/backoffice/public_html/";
        if (path.startsWith(passenger) || path.equals("/backoffice/android/payment/pay_u_payment_initialize")) {
            JSONObject json;
            try {
                json = new Api(state).call(path.substring(path.lastIndexOf('/') + 1), params);
            } catch (Exception e) {
                e.printStackTrace();
                write(out, 500, "application/json", Api.fail("Server error: " + e).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (json == null)
                write(out, 404, "application/json", Api.fail("Unknown call").toString().getBytes(StandardCharsets.UTF_8));
            else
                write(out, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(files)) {
            byte[] file;
            synchronized (state) {
                file = state.file(URLDecoder.decode(path.substring(files.length()), "UTF-8"));
            }
            if (file == null)
                write(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else
                write(out, 200, file[0] == (byte) 0x89 ? "image/png" : "image/jpeg", file);
        } else if (path.equals("/maps/api/staticmap")) {
            // This path does not draw a map the way the Google Static Maps API does. Any request
            // gets a plain one-colour PNG of the asked size, capped at 640 on each side, and every
            // parameter but size is ignored.
            String[] size = (params.containsKey("size") ? params.get("size") : "600x300").split("x");
            write(out, 200, "image/png", State.png(Math.min(640, Integer.parseInt(size[0])), Math.min(640, Integer.parseInt(size[1]))));
        } else {
            write(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void write(OutputStream out, int code, String type, byte[] body) throws IOException {
        // Each connection serves one request and is then closed. HTTP/1.1 would otherwise keep a
        // connection open by default.
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Internal Server Error")
                + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) throws IOException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.write(c);
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }
}
