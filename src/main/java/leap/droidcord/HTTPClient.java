/*
 * Sends one request per call over HttpURLConnection to the API base URL plus a path, writes an
 * optional JSON body and returns the response text. A status of 400 or higher becomes a
 * ServiceException, whose body API reads to choose error texts.
 */
package leap.droidcord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cc.nnproject.json.JSON;
import cc.nnproject.json.JSONObject;

/** Calls the service's API at the base URL saved at sign-in, with the token in Authorization. */
public class HTTPClient {
    private final String api;
    public final String token;

    public HTTPClient(String api, String token) {
        this.api = api;
        this.token = token;
    }

    public String get(String path) throws Exception {
        return send("GET", path, null);
    }

    /** Returns the body; an error status throws a ServiceException with the service's message. */
    public String send(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // The token is sent as it is, with no scheme prefix.
            connection.setRequestProperty("Authorization", token);
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // From 400 up, the body comes from the error stream, which can be null; then the text
            // is empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(readAll(in), "UTF-8");
            if (status >= 400) throw new ServiceException(status, text);
            return text;
        } finally {
            // Runs even when the status throws, so each connection is released.
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        // Closes the stream it drained, so callers need not close it.
        in.close();
        return out.toByteArray();
    }

    /** An error status; body is the service's JSON error, or an empty object. */
    public static class ServiceException extends Exception {
        public final JSONObject body;

        ServiceException(int status, String text) {
            this(status, parse(text));
        }

        private ServiceException(int status, JSONObject body) {
            // With an empty or non-JSON body the message falls back to the status: a 404 with no
            // body reads HTTP 404.
            super(body.getString("message", "HTTP " + status));
            this.body = body;
        }

        private static JSONObject parse(String text) {
            try {
                return JSON.getObject(text);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
    }
}
