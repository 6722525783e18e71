/*
 * Sends one JSON POST per call over HttpURLConnection and reads the whole reply as UTF-8 text,
 * folding failures into the return value instead of exceptions.
 */
package pt.cytafen.core.ggutils.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import pt.cytafen.core.ggutils.GGLogger;

public class GGHTTPClient {

    private static final String TAG = "GGHTTPClient";

    /**
     * POSTs the JSON text and gives back the answer's body. An error status gives "ERROR"; no
     * answer at all (no connection) gives null.
     */
    public static String post(String url, String body) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s per read; running out throws a timeout, which is an
            // IOException and so gives null.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(Charset.forName("UTF-8")));
            }
            // A status of 400 or more ends here without reading the body.
            if (con.getResponseCode() >= 400) {
                GGLogger.log_e(TAG, "HTTP " + con.getResponseCode() + " from " + url);
                return "ERROR";
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                // The reply is decoded once at the end, not per buffer, so a multi-byte character
                // split across two reads stays intact.
                return answer.toString("UTF-8");
            }
        } catch (IOException e) {
            GGLogger.log_e(TAG, "IOException: " + e.getMessage());
            return null;
        } finally {
            // Runs on every return path, including the early "ERROR" one.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
