// Stand-in for the maker's pairing server (tests and start command only): answers the four steps that
// Samsung2013TVRemoteService posts for 2014/2015 PIN pairing, over HTTPS on 127.0.0.1. Point
// Samsung2013TVRemoteService.PAIRING_SERVER at url(), and trust its certificate through clientSockets().
package com.jallaza.ssremotec.tvstub;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class FakePairingServer extends NettyHttp {
    static final SecureRandom RANDOM = new SecureRandom();
    // id -> {pin, server nonce, client nonce}
    private final Map<String, String[]> mSessions = new ConcurrentHashMap<String, String[]>();

    // {server, client}: a self-signed certificate for 127.0.0.1, made once per run
    private static SSLContext[] sTls;

    public static FakePairingServer start(int port) throws Exception {
        FakePairingServer s = new FakePairingServer();
        s.mTls = tls()[0];
        s.bind(port);
        return s;
    }

    public String url() {
        return "https://127.0.0.1:" + boundPort(0);
    }

    /** Sockets that trust this server's certificate, as a phone that trusts the server's would. */
    public static SSLSocketFactory clientSockets() throws Exception {
        return tls()[1].getSocketFactory();
    }

    private static synchronized SSLContext[] tls() throws Exception {
        if (sTls == null) {
            // Each run creates a new EC key pair and self-signed certificate with the JDK's
            // keytool, valid for seven days. A client trusts it only through clientSockets(),
            // unlike a public HTTPS server, whose certificate chains to a certificate authority
            // that the phone already trusts.
            File file = File.createTempFile("pairing", ".p12");
            file.delete();
            file.deleteOnExit();
            String pass = nonce();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pairing",
                    "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "7", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", pass).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, pass.toCharArray());
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("pairing", keys.getCertificate("pairing"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext server = SSLContext.getInstance("TLS"), client = SSLContext.getInstance("TLS");
            server.init(kmf.getKeyManagers(), null, null);
            client.init(null, tmf.getTrustManagers(), null);
            sTls = new SSLContext[]{server, client};
        }
        return sTls;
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
