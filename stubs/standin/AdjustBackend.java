/*
 * Stand-in for Adjust's backend, an ad service that is not rebuilt and never reached. install() hands it
 * to the SDK with AdjustFactory.setHttpsURLConnectionProvider before the SDK starts, so no connection
 * leaves the process. It records each request (method, path, parameters) and answers as the backend
 * does: an adid for the device, and to /attribution an organic attribution with its network.
 */
package standin;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.network.UtilNetworking;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

public final class AdjustBackend implements UtilNetworking.IHttpsURLConnectionProvider {
    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, String> adidByDevice = new HashMap<>();

    public static void install() {
        AdjustFactory.setHttpsURLConnectionProvider(new AdjustBackend());
    }

    @Override
    public HttpsURLConnection generateHttpsURLConnection(URL url) {
        return new Connection(url);
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> parameters;

        Request(String method, String path, Map<String, String> parameters) {
            this.method = method;
            this.path = path;
            this.parameters = parameters;
        }
    }

    public static synchronized String adidOf(String device) {
        return adidByDevice.computeIfAbsent(device, d -> UUID.randomUUID().toString().replace("-", ""));
    }

    private static String answer(Request request) throws JSONException {
        JSONObject reply = new JSONObject().put("adid", adidOf(request.parameters.get("android_uuid")));
        if (request.path.endsWith("/attribution")) {
            reply.put("attribution", new JSONObject()
                    .put("tracker_token", "organic")
                    .put("tracker_name", "Organic")
                    .put("network", "Organic"));
        }
        return reply.toString();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> parameters = new TreeMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static final class Connection extends HttpsURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private byte[] reply;

        Connection(URL url) {
            super(url);
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public synchronized void connect() throws IOException {
            if (reply != null) {
                return;
            }
            String form = "GET".equals(method) ? url.getQuery() : body.toString(StandardCharsets.UTF_8);
            Request request = new Request(method, url.getPath(), parse(form));
            requests.add(request);
            try {
                reply = answer(request).getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            connected = true;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            // Always 200 here, whereas a real connection returns the status the server sent.
            return HTTP_OK;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return new ByteArrayInputStream(reply);
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            // This method and the two below return null here, in place of the negotiated cipher
            // suite and certificates a real HTTPS connection reports.
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }
    }
}
