// Stand-in for Connect SDK's HttpConnection: one HTTP request over HttpURLConnection.
package com.connectsdk.etc.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class HttpConnection {
    public enum Method { GET, POST, DELETE }

    static final int TIMEOUT = 10000;

    final URI uri;
    final Map<String, String> headers = new LinkedHashMap<>();
    Method method = Method.GET;
    String payload;
    int responseCode;
    byte[] response = new byte[0];
    Map<String, List<String>> responseHeaders = Collections.emptyMap();

    HttpConnection(URI uri) {
        this.uri = uri;
    }

    public static HttpConnection newInstance(URI uri) {
        return new HttpConnection(uri);
    }

    public static HttpConnection newByteInstance(URI uri) {
        return new HttpConnection(uri);
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** A payload turns a GET into a POST. */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(payload != null && method == Method.GET ? "POST" : method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (payload != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = conn.getResponseCode();
            responseHeaders = conn.getHeaderFields();
            InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                String encoding = conn.getContentEncoding();
                if ("gzip".equalsIgnoreCase(encoding)) in = new GZIPInputStream(in);
                else if ("deflate".equalsIgnoreCase(encoding)) in = new InflaterInputStream(in);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                in.close();
                response = body.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return new String(response, StandardCharsets.UTF_8);
    }

    public ByteBuffer getResponseBytes() {
        return ByteBuffer.wrap(response);
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseHeader(String name) {
        List<String> values = responseHeaders.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
