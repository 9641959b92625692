/*
 * Wraps a WebSocket client that pairs with and controls a TV over a JSON remote-control channel.
 * authenticate builds the channel URL, opens a SamsungWebSocketClient and blocks until the
 * handshake ends; that client's onOpen stores itself in mSocket and sets mConnected, and the close
 * and error callbacks clear mConnected. The send methods (text input, keys, mouse) only write JSON
 * when mSocket is non-null, so they do nothing until a connection has opened and again after
 * close. When SSL is requested, the client trusts the bundled CA certificate before connecting.
 */
package com.connectsdk.service.samsung;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.util.Base64;

public class SamsungRemoteWebSocket implements ISamsungRemote {

    private static final String LOGTAG = "SamsungRemoteWebSocket";
    private final String mIpAddress;
    private boolean mUseSSL;
    /**
     * Null until the inner client's onOpen runs, and reset to null by close; every send method
     * checks it first.
     */
    WebSocketClient mSocket;
    /**
     * Atomic because the socket callbacks run on the library's connection thread while callers
     * read it through checkConnection.
     */
    AtomicBoolean mConnected = new AtomicBoolean(false);
    ISamsungWebSocketListener mSamsungWebSocketListener;
    /**
     * Pairing token from an earlier session, appended unencoded as the token query parameter when
     * non-empty.
     */
    private String mOldToken;

    public SamsungRemoteWebSocket(String ipAddress, ISamsungWebSocketListener listener, boolean useSSL, String oldToken) {
        mIpAddress = ipAddress;
        mSamsungWebSocketListener = listener;
        mUseSSL = useSSL;
        mOldToken = oldToken;
    }

