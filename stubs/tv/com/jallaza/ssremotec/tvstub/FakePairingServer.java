// Stand-in for the maker's pairing server (tests and start command only): answers the four steps that
// Samsung2013TVRemoteService posts for 2014/2015 PIN pairing, on 127.0.0.1. Point
// Samsung2013TVRemoteService.PAIRING_SERVER at url().
package com.jallaza.ssremotec.tvstub;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FakePairingServer extends NettyHttp {
    static final SecureRandom RANDOM = new SecureRandom();
    // id -> {pin, server nonce, client nonce}
    private final Map<String, String[]> mSessions = new ConcurrentHashMap<String, String[]>();

    public static FakePairingServer start(int port) throws InterruptedException {
        FakePairingServer s = new FakePairingServer();
        s.bind(port);
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + boundPort(0);
    }

    public void stop() {
        close();
    }

    /** HMAC-SHA256 keyed by the PIN over the parts, as hex: the proofs and the key both sides derive. */
    static String mac(String pin, String... parts) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(("pin:" + pin).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(m.doFinal(String.join("|", parts).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String nonce() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    @Override
    FullHttpResponse http(int port, String method, String uri, String body) {
        Map<String, List<String>> q = new QueryStringDecoder(body, false).parameters();
        String id = q.containsKey("id") ? q.get("id").get(0) : "";
        String[] s = mSessions.get(id);
        String out = null;
        if (uri.startsWith("/soiagpaodm")) {
            id = nonce();
            mSessions.put(id, new String[3]);
            out = "\"id\":\"" + id + "\"";
        } else if (s != null && uri.startsWith("/s0eowhptv") && q.containsKey("pin")) {
            s[0] = q.get("pin").get(0);
            s[1] = nonce();
            out = "\"hello\":\"" + s[1] + mac(s[0], "S", s[1]) + "\"";
        } else if (s != null && s[1] != null && uri.startsWith("/sgoitrjs1") && q.containsKey("hello")) {
            String h = q.get("hello").get(0);
            if (h.length() > 32 && h.substring(32).equals(mac(s[0], "C", s[1], h.substring(0, 32)))) {
                s[2] = h.substring(0, 32);
                out = "\"ack\":\"" + mac(s[0], "SA", s[1], s[2]) + "\"";
            }
        } else if (s != null && s[2] != null && uri.startsWith("/syu456rjs2") && q.containsKey("ack")) {
            if (q.get("ack").get(0).equals(mac(s[0], "CA", s[1], s[2]))) {
                mSessions.remove(id);
                out = "\"key\":\"" + mac(s[0], "K", s[1], s[2]).substring(0, 32) + "\"";
            }
        }
        return reply(200, "application/json", out == null ? "{\"code\":1}" : "{\"code\":0," + out + "}");
    }
}
