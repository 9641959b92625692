// Stand-in Samsung TV (tests and start command only, not the real device): SSDP answers, device
// descriptions, MainTVAgent2 and AVTransport SOAP, and the remote protocol of the model's year, all on 127.0.0.1.
package com.jallaza.ssremotec.tvstub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FakeTv extends NettyHttp {
    public static final int DESC_PORT = 7676;
    static final String[] TYPES = {"urn:samsung.com:device:RemoteControlReceiver:1", "urn:samsung.com:device:MainTVServer2:1",
            "urn:schemas-upnp-org:device:MediaRenderer:1", "urn:samsung.com:device:IPControlServer:1"};
    static final String[][] CHANNELS = {{"5-1", "BBC One"}, {"7-1", "ITV"}, {"9-2", "Film4"}};
    static final String ENC = "5::/com.samsung.companion:";
    static final byte[] ALLOWED = {0x64, 0, 1, 0}, DENIED = {0x64, 0, 0, 0};

    public final String model;
    public final int year;
    final String mUdn;
    final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());
    final List<Channel> mWs = new CopyOnWriteArrayList<Channel>();
    final List<Socket> mTcp = new CopyOnWriteArrayList<Socket>();
    final Set<String> mTokens = Collections.synchronizedSet(new HashSet<String>());
    final AtomicInteger mDescGets = new AtomicInteger();
    volatile boolean mRefuse, mHangUp, mMute, mSplit, mGarbledDuid;
    volatile int mBodyType = 2, mChannels = CHANNELS.length;
    volatile String mPin;
    volatile byte[] mKey;
    String mNs, mNc;
    int mSession;
    ServerSocket mRemote;
    MulticastSocket mSsdp;

    FakeTv(String model) {
        this.model = model;
        char c = model.charAt(Character.isDigit(model.charAt(4)) ? 5 : 4);
        year = "ABCDEF".indexOf(c) >= 0 ? 13 : "GH".indexOf(c) >= 0 ? 14 : "IJL".indexOf(c) >= 0 ? 15 : c == 'K' ? 16 : 17;
        mUdn = "uuid:" + UUID.nameUUIDFromBytes(model.getBytes());
    }

    /** Starts a TV of this model name (UE40F6400 2013, UE40H6400 2014, UE40J6200 2015, UE55KS7000 2016, UE55MU7000 2017+). */
    public static FakeTv start(String model) throws Exception {
        FakeTv tv = new FakeTv(model);
        try {
            tv.bind(tv.year == 13 ? new int[]{DESC_PORT} : tv.year < 16 ? new int[]{DESC_PORT, 8080, 8000} : new int[]{DESC_PORT, 8001});
            if (tv.year == 13) {
                tv.mRemote = new ServerSocket(55000, 5, InetAddress.getLoopbackAddress());
                thread(tv::accept55000);
            }
            InetAddress group = InetAddress.getByName("239.255.255.250");
            tv.mSsdp = new MulticastSocket(new InetSocketAddress(group, 1900));
            tv.mSsdp.joinGroup(new InetSocketAddress(group, 1900), NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            thread(tv::ssdp);
        } catch (Exception e) {
            tv.stop();
            throw e;
        }
        return tv;
    }

    public void stop() {
        try {
            if (mSsdp != null) mSsdp.close();
            if (mRemote != null) mRemote.close();
            for (Socket s : mTcp) s.close();
        } catch (IOException e) {
            // closing anyway
        }
        close();
    }

    /** What the TV received so far: "connect NAME", "key KEY_X", "text T", "enter", "mouse X,Y", "mouse-up X,Y",
     *  "click", "channel 5-1 TYPE ptc N prog N", "paired N", "media N bytes URI", "media failed URI", "play", "stop". */
    public List<String> getLog() {
        synchronized (mLog) {
            return new ArrayList<String>(mLog);
        }
    }

    /** Waits until an entry starting with prefix is logged; returns it, or null after timeoutMs. */
    public String await(String prefix, long timeoutMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (String s : getLog()) if (s.startsWith(prefix)) return s;
        }
        return null;
    }

    /** How many times its device descriptions were fetched (discovery, and the app's keep-alive requests). */
    public int descriptionGets() {
        return mDescGets.get();
    }

    /** When set, the TV turns the app away: 55000 answers DENIED, 8001 and 8000 refuse the WebSocket, 8080 the PIN page,
     *  and 8000 drops its plain HTTP requests unanswered. */
    public void setRefuse(boolean refuse) {
        mRefuse = refuse;
    }

    /** When set, the TV hangs up unanswered: 55000 closes once it has allowed the app, 8000 and 8001 before the WebSocket handshake. */
    public void setHangUp(boolean hangUp) {
        mHangUp = hangUp;
    }

    /** When set, 55000 answers nothing once it has allowed the app. */
    public void setMute(boolean mute) {
        mMute = mute;
    }

    /** When set, 55000 sends each reply in two TCP segments, cut inside its app string. */
    public void setSplit(boolean split) {
        mSplit = split;
    }

    /** When set, the 2014/2015 TV answers GetDUID with bytes that no key decrypts. */
    public void setGarbledDuid(boolean garbled) {
        mGarbledDuid = garbled;
    }

    /** The channel list it serves: body type 1 (one-byte count) or 2, with count channels (the first three as CHANNELS). */
    public void setChannelList(int bodyType, int count) {
        mBodyType = bodyType;
        mChannels = count;
    }

    /** The PIN the 2014/2015 TV shows after the app asks for the PIN page, or null. */
    public String getPin() {
        return mPin;
    }

    public void showKeyboard() {
        push(true);
    }

    public void hideKeyboard() {
        push(false);
    }

    void log(String s) {
        mLog.add(s);
        System.out.println("[tv " + model + "] " + s);
    }

    static void thread(Runnable r) {
        Thread t = new Thread(r, "FakeTv");
        t.setDaemon(true);
        t.start();
    }

    private void push(boolean shown) {
        for (Channel ch : mWs) {
            if (((InetSocketAddress) ch.localAddress()).getPort() == 8001) {
                send(ch, "{\"event\":\"ms.remote." + (shown ? "imeStart" : "imeEnd") + "\",\"data\":\"\"}");
            } else {
                encrypted(ch, "receivePush", "{\"plugin\":\"RemoteControl\",\"event\":" + (shown ? 100 : 101) + ",\"data1\":\"\"}");
            }
        }
        for (Socket s : mTcp) {
            if (shown) {
                frame(s, new byte[]{(byte) 200, 0, 2, 0, 17, 16});
                byte[] text = Base64.getEncoder().encode(new byte[4]);
                frame(s, ByteBuffer.allocate(4 + text.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 3)
                        .putShort((short) text.length).put(text).array());
            } else {
                frame(s, new byte[]{(byte) 200, 0, 1, 0, 2});
            }
        }
    }

    private void ssdp() {
        byte[] buf = new byte[2048];
        while (!mSsdp.isClosed()) {
            try (DatagramSocket out = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mSsdp.receive(p);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1));
                if (!p.getAddress().isLoopbackAddress() || !st.find()) continue;
                for (int i = 0; i < TYPES.length; i++) {
                    boolean has = year < 16 ? i < 3 : year == 16 ? i != 1 && i != 3 : i >= 2;
                    if (has && (TYPES[i].equals(st.group(1)) || "ssdp:all".equals(st.group(1)))) {
                        byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:" + DESC_PORT
                                + "/dev" + i + ".xml\r\nSERVER: Linux UPnP/1.0 FakeTv/1.0\r\nST: " + TYPES[i] + "\r\nUSN: "
                                + mUdn + "::" + TYPES[i] + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
                        // A UPnP device also multicasts NOTIFY alive announcements on its own.
                        // This one only answers M-SEARCH queries that come from a loopback
                        // address, and only for the device types its year offers.
                        out.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // closed, or one bad datagram
            }
        }
    }

    private String desc(int i) {
        String svc = i == 1 ? service("urn:samsung.com:service:MainTVAgent2:1", "/smp_4_")
                : i == 2 ? service("urn:schemas-upnp-org:service:AVTransport:1", "/upnp/control/AVTransport1") : "";
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
                + "</specVersion><device><deviceType>" + TYPES[i] + "</deviceType><friendlyName>[TV] Samsung " + model
                + "</friendlyName><manufacturer>Samsung Electronics</manufacturer><modelName>" + model + "</modelName><UDN>" + mUdn
                + "</UDN><serviceList>" + svc + "</serviceList></device></root>";
    }

    private static String service(String type, String control) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>" + type.replace(":service:", ":serviceId:")
                + "</serviceId><SCPDURL>/scpd.xml</SCPDURL><controlURL>" + control + "</controlURL><eventSubURL>/event</eventSubURL></service>";
    }

    @Override
    FullHttpResponse http(int port, String method, String uri, String body) {
        if (port == 8080) {
            return pairing(method, uri, body);
        }
        if (port == 8000) {
            if (mRefuse) return null;
            String token = FakePairingServer.nonce();
            mTokens.add(token);
            return reply(200, "text/plain", token + ":60:60:websocket");
        }
        if (port == 8001) {
            return reply(200, "application/json", "{\"id\":\"" + mUdn + "\",\"name\":\"[TV] Samsung " + model + "\",\"type\":\"Samsung SmartTV\","
                    + "\"uri\":\"http://127.0.0.1:8001/api/v2/\",\"TokenAuthSupport\":\"" + (year > 16) + "\",\"isSupport\":"
                    + "\"{\\\"DMP_available\\\":\\\"true\\\",\\\"EDEN_available\\\":\\\"false\\\",\\\"remote_available\\\":\\\"true\\\","
                    + "\\\"remote_touchPad\\\":\\\"true\\\",\\\"remote_fourDirections\\\":\\\"true\\\"}\"}");
        }
        Matcher m = Pattern.compile("/dev(\\d)\\.xml").matcher(uri);
        if (m.matches()) {
            mDescGets.incrementAndGet();
            return reply(200, "text/xml", desc(Integer.parseInt(m.group(1))));
        }
        if (uri.equals("/chlist.dat")) {
            return reply(200, "application/octet-stream", channelList());
        }
        if (uri.startsWith("/guide/")) {
            return reply(200, "text/xml", guide(uri.substring(7)));
        }
        m = Pattern.compile("<(\\w+:)?(\\w+)\\s+xmlns(?::\\w+)?=\"(urn:[^\"]*:service:[^\"]*)\"").matcher(body);
        return "POST".equals(method) && m.find() ? soap(m.group(2), m.group(3), body) : reply(404, "text/plain", "");
    }

    private FullHttpResponse soap(String action, String urn, String body) {
        Matcher ch = Pattern.compile("MajorCh(?:>|&gt;)(\\d+).*MinorCh(?:>|&gt;)(\\d+)").matcher(body);
        String num = ch.find() ? ch.group(1) + "-" + ch.group(2) : "";
        String out = "<Result>OK</Result>";
        if ("GetChannelListURL".equals(action)) {
            out += "<ChannelListVersion>1</ChannelListVersion><ChannelListURL>http://127.0.0.1:" + DESC_PORT + "/chlist.dat</ChannelListURL>";
        } else if ("GetAllProgramInformationURL".equals(action)) {
            out += "<AllProgramInformationURL>http://127.0.0.1:" + DESC_PORT + "/guide/" + num + "</AllProgramInformationURL>";
        } else if ("SetMainTVChannel".equals(action)) {
            log("channel " + num + " " + tag(body, "ChType") + " ptc " + tag(body, "PTC") + " prog " + tag(body, "ProgNum"));
        } else if ("SetAVTransportURI".equals(action)) {
            Matcher u = Pattern.compile("<CurrentURI>([^<]*)</CurrentURI>").matcher(body);
            if (u.find()) fetch(u.group(1).replace("&amp;", "&"));
            out = "";
        } else {
            log(action.toLowerCase());
            out = "";
        }
        return reply(200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope "
                + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + urn + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    private void fetch(final String uri) {
        thread(() -> {
            try (InputStream in = new URL(uri).openStream()) {
                log("media " + in.readAllBytes().length + " bytes " + uri);
            } catch (IOException e) {
                log("media failed " + uri);
            }
        });
    }

    /** The value of a tag inside the escaped Channel markup the app sends. */
    static String tag(String body, String name) {
        Matcher m = Pattern.compile(name + "(?:>|&gt;)([^&<]*)").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    /** The binary list Samsung2013TVMainService parses: 0, body type, count (one byte for type 1, else two), then 124 bytes
     *  per channel. */
    byte[] channelList() {
        int type = mBodyType, count = mChannels;
        ByteBuffer b = ByteBuffer.allocate((type == 1 ? 3 : 4) + 124 * count).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).put((byte) type);
        if (type == 1) b.put((byte) count);
        else b.putShort((short) count);
        for (int i = 0; i < count; i++) {
            String[] c = i < CHANNELS.length ? CHANNELS[i] : new String[]{(10 + i) + "-1", "Channel " + (10 + i)};
            String[] n = c[0].split("-");
            byte[] name = c[1].getBytes(StandardCharsets.UTF_8);
            b.putShort((short) 2).putShort(Short.parseShort(n[0])).putShort(Short.parseShort(n[1])).putShort((short) (21 + i))
                    .putShort((short) (4100 + i)).putShort((short) (i + 1));
            b.put(Arrays.copyOf(c[0].getBytes(), 8)).putShort((short) 0).putShort((short) name.length).put(Arrays.copyOf(name, 100));
        }
        return b.array();
    }

    /** Guide XML as ChannelGuideFragment parses it: four one-hour programmes from the last full hour, then one whose end is not known yet. */
    static String guide(String num) {
        String name = num;
        for (String[] c : CHANNELS) if (c[0].equals(num)) name = c[1];
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.HOUR_OF_DAY, -1);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AllProgramInformation><DispChNum>" + num
                + "</DispChNum><DispChName>" + name + "</DispChName><DateCount>1</DateCount><Date>");
        for (int i = 1; i <= 4; i++) {
            sb.append("<Time><StartTime>").append(f.format(c.getTime())).append("</StartTime><EndTime>");
            c.add(Calendar.HOUR_OF_DAY, 1);
            sb.append(f.format(c.getTime())).append("</EndTime><Title>").append(name).append(" programme ").append(i)
                    .append("</Title><DetailInfo>Programme ").append(i).append(" on ").append(name).append("</DetailInfo></Time>");
        }
        sb.append("<Time><StartTime>").append(f.format(c.getTime())).append("</StartTime><EndTime></EndTime><Title>Late film</Title></Time>");
        return sb.append("</Date></AllProgramInformation>").toString();
    }

    private FullHttpResponse pairing(String method, String uri, String body) {
        if (uri.startsWith("/ws/apps/CloudPINPage")) {
            if (mRefuse) return reply(403, "text/plain", "refused");
            if ("POST".equals(method)) {
                // A TV shows the PIN on its screen. This one only prints it to standard output and
                // keeps it for getPin. The PIN is four digits, from 0000 to 9999, and each POST
                // draws a new one.
                mPin = String.format("%04d", FakePairingServer.RANDOM.nextInt(10000));
                System.out.println("[tv " + model + "] PIN shown on screen: " + mPin);
                return reply(201, "text/plain", "");
            }
            return reply(200, "text/xml", "<service><name>CloudPINPage</name><state>" + ("DELETE".equals(method) ? "stopped" : "running") + "</state></service>");
        }
        List<String> st = new QueryStringDecoder(uri).parameters().get("step");
        String step = st == null ? "" : st.get(0);
        String out = null;
        synchronized (this) {
            if ("0".equals(step)) {
                out = "";
            } else if ("1".equals(step)) {
                String h = field(body, "GeneratorServerHello");
                if (mPin != null && h.length() > 32 && h.substring(32).equals(FakePairingServer.mac(mPin, "S", h.substring(0, 32)))) {
                    mNs = h.substring(0, 32);
                    mNc = FakePairingServer.nonce();
                    out = ",\"GeneratorClientHello\":\"" + mNc + FakePairingServer.mac(mPin, "C", mNs, mNc) + "\"";
                }
            } else if ("2".equals(step) && mNc != null && field(body, "ServerAckMsg").equals(FakePairingServer.mac(mPin, "SA", mNs, mNc))) {
                mKey = hexBytes(FakePairingServer.mac(mPin, "K", mNs, mNc).substring(0, 32));
                out = ",\"request_id\":\"0\",\"ClientAckMsg\":\"" + FakePairingServer.mac(mPin, "CA", mNs, mNc) + "\",\"session_id\":\"" + ++mSession + "\"";
                mNc = null;
                log("paired " + mSession);
            }
        }
        return out == null ? reply(401, "text/plain", "pairing failed") : reply(200, "application/json",
                "{\"auth_data\":\"{\\\"auth_type\\\":\\\"SPC\\\"" + out.replace("\"", "\\\"") + "}\"}");
    }

    /** A field of the JSON body's auth_Data object; "" where the body is no such JSON. */
    private static String field(String body, String name) {
        try {
            return str(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("auth_Data"), name);
        } catch (RuntimeException e) {
            return "";
        }
    }

    static byte[] hexBytes(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(mKey, "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private void encrypted(Channel ch, String name, String json) {
        StringBuilder sb = new StringBuilder();
        for (byte b : aes(Cipher.ENCRYPT_MODE, json.getBytes(StandardCharsets.UTF_8))) sb.append(sb.length() == 0 ? "" : ",").append(b & 0xff);
        send(ch, ENC + "{\"name\":\"" + name + "\",\"args\":\"[" + sb + "]\"}");
    }

    @Override
    boolean wsHangUp() {
        return mHangUp;
    }

    @Override
    boolean wsAccept(int port, String uri) {
        return !mRefuse && (port == 8001 ? uri.startsWith("/api/v2/channels/samsung.remote.control")
                : mKey != null && mTokens.remove(uri.substring(uri.lastIndexOf('/') + 1)));
    }

    @Override
    void wsOpen(Channel ch, int port, String uri) {
        mWs.add(ch);
        if (port == 8001) {
            QueryStringDecoder q = new QueryStringDecoder(uri);
            String name = q.parameters().containsKey("name") ? new String(Base64.getDecoder().decode(q.parameters().get("name").get(0))) : "";
            String token = q.parameters().containsKey("token") ? q.parameters().get("token").get(0) : "";
            if (!mTokens.contains(token)) {
                token = String.valueOf(10000000 + FakePairingServer.RANDOM.nextInt(90000000));
                mTokens.add(token);
            }
            log("connect " + name);
            send(ch, "{\"event\":\"ms.channel.connect\",\"data\":{\"id\":\"" + UUID.randomUUID() + "\",\"token\":\"" + token + "\"}}");
        } else {
            log("connect companion");
        }
    }

    @Override
    void wsClosed(Channel ch) {
        mWs.remove(ch);
    }

    @Override
    void wsText(Channel ch, int port, String text) {
        try {
            if (port == 8001) {
                JsonObject p = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("params");
                JsonObject pos = p.getAsJsonObject("Position");
                received(str(p, "TypeOfRemote"), str(p, "Cmd"), str(p, "DataOfCmd"), pos == null ? null : new String[]{str(pos, "x"), str(pos, "y")});
            } else if ("1::/com.samsung.companion".equals(text)) {
                send(ch, text);
            } else if (text.startsWith(ENC)) {
                JsonObject m = JsonParser.parseString(text.substring(ENC.length())).getAsJsonObject();
                String[] v = m.getAsJsonArray("args").get(0).getAsJsonObject().get("body").getAsString().replaceAll("[\\[\\] ]", "").split(",");
                byte[] data = new byte[v.length];
                for (int i = 0; i < v.length; i++) data[i] = (byte) Integer.parseInt(v[i]);
                byte[] plain = aes(Cipher.DECRYPT_MODE, data);
                if (plain == null || !"callCommon".equals(m.get("name").getAsString())) return;
                JsonObject b = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("body");
                String api = b.get("api").getAsString();
                if ("GetDUID".equals(api) && mGarbledDuid) {
                    send(ch, ENC + "{\"name\":\"receiveCommon\",\"args\":\"[1,2,3]\"}");
                } else if ("GetDUID".equals(api)) {
                    encrypted(ch, "receiveCommon", "{\"plugin\":\"NNavi\",\"api\":\"GetDUID\",\"result\":\"" + mUdn.substring(5) + "\"}");
                } else {
                    String[] p3 = str(b, "param3").split(",");
                    received(api, str(b, "param2"), p3[0], "ProcessTouchDevice".equals(api) ? new String[]{p3[2], p3[3]} : null);
                }
            }
        } catch (RuntimeException e) {
            log("unreadable " + text);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** One vocabulary for the 2014/2015 and 2016+ remote commands. */
    private void received(String type, String cmd, String data, String[] pos) {
        if ("SendRemoteKey".equals(type)) {
            log("key " + data);
        } else if ("SendInputString".equals(type) || "SendKeyString".equals(type)) {
            log("text " + new String(Base64.getDecoder().decode(cmd), StandardCharsets.UTF_8));
        } else if ("SendInputEnd".equals(type)) {
            log("enter");
        } else if (pos != null) {
            log("mouse " + pos[0] + "," + pos[1]);
        } else if ("LeftClick".equals(cmd)) {
            log("click");
        }
    }

    private void accept55000() {
        while (!mRemote.isClosed()) {
            try {
                final Socket s = mRemote.accept();
                mTcp.add(s);
                thread(() -> serve55000(s));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Frames: 0x00, app string, payload; strings and payloads are a 2-byte little-endian length and the bytes. */
    private void serve55000(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (in.read() >= 0) {
                chunk(in);
                ByteBuffer p = ByteBuffer.wrap(chunk(in)).order(ByteOrder.LITTLE_ENDIAN);
                int kind = p.get(0);
                if (kind == 0x64) {
                    p.position(2);
                    chunk64(p);
                    chunk64(p);
                    log("connect " + chunk64(p));
                    // A 2013 TV asks the viewer on screen to allow or deny a new remote. This one
                    // answers at once, with no prompt: DENIED when setRefuse is on, otherwise
                    // ALLOWED.
                    frame(s, mRefuse ? DENIED : ALLOWED);
                    if (mHangUp) s.close();
                } else if (kind == 0) {
                    p.position(3);
                    String key = chunk64(p);
                    if (!"PING".equals(key)) log("key " + key);
                    if (!mMute) frame(s, new byte[4]);
                } else if (kind == 1) {
                    p.position(2);
                    log("text " + chunk64(p));
                } else if (kind == 4) {
                    log("enter");
                } else if (kind == 7) {
                    log((p.get(2) == 0x0D ? "mouse " : "mouse-up ") + p.getInt(6) + "," + p.getInt(10));
                }
            }
        } catch (IOException | RuntimeException e) {
            // connection gone
        }
        mTcp.remove(s);
    }

    private static byte[] chunk(DataInputStream in) throws IOException {
        byte[] b = new byte[in.read() | in.read() << 8];
        in.readFully(b);
        return b;
    }

    private static String chunk64(ByteBuffer p) {
        byte[] b = new byte[p.getShort()];
        p.get(b);
        return new String(Base64.getDecoder().decode(b), StandardCharsets.UTF_8);
    }

    private void frame(Socket s, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] app = "iapp.samsung".getBytes();
        b.write(0);
        b.write(app.length);
        b.write(0);
        b.write(app, 0, app.length);
        b.write(data.length);
        b.write(data.length >> 8);
        b.write(data, 0, data.length);
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                byte[] bytes = b.toByteArray();
                int cut = mSplit ? 6 : bytes.length;
                out.write(bytes, 0, cut);
                out.flush();
                if (mSplit) Thread.sleep(100);
                out.write(bytes, cut, bytes.length - cut);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the app went away
        }
    }

    /** Start command: FakeTv [model] [pairing-server port]; console commands show, hide, refuse, allow, log, quit. */
    public static void main(String[] args) throws Exception {
        FakeTv tv = start(args.length > 0 ? args[0] : "UE40F6400");
        FakePairingServer ps = FakePairingServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("TV " + tv.model + " (20" + tv.year + ") on 127.0.0.1; pairing server " + ps.url()
                + "; commands: show, hide, refuse, allow, log, quit");
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String l = r.readLine(); !"quit".equals(l); l = r.readLine()) {
            if (l == null) Thread.sleep(Long.MAX_VALUE);
            else if (l.equals("show")) tv.showKeyboard();
            else if (l.equals("hide")) tv.hideKeyboard();
            else if (l.equals("refuse") || l.equals("allow")) tv.setRefuse(l.equals("refuse"));
            else if (l.equals("log")) System.out.println(tv.getLog());
        }
        ps.stop();
        tv.stop();
    }
}