    /**
     * Blocks until the handshake ends. ALLOWED means the socket opened (so mSocket is set), DENIED
     * covers a refused connection or a malformed URI, and TIMEOUT is returned only when the wait
     * is interrupted. The model name is Base64-encoded, then URL-encoded because Base64 may
     * contain '+', '/' and '='. For "TV" the bytes 0x54 0x56 give "VFY=", sent as name=VFY%3D.
     * mIpAddress is used verbatim as the URI prefix.
     */
    @Override
    public TVReply authenticate(String model) throws IOException {

        String payload = Base64.encodeBytes(model.getBytes());
        String encodedName = URLEncoder.encode(payload, "UTF-8");
        String url;
        if (mOldToken == null || mOldToken.isEmpty()) {
            url = String.format("%s/api/v2/channels/samsung.remote.control?name=%s", mIpAddress, encodedName);

        } else {
            url = String.format("%s/api/v2/channels/samsung.remote.control?name=%s&token=%s", mIpAddress, encodedName, mOldToken);
        }
        TVReply reply = TVReply.TIMEOUT;
        try {
            // keep the pairing token out of the log
            String logUrl = (mOldToken == null || mOldToken.isEmpty()) ? url : url.replace(mOldToken, "***");
            Log.d(LOGTAG, "url : "+ logUrl);
            WebSocketClient client = new SamsungWebSocketClient(new URI(url.trim()), new Draft_17(), mUseSSL);
            // Clears the state left by any earlier connection so that checkConnection and mMessage
            // reflect only this attempt.
            mMessage = null;
            mConnected.set(false);
            if (client.connectBlocking()) {
                reply = TVReply.ALLOWED;

            } else {
                reply = TVReply.DENIED;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            reply = TVReply.DENIED;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return reply;

    }

    @Override
    public void charAsync(final String data) throws IOException {
        if (data == null) {
            return;
        }
        // strip zero-width spaces before sending
        final String normalized = data.replace("\u200B", "");
        if (mSocket == null || normalized == null || normalized.isEmpty()) {
            return;
        }
        final byte[] bytes = normalized.getBytes("UTF-8");
        final String cmd = Base64.encodeBytes(bytes);
        String textCode = "{\"method\":\"ms.remote.control\",\"params\":{\"Cmd\":\"" + cmd + "\",\"DataOfCmd\":\"base64\",\"TypeOfRemote\":\"SendInputString\"}}";
        Log.d(LOGTAG, textCode);
        mSocket.send(textCode);

    }

    /**
     * Sends the message that ends a text-input session begun by charAsync.
     */
    @Override
    public void sendCharEnter() throws IOException {
        if (mSocket != null) {
            Log.d(LOGTAG, "{\"method\":\"ms.remote.control\",\"params\":{\"TypeOfRemote\":\"SendInputEnd\"}}");
            mSocket.send("{\"method\":\"ms.remote.control\",\"params\":{\"TypeOfRemote\":\"SendInputEnd\"}}");
        }
    }

    /**
     * Passes only while the socket is open. The flag is set by onOpen and cleared by onClose,
     * onError, close and the start of authenticate.
     */
    @Override
    public void checkConnection() throws IOException {
        if (!mConnected.get()) {
            throw new IOException("No connection.");
        }
    }

    @Override
    public void setReadTimeout(int readTime) {
    }

    @Override
    public Resp waitRead() throws IOException {

        return null;
    }

    /**
     * After this, sends are ignored until authenticate opens a new connection.
     */
    @Override
    public void close() {
        if (mSocket != null) {
            mSocket.close();
        }
        mSocket = null;
        mConnected.set(false);
    }

    /**
     * The enum constant's name is sent as the key identifier, so renaming a Keycode constant
     * changes what goes over the wire.
     */
    @Override
    public void keycodeAsync(Keycode keycode) throws IOException {
        if (mSocket != null) {

            final String textCode = "{\"method\":\"ms.remote.control\",\"params\":{\"Cmd\":\"Click\",\"DataOfCmd\":\"" + keycode.name() + "\",\"TypeOfRemote\":\"SendRemoteKey\",\"Option\":\"false\"}}";
            mSocket.send(textCode);
        }
    }

    /**
     * Coordinates go into Position together with the current time in milliseconds as a string. For
     * example x=10 and y=-5 produce "Position":{"y":-5,"Time":"<millis>","x":10}.
     */
    @Override
    public void mouse(boolean down, int x, int y) throws IOException {
        if (mSocket != null) {
            String textCode = "{\"method\":\"ms.remote.control\",\"params\":{\"Cmd\":\"Move\",\"Position\":{\"y\":" + y + ",\"Time\":\"" + System.currentTimeMillis() + "\",\"x\":" + x + "},\"TypeOfRemote\":\"ProcessMouseDevice\"}}";
            mSocket.send(textCode);
        }
    }

    @Override
    public void mouseClick() {
        if (mSocket != null) {
            String textCode = "{\"method\":\"ms.remote.control\",\"params\":{\"Cmd\":\"LeftClick\",\"TypeOfRemote\":\"ProcessMouseDevice\"}}";
            mSocket.send(textCode);
        }
    }

    @Override
    public void sendRaw(String raw, boolean log) {

    }


    @Override
    public String getPinCode() {
        return null;
    }

    /**
     * PEM text that setupSSL parses into the single trusted CA of the TLS trust store.
     */
    static final String CA_CRT = "-----BEGIN CERTIFICATE-----\n" +
            "MIIDhjCCAm6gAwIBAgIJAPm7naJvG91yMA0GCSqGSIb3DQEBCwUAMFcxCzAJBgNV\n" +
            "BAYTAktSMRUwEwYDVQQKEwxTbWFydFZpZXdTREsxMTAvBgNVBAMTKFNtYXJ0Vmll\n" +
            "d1NESyBSb290IENlcml0aWZpY2F0ZSBBdXRob3JpdHkwHhcNMTYwNzI5MDUzNDEw\n" +
            "WhcNMzYwNzI5MDUzNDEwWjBXMQswCQYDVQQGEwJLUjEVMBMGA1UEChMMU21hcnRW\n" +
            "aWV3U0RLMTEwLwYDVQQDEyhTbWFydFZpZXdTREsgUm9vdCBDZXJpdGlmaWNhdGUg\n" +
            "QXV0aG9yaXR5MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArtBcclIW\n" +
            "EuObUkeTn+FW3m6Lm/YpwAOeABCtq6RKnBcq6jzEo3I433cSuVC2DrWGiiYi62Qm\n" +
            "iAzOHEtkvRctj+jEuK7ZKneKkxQ5261os0RsvWG7fONVb4m0ZRBydykgfu/PLwUB\n" +
            "MWeiF3PB6w7YCzN1MJzb9EISFlhEcqMxDHgwGWHZYo/CTWtIwBVZ07mhdrCQaV2r\n" +
            "LLJInA+4Wh9nXRO82qRnqYqFZfV7psIOW4MqfjWqNcKAHWWZ1gKrdZc9fPb2YVK4\n" +
            "OIlaT3Qq9DOCveeU5T8d3MGEoiFnXt4Lp5656nI7MbkAsPEFFRHFkBK3o8CE1HLp\n" +
            "sELQa6GBRe8WPQIDAQABo1UwUzASBgNVHRMBAf8ECDAGAQH/AgEAMB0GA1UdDgQW\n" +
            "BBRQyhCp74M+t2GwCiH3g3Aau0AX7DALBgNVHQ8EBAMCAQYwEQYJYIZIAYb4QgEB\n" +
            "BAQDAgAHMA0GCSqGSIb3DQEBCwUAA4IBAQAVIEeJo4vGsKPZBoY19hCXZnqB6Qcm\n" +
            "OnWZzAZ0am8OQHQ4/LbSJ+Vnxh7eFiLtPQwuSHJ1a95ODA7RlNgnpC8ymHsL5Wl5\n" +
            "UKOq5jOs3Jfa0aG99H9TsFKBysXlsBHfaHX+8/AoZUJDOksNeQigj3n4wCdLEPvt\n" +
            "UpI9qJEjuzXeKxVhwnDkc/AvOuSGUaPiSeCSxy+xpcyWCANc4uVXtOxJluQvy8aC\n" +
            "m6l0yG3Ucg09yCIkPzKtzG/kAadDRrTOYi/x4ZECtdamHQxncEnb3D881veLc6+s\n" +
            "ztEvDx0F77vRtadpeBxNZKivG2kJrymuf47pGIS0FlC5+/5ieV54+1/d\n" +
            "-----END CERTIFICATE-----";
    /**
     * Last text frame received, written by onMessage and cleared by authenticate.
     */
    String mMessage;

    private Uri getWebSocketConnectionURL(Uri s, String type, boolean complexAuth) {
        if (!complexAuth) {
            return s;
        }
        Certificate testCA = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            InputStream targetStream = new ByteArrayInputStream(CA_CRT.getBytes());
            testCA = cf.generateCertificate(targetStream);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", testCA);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        if (tmf != null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    /**
     * An inner class, so its callbacks update the outer socket, connection flag and message fields
     * directly.
     */
    public class SamsungWebSocketClient extends WebSocketClient {

        public SamsungWebSocketClient(URI serverURI) {
            super(serverURI);
        }

        /**
         * The SSL socket is installed here, before any connect call, so that the connection made
         * by connectBlocking uses it.
         */
        public SamsungWebSocketClient(URI serverUri, Draft draft, boolean useSSL) {
            super(serverUri, draft);
            if (useSSL) {
                setupSSL();
            }

        }

        public SamsungWebSocketClient(URI serverUri, Draft draft, Map<String, String> headers, int connecttimeout) {
            super(serverUri, draft, headers, connecttimeout);
        }

        /**
         * Logs each handshake header, then publishes this client as mSocket. Setting mConnected
         * after mSocket means a caller that sees the flag also finds the socket set.
         */
        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            Iterator<String> stringIterator = serverHandshake.iterateHttpFields();
            while (stringIterator.hasNext()) {
                String field = stringIterator.next();
                String fieldValue = serverHandshake.getFieldValue(field);
                Log.d(LOGTAG, field + " >> " + fieldValue);
            }
            mSocket = this;
            mConnected.set(true);
        }

        @Override
        public void onMessage(String s) {

            Log.d(LOGTAG, ">> onMessage >> " + s);
            // Stored before the listener is notified, so the listener can read mMessage.
            mMessage = s;
            if (mSamsungWebSocketListener != null) {
                mSamsungWebSocketListener.onMessage(s);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            mConnected.set(false);
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            mConnected.set(false);
        }

        /**
         * Gives the client an unconnected socket from the SSL factory, which the library then
         * connects itself. A connection-lost timeout of 0 turns off the library's periodic ping
         * check.
         */
        public void setSSLContext(SSLContext sslContext) {

            try {
                SocketFactory factory = sslContext.getSocketFactory();
                this.setSocket(factory.createSocket());
                setConnectionLostTimeout(0);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a key store holding only CA_CRT, so the TLS handshake accepts server certificates
         * that chain to that CA. If any step throws, setSSLContext is never called and the client
         * keeps the socket the library creates by default.
         */
        public void setupSSL() {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                Certificate ca = cf.generateCertificate(new ByteArrayInputStream(CA_CRT.getBytes()));
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
                setSSLContext(sslContext);
            } catch (KeyException e1) {
            } catch (NoSuchAlgorithmException e1) {
            } catch (KeyStoreException e1) {
            } catch (CertificateException e1) {
            } catch (IOException e1) {
            }
        }
    }
}
