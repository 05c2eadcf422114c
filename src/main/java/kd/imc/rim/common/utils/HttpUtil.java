/*
 * Thin wrappers over HttpURLConnection. open builds a connection with an optional HTTP proxy and
 * timeouts, doPostJson and doGet send the request, and read returns the response body as UTF-8
 * text for success and error statuses alike. Each request method disconnects in finally, so no
 * connection outlives the call.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * HTTP 请求；proxy 为 "host:port"，为空时直连
 */
public class HttpUtil {

    public static String doPostJson(String url, String proxy, Map<String, String> headers, String body,
                                    int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = open(url, proxy, connectTimeout, readTimeout);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Set before the custom headers, so a Content-Type in headers replaces it.
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (headers != null) {
                headers.forEach(conn::setRequestProperty);
            }
            try (OutputStream out = conn.getOutputStream()) {
                // A null body sends an empty request body.
                out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            }
            // A 4xx or 5xx response still returns its body text rather than throwing.
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    public static String doGet(String url, String proxy) throws IOException {
        // Uses fixed 20-second connect and 60-second read timeouts.
        HttpURLConnection conn = open(url, proxy, 20000, 60000);
        try {
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Package-private so FileUtils can stream binary responses through the same proxy and timeout
     * setup. Opening does not connect; the connection is made on the first request or response
     * access.
     */
    static HttpURLConnection open(String url, String proxy, int connectTimeout, int readTimeout)
            throws IOException {
        URL target = new URL(url);
        HttpURLConnection conn;
        if (StringUtils.isBlank(proxy)) {
            conn = (HttpURLConnection) target.openConnection();
        } else {
            String hostPort = proxy.trim();
            // Splits at the last colon, so "host:8080" gives host "host" and port 8080; a proxy
            // with no colon or a non-numeric port throws here.
            int colon = hostPort.lastIndexOf(':');
            conn = (HttpURLConnection) target.openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)))));
        }
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        // Statuses of 400 and above read the error stream, which can be null when there is no
        // body; null is then returned.
        try (InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
