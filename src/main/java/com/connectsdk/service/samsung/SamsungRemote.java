/*
 * Drives a TV over a raw TCP connection to port 55000 using length-prefixed frames. Each outgoing
 * frame starts with 0x00, then the app string, then a payload. Each reply is read as a type byte,
 * a length-prefixed string, and a length-prefixed byte array. authenticate sends Base64 host
 * addresses and the app name, then waits up to five minutes for an allowed, denied or timeout
 * code. keycode and checkConnection read one reply per frame. The async senders, mouse and
 * sendCharEnter only write.
 */
package com.connectsdk.service.samsung;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.java_websocket.util.Base64;

public class SamsungRemote implements ISamsungRemote {
    final static String LOGTAG = "SS.SamsungRemote";
    final static int BUF_SIZE = 2048;

    /**
     * Fixed bytes that surround the two coordinates of a mouse frame. MOVE and MOVE_END frame a
     * press, and TOUCH_UP and TOUCH_UP_END frame a release.
     */
    final static byte[] MOVE = new byte[]{0x22, 0x0, 0x07, 0x0, 0x0D, 0x0, 0x0, 0x0,};
    final static byte[] TOUCH_UP = new byte[]{0x1e, 0x0, 0x07, 0x0, 0x0C, 0x0, 0x0, 0x0};
    final static byte[] MOVE_END = new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
    final static byte[] TOUCH_UP_END = new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};


    final static byte[] BYTE_0 = new byte[0];

    static byte[] sBuffer = new byte[BUF_SIZE];

    /**
     * The 7000 ms value is both the connect timeout and the normal read timeout. The 300000 ms
     * value, five minutes, applies only while authenticate waits for the TV's answer.
     */
    private final int PORT = 55000;
    private final int SO_TIMEOUT = 7000;
    private final int SO_AUTHENTICATE_TIMEOUT = 300000;
    private final String APP_STRING = "iphone.iapp.samsung";

    private final boolean debug;
    private final Socket socket;

    private final BufferedOutputStream out;
    private final BufferedInputStream in;

    /**
     * This is the same stream that keycode and waitRead read from. Bytes consumed through it are
     * lost to those methods.
     */
    public BufferedInputStream getInputStream() {
        return in;
    }

    public SamsungRemote(InetAddress address) throws IOException {
        this(address, false);
    }

    /**
     * Connect, I/O and socket-option failures propagate as IOException. TCP_NODELAY sends each
     * small frame at once instead of letting it wait to be coalesced.
     */
    public SamsungRemote(InetAddress address, boolean debug) throws IOException {
        this.debug = debug;

        this.socket = new Socket();
        this.socket.connect(new InetSocketAddress(address, PORT), SO_TIMEOUT);
        this.socket.setSoTimeout(SO_TIMEOUT);


        this.socket.setTcpNoDelay(true);
        this.out = new BufferedOutputStream(socket.getOutputStream());
        this.in = new BufferedInputStream(socket.getInputStream());
    }

    @Override
    public void setReadTimeout(int timeout) {
        try {
            this.socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public TVReply authenticate(String app) throws IOException {
        InetAddress localAddress = this.socket.getLocalAddress();
        String local = localAddress.getHostAddress();
        return this.authenticate(local, local, app);
    }

    public TVReply authenticate(String local, String app) throws IOException {
        InetAddress localAddress = this.socket.getLocalAddress();
        String current = localAddress.getHostAddress();
        return this.authenticate(current, local, app);
    }

    /**
     * Writes the frame directly to the socket and flushes it, then reads replies, skipping any
     * that start with 0x0a. A null from end of stream matches no code, so it also ends in
     * IOException.
     */
    public TVReply authenticate(String current, String local, String app) throws IOException {

        this.emptyReaderBuffer(this.in);

        // config [msg]
        this.out.write(0x00);
        this.writeString(this.out, APP_STRING, true);
        this.writeString(this.out, this.getAuthenticationPayload(current, local, app), true);
        this.out.flush();

        // verify state of request
        this.socket.setSoTimeout(SO_AUTHENTICATE_TIMEOUT);
        // The longer timeout covers only this read; it is restored even if the read throws.
        byte[] code;
        try {
            code = this.readRelevantMessage(this.in);
        } finally {
            this.socket.setSoTimeout(SO_TIMEOUT);
        }

        if (Arrays.equals(code, ALLOWED)) {
            return TVReply.ALLOWED;
        } else if (Arrays.equals(code, DENIED)) {
            return TVReply.DENIED;
        } else if (Arrays.equals(code, TIMEOUT)) {
            return TVReply.TIMEOUT;
        }

        throw new IOException("Got unknown response.");
    }

    /**
     * Sends a key code to the TV.
     */
    public void keycode(Keycode code) throws IOException {
        this.keycode(code.name());
    }

    /**
     * The whole frame is built in memory and written at once, then one reply is read.
     * checkConnection relies on this read to throw, end of stream included.
     */
    private void keycode(String code) throws IOException {
        // For example, "KEY_ENTER" is 9 bytes and becomes 12 Base64 chars. The payload is then 3
        // zero chars plus the 2-byte prefix and those 12 chars, 17 in all.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // config [msg]
        stream.write(0x00);
        this.writeString(stream, APP_STRING, true);
        this.writeString(stream, this.getKeycodePayload(code), true);
        byte[] bytes = stream.toByteArray();

        // send request
        this.out.write(bytes, 0, bytes.length);
        this.out.flush();

        // verify state of request
        if (this.readMessage(this.in) == null) {
            throw new IOException("Socket Broken!!!");
        }
    }


    /**
     * Sends a mouse move event to the TV set.
     */
    @Override
    public void mouse(boolean down, int x, int y) throws IOException {
        // Frame layout after the header: an 8-byte prefix, x and y as 4 little-endian bytes each,
        // and a 20-byte or 16-byte suffix. No reply is read.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        stream.write(0x00);
        this.writeString(stream, APP_STRING, true);

        if (down) {
            for (byte b : MOVE) {
                stream.write(b);
            }
        } else {
            for (byte b : TOUCH_UP) {
                stream.write(b);
            }
        }

        writePosition(stream, x);
        writePosition(stream, y);

        if (down) {
            for (byte b : MOVE_END) {
                stream.write(b);
            }
        } else {
            for (byte b : TOUCH_UP_END) {
                stream.write(b);
            }
        }

        byte[] bytes = stream.toByteArray();

        out.write(bytes, 0, bytes.length);
        stream.close();
        out.flush();
    }

    @Override
    public void mouseClick() {
        try {
            this.keycodeAsync(Keycode.KEY_ENTER);
        } catch (IOException e) {
        }

    }

    @Override
    public void sendRaw(final String s, boolean b) {

    }

    @Override
    public String getPinCode() {
        return null;
    }


    /**
     * Writes the int as 4 little-endian bytes. For example, 300 (0x12C) gives 2C 01 00 00. For -1
     * the arithmetic shift keeps the sign, but write keeps only the low 8 bits, so each byte is
     * FF.
     */
    private void writePosition(OutputStream out, int position) throws IOException {
        int mask = 0xff;
        for (int i = 0; i < 4; i++) {
            // reverse byte order
            mask = 0xff << (8 * i);
            int part = mask & position;
            part = part >> (8 * i);
            out.write(part);
        }
    }


    @Override
    public void charAsync(String code) throws IOException {
        String s = getCharPayload(out, code);
        if (s.isEmpty()) {
            return;
        }

        // config [msg]
        out.write(0x00);
        this.writeString(out, APP_STRING, true);

        out.write((byte) s.length() + 2);
        out.write(0);

        out.write(0x01);
        out.write(0x00);

        for (byte b : s.getBytes()) {
            out.write(b);
        }

        out.flush();
    }


    @Override
    public void keycodeAsync(final Keycode code) throws IOException {
        this.keycodeAsync(code.name());
    }

    /**
     * Same frame as keycode, but nothing is read. Any reply the TV sends stays in the stream for
     * the next read by keycode, checkConnection or waitRead.
     */
    private void keycodeAsync(final String code) throws IOException {
        // config [msg]
        this.out.write(0x00);
        this.writeString(this.out, APP_STRING, true);
        this.writeString(this.out, this.getKeycodePayload(code), true);

        // send data
        this.out.flush();
    }

    /**
     * Writes only a length-prefixed string, with no leading 0x00 and no app header.
     */
    public void send(String code) throws IOException {
        this.writeString(this.out, code, true);
        this.out.flush();
    }

    @Override
    public void close() {
        try {
            this.socket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void checkConnection() throws IOException {
        this.keycode("PING"); // raises an exception if there is a problem
    }

    /**
     * The payload is the chars 0x64 and 0x00, followed by three length-prefixed Base64 strings in
     * the order current, local, app.
     */
    private String getAuthenticationPayload(String current, String local, String app) throws IOException {
        StringWriter stream = new StringWriter();
        stream.write(0x64);
        stream.write(0x00);

        this.writeBase64(stream, current);
        this.writeBase64(stream, local);
        this.writeBase64(stream, app);

        stream.flush();

        String payload = stream.toString();

        stream.close();

        return payload;
    }

    private String getCharPayload(BufferedOutputStream stream, String code) throws IOException {
        StringWriter writer = new StringWriter();
        writeBase64(writer, code);
        writer.flush();
        String payload = writer.toString();
        writer.close();
        return payload;
    }

    private String getKeycodePayload(String code) throws IOException {
        StringWriter writer = new StringWriter();
        writer.write(0);
        writer.write(0);
        writer.write(0);
        this.writeBase64(writer, code);

        writer.flush();

        String payload = writer.toString();

        writer.close();

        return payload;
    }

    // skips messages starting with 0x0a
    private byte[] readRelevantMessage(InputStream stream) throws IOException {
        byte[] response = null;
        while (true) {
            response = this.readMessage(stream);
            if ((response == null || response.length <= 0 || response[0] != 0x0a))
                break;
        }

        return response;
    }

    @Override
    public void sendCharEnter() throws IOException {
        // config [msg]
        out.write(0x00);
        this.writeString(out, APP_STRING, true);

        out.write(0x08);
        out.write(0x00);

        out.write(0x04);
        out.write(0x00);
        out.write(0x00);
        out.write(0x00);
        out.write(0x00);
        out.write(0x00);
        out.write(0x00);
        out.write(0x00);
        out.flush();
    }

    @Override
    public Resp waitRead() throws IOException {
        int code = 0;
        int len = 0;
        byte[] msg = readMessage(in);
        if (msg == null) {
            throw new IOException("Socket Broken!!!");
        } else if (msg.length >= 4) {
            ByteBuffer buffer = ByteBuffer.wrap(msg);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            code = buffer.getShort();
            len = buffer.getShort();
            Log.d(LOGTAG, String.format("code[%d] length[%d] msg[%d]", code, len, msg.length));
            if (len != 0) {
                Resp resp = new Resp();
                resp.code = code;
                resp.len = len;
                resp.bytes = new byte[len];
                int position = buffer.position();
                Log.d(LOGTAG, String.format("position[%d]", position));
                buffer.get(resp.bytes, 0, len);
                return resp;

            }
        }
        return null;
    }

    /**
     * The first byte is checked only for end of stream, which returns null. The string that
     * follows is read and discarded, and the trailing byte array is returned.
     */
    private byte[] readMessage(InputStream reader) throws IOException {
        byte[] response;

        // Any read error, a timeout included, goes to the caller.
        int res = reader.read();
        if (res == -1)
            return null;
        this.readString(reader);
        response = this.readCharArray(reader);

        return response;
    }

    private String readable(byte[] response) {
        String msg = Integer.toHexString(response[0]);
        for (int i = 1; i < response.length; i++) {
            msg += " " + Integer.toHexString(response[i]);
        }
        return msg;
    }


    // writes length-prefixed char array data
    private void writeString(OutputStream writer, String string, boolean ascii) throws IOException {

        // write length of character list
        writer.write(string.length());
        writer.write(0x00);
        for (byte b : string.getBytes()) {
            writer.write(b);
        }
    }

    /**
     * Writes the length as a single char followed by a zero char, then the string itself.
     */
    private void writeStringW(Writer writer, String string, boolean ascii) throws IOException {

        // write length of character list
        writer.write(string.length());
        writer.write(0x00);
        writer.write(string);
    }

    /**
     * Runs the string's bytes through Base64.encodeBytes and writes the result with a length prefix.
     */
    private void writeBase64(Writer writer, String string) throws IOException {

        // Each 3 input bytes become 4 output chars, so "PING" (4 bytes) becomes 8 chars.
        String data = new String(Base64.encodeBytes(string.getBytes()));
        this.writeStringW(writer, data, false);
    }

    private String readString(InputStream reader) throws IOException {
        byte[] charArray = this.readCharArray(reader);
        String value = new String(charArray);
        return value;
    }

    /**
     * authenticate maps an exact match against these arrays to the TVReply of the same name. The
     * array compared is the reply's payload, after the type byte and the string.
     */
    private final static byte[] TIMEOUT = new byte[]{0x65, 0x00};
    private final static byte[] DENIED = new byte[]{0x64, 0x00, 0x00, 0x00};
    private final static byte[] ALLOWED = new byte[]{0x64, 0x00, 0x01, 0x00};

    // reads length-prefixed char array data
    private byte[] readCharArray(InputStream reader) throws IOException {
        // The second length byte is read and dropped, so only lengths from 0 to 255 are honoured.
        // At end of stream read returns -1, and creating the array throws
        // NegativeArraySizeException. A body shorter than the stated length makes readFully throw
        // EOFException.
        int length = reader.read();
        reader.read();

        byte[] charArray = new byte[length];
        new DataInputStream(reader).readFully(charArray, 0, length);

        return charArray;
    }

    private void emptyReaderBuffer(InputStream reader) throws IOException {
    }

}
