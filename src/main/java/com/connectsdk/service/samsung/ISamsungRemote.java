/*
 * Common operations of a TV remote connection: authentication, key and character sending, mouse
 * input, connection checks, and raw reads. SamsungRemote implements it over a TCP socket. waitRead
 * returns a parsed reply as a Resp.
 */
package com.connectsdk.service.samsung;

import java.io.IOException;
import java.util.Arrays;

public interface ISamsungRemote {
    /**
     * Holds one reply: code and len are the first two little-endian shorts, and bytes are the len
     * bytes that follow them.
     */
    public class Resp{
        public int code;
        public int len;
        public byte[] bytes;
        @Override
        public String toString() {
            return "Resp{" +
                    "code=" + code +
                    ", len=" + len +
                    ", bytes=" + Arrays.toString(bytes) +
                    '}';
        }
    }
	public void mouseClick();
	public void setReadTimeout(int timeout);
	public void checkConnection() throws IOException;
	public void mouse(boolean down, int x, int y) throws IOException;
	public void sendRaw(String command, boolean b);
	public String getPinCode();
	public void charAsync(String string) throws IOException;
	public void keycodeAsync(Keycode keycode) throws IOException;
	public void close();
	public TVReply authenticate(String app) throws IOException;
	public Resp waitRead() throws IOException;
	public void sendCharEnter() throws IOException;
}
