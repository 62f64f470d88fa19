package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * Stand-in: the invoice cloud's HTTP client; a real HTTP GET with the given headers, query parameters and
 * timeout (each may be null), giving the response body as text.
 */
public class HttpUtil {
    public static String doGet(String url, Map<String, String> headers, Map<String, String> params, Integer timeoutMillis) {
        StringBuilder u = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                u.append(u.indexOf("?") < 0 ? '?' : '&').append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
            }
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(u.toString()).openConnection();
            if (headers != null) headers.forEach(c::setRequestProperty);
            if (timeoutMillis != null) {
                c.setConnectTimeout(timeoutMillis);
                c.setReadTimeout(timeoutMillis);
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new KDException(e);
        }
    }
}
