/*
 * Sends GET or POST over HttpURLConnection with a UTF-8 JSON content type and returns the response
 * or error body as UTF-8 text, or empty text when there is no body; I/O failures become
 * KDException.
 */
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.exception.KDException;

/** Stand-in: the platform's HTTP client; makes real HTTP calls and gives the response body as text. */
public class HttpUtils {
    /** GET. */
    public static String request(String url) {
        return call("GET", url, null, null);
    }

    /** POST of a JSON body with the given headers (may be null). */
    public static String post(String url, Map<String, String> headers, String body) {
        return call("POST", url, headers, body);
    }

    private static String call(String method, String url, Map<String, String> headers, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (headers != null) headers.forEach(c::setRequestProperty);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            if (in == null) return "";
            try (InputStream i = in; ByteArrayOutputStream b = new ByteArrayOutputStream()) {
                i.transferTo(b);
                return b.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new KDException(e);
        }
    }
}
