/*
 * Sends one HTTP request and returns the body text. redirect picks the actual target first, and
 * connectForString then sets up the connection, sends any body, checks the status and reads the
 * reply.
 */
package com.youdao.calculator.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request per call: a GET when there is no body, otherwise a form POST. The answer comes back
 * as UTF-8 text; a network error or a non-2xx status throws.
 * <p>
 * When the system property {@value #PROP_SERVER_BASE} is set (for example
 * "http://127.0.0.1:8765"), it takes the place of the scheme, host and port of every URL; path and
 * query are kept, and the host the code named goes along in the X-Forwarded-Host header.
 */
public class HttpUtils {
    public static final String PROP_SERVER_BASE = "calc.server.base";

    /**
     * Fifteen seconds, used for both connecting and reading.
     */
    private static final int TIMEOUT = 15000;

    public HttpUtils() {
    }

    public String connectForString(URL url, StringBuilder data) throws IOException {
        URL target = redirect(url);
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            // redirect returns the same object when no base is set, so the header is added only
            // for a redirected request.
            if (target != url) {
                // The authority keeps the port, if any.
                conn.setRequestProperty("X-Forwarded-Host", url.getAuthority());
            }
            if (data != null) {
                // The body is encoded first, so the fixed length is its exact byte count.
                byte[] body = data.toString().getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                // Must be set before getOutputStream. The body then streams with an exact
                // Content-Length.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // For a GET, this call is where the request is actually sent.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                // For example, a 404 throws an IOException that names the code and the target.
                throw new IOException("HTTP " + code + " from " + target);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                // read returns -1 at the end of the stream.
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                return buf.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, including a thrown status error.
            conn.disconnect();
        }
    }

    /**
     * The URL as it goes out: unchanged without the setting, else the base plus path and query.
     */
    static URL redirect(URL url) throws IOException {
        String base = System.getProperty(PROP_SERVER_BASE);
        if (base == null || base.trim().length() == 0) {
            return url;
        }
        base = base.trim();
        // A trailing slash is dropped so that base and path do not meet as "//".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return new URL(base + url.getFile());
    }
}
