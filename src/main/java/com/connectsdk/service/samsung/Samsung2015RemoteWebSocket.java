/*
 * Drives a TV remote-control session over a socket.io-style WebSocket on port 8000, where each
 * payload after the ENC_HEADER prefix is AES/ECB-encrypted JSON carried as a bracketed list of
 * byte values. authenticate opens a Netty channel, and WebSocketClientHandler publishes it as
 * mChannel once the handshake response arrives; a java_websocket client in mSocket is the other
 * transport. The key, keyboard, mouse and text methods build a JSON body, merge it into a copy of
 * sTemplate and pass it to sendCommand, which encrypts it and writes it to whichever transport is
 * set. Inbound text reaches the listener as raw text, which setDUID and parseKeyboardEvent
 * decrypt. setDUID must store mDUID first, because every command sends it as param1.
 */
package com.connectsdk.service.samsung;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Samsung2015RemoteWebSocket implements ISamsungRemote {
	/**
	 * CONNECTED, FAILED and IGNORE are the only non-null results of setDUID, so callers can
	 * compare against them.
	 */
	public static final String CONNECTED = "__DUID_SUCCESS__";
	public static final String FAILED = "__FAILED__";
	public static final String IGNORE = "__IGNORE__";
	/**
	 * Checked on every inbound message and prefixed to every frame sendCommand writes; parsers
	 * drop exactly this many leading characters, so the header is expected at the very start.
	 */
	private static final String ENC_HEADER = "5::/com.samsung.companion:";
	private static final String LOGTAG = "SSWebSocket15";
	private final String mIpAddress;
	/**
	 * Sent as Session_Id in the outer, unencrypted envelope of every encrypted command.
	 */
	private final int mSessionId;
	private String mPinCode;

	/**
	 * Read by both transports' callbacks at the moment each event fires, so replacing it takes
	 * effect on the next event.
	 */
	ISamsungWebSocketListener mSamsungWebSocketListener;
	/**
	 * Holds only the most recent text seen by SamsungWebSocketClient.onMessage.
	 */
	String mMessage;
	WebSocketClient mSocket;
	/**
	 * Becomes true once setDUID stores a non-empty DUID; after that, setDUID ignores every
	 * message.
	 */
	AtomicBoolean mDUIDSet;
	/**
	 * Shared by both transports: set on open or handshake, cleared by close, onClose and onError;
	 * checkConnection reads it.
	 */
	AtomicBoolean mConnected = new AtomicBoolean(false);
	/**
	 * AES key bytes decoded from the constructor's hex key; AES accepts only 16, 24 or 32 bytes
	 * (32, 48 or 64 hex digits), otherwise encryptECB and decryptECB return null.
	 */
	byte[] mEncKey;
	String mDUID;
	/**
	 * Assigned in channelRead0 after the handshake; most senders try it before mSocket.
	 */
	io.netty.channel.Channel mChannel;
	/**
	 * Kept only when authenticate succeeds, so close() can shut down the event loop that owns
	 * mChannel.
	 */
	EventLoopGroup mGroup;
	/**
	 * Running pointer position, starting at 100,100; the Netty branch of mouse adds twice each
	 * delta, e.g. x=3,y=-2 gives 106,96.
	 */
	int mBaseX = 100;
	int mBaseY = 100;
	final static int MAX_X_MOVEMENT = 10;
	final static int MAX_Y_MOVEMENT = 10;
	/**
	 * Both equal 25, so mMouseMoveMap indices 0..24 map to offsets -10..14 in preCalc.
	 */
	final static int MAX_X = MAX_X_MOVEMENT * 2 + 5;
	final static int MAX_Y = MAX_Y_MOVEMENT * 2 + 5;
	String[][] mMouseMoveMap = new String[MAX_X][MAX_Y];
	/**
	 * Common outer keys of every command; each sender builds a new JSONObject from this map and
	 * then adds "body", so the static map itself is never given a body.
	 */
	static final Map<String, String> sTemplate = new HashMap<String, String>();

	static {
		sTemplate.put("type", "EMP");
		sTemplate.put("API", "Execute");
		sTemplate.put("method", "POST");
	}

	/**
	 * 消息解码实体
	 */
	public static class KeyboardEvent {
		/**
		 * Match the integer "event" field of a decrypted RemoteControl push in parseKeyboardEvent.
		 */
		public static final int EVENT_BEGIN = 100;
		public static final int EVENT_END = 101;
		public static final int EVENT_CALLBACK = 102;
		public int event;
		public String text;

		public KeyboardEvent(int event, String txt) {
			this.event = event;
			this.text = txt;
		}
	}

	/**
	 * 初始化握手
	 * 
	 * @param ipAddress
	 *            电视地址
	 * @param key
	 *            加密密钥
	 * @param sessionId
	 *            session ID
	 * @param pinCode
	 *            配对密码
	 * @param listener
	 *            消息监听
	 */
	public Samsung2015RemoteWebSocket(String ipAddress, String key, int sessionId, String pinCode, ISamsungWebSocketListener listener) {
		// Stores the constructor arguments and decodes the hex key; no network activity happens
		// until authenticate.
		mIpAddress = ipAddress;
		mSessionId = sessionId;
		mPinCode = pinCode;
		mSamsungWebSocketListener = listener;
		mEncKey = hexStringToByteArray(key);
		mDUIDSet = new AtomicBoolean(false);
	}

	/**
	 * 解析并设置设备唯一标识符
	 * 
	 * @param resp
	 *            握手信息
	 * 
	 * @return 返回结果
	 */
	public String setDUID(String resp) {
		// Null or empty input returns null, which is distinct from the three string results.
		if (resp == null || resp.isEmpty()) {
			return null;
		}
		// Anything not starting with '5' or lacking the companion header is not an encrypted
		// message and is ignored.
		if (resp.charAt(0) != '5' || resp.contains(ENC_HEADER) == false) {
			return IGNORE;
		}
		// Parsing happens only until a DUID is stored; once mDUIDSet is true, every later message
		// falls through to IGNORE.
		if (mDUIDSet != null && mDUIDSet.get() == false) {
			String body = resp.substring(ENC_HEADER.length());
			if (SamsungService.sDebug) {
				Log.d(LOGTAG, "onMessage ||||||||| body : " + body);
			}

			try {
				JSONObject jobj = new JSONObject(body);
				String value = jobj.getString("args");
				// The args text loses its first and last characters (the brackets), e.g.
				// "[12,255,3]" becomes "12,255,3".
				value = value.substring(1, value.length() - 1);
				String[] ss = value.split(",");
				byte[] data = new byte[ss.length];
				for (int i = 0; i < ss.length; ++i) {
					// byteValue keeps the low 8 bits, so 255 becomes -1, reversing the b & 0xff
					// widening in sendCommand; a non-numeric entry throws NumberFormatException,
					// which the JSONException handler does not catch.
					data[i] = Integer.valueOf(ss[i].trim()).byteValue();
				}
				// Null means AES failed, for example a wrong key length or bad padding, and is
				// reported as FAILED.
				byte[] dec = decryptECB(data, mEncKey);
				if (dec == null) {
					return FAILED;
				}
				String str = new String(dec);

				if (SamsungService.sDebug) {
					Log.d(LOGTAG, "onMessage ||||||||| str  : " + str);
				}
				JSONObject decryptedJobj = new JSONObject(str);
				String plugin = decryptedJobj.getString("plugin");
				String api = decryptedJobj.getString("api");
				// Only a NNavi/GetDUID reply sets the DUID; other decrypted messages fall through
				// to IGNORE.
				if ("NNavi".equalsIgnoreCase(plugin) && "GetDUID".equalsIgnoreCase(api)) {
					mDUID = decryptedJobj.getString("result");

					// An empty result still returns CONNECTED but leaves mDUIDSet false, so a
					// later GetDUID reply can still set it.
					if (mDUID != null && mDUID.isEmpty() == false) {
						mDUIDSet.set(true);
					} else {
						mDUIDSet.set(false);
					}
					if (SamsungService.sDebug) {
						Log.d(LOGTAG, "duid : " + mDUID);
					}
					return CONNECTED;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return FAILED;
			}
		}
		return IGNORE;
	}

	private String decodeResponse(String resp) {
		// Same unwrap-and-decrypt steps as setDUID with no state change; returns null on a wrong
		// prefix, a JSON error or a failed decryption, and channelRead0 uses it only for debug
		// logging.
		if (resp.charAt(0) != '5' || resp.contains(ENC_HEADER) == false) {
			return null;
		}
		String body = resp.substring(ENC_HEADER.length());

		try {
			JSONObject jobj = new JSONObject(body);
			String value = jobj.getString("args");
			value = value.substring(1, value.length() - 1);
			String[] ss = value.split(",");
			byte[] data = new byte[ss.length];
			for (int i = 0; i < ss.length; ++i) {
				data[i] = Integer.valueOf(ss[i].trim()).byteValue();
			}

			byte[] dec = decryptECB(data, mEncKey);
			return dec == null ? null : new String(dec);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public KeyboardEvent parseKeyboardEvent(String resp) {
		// Accepts only "receivePush" messages whose decrypted plugin is RemoteControl; every other
		// shape returns null.
		if (resp.charAt(0) != '5' || resp.contains(ENC_HEADER) == false) {
			return null;
		}
		String body = resp.substring(ENC_HEADER.length());

		try {
			JSONObject jobj = new JSONObject(body);
			String name = jobj.optString("name");
			if (!"receivePush".equalsIgnoreCase(name))
				return null;
			String value = jobj.optString("args");
			value = value.substring(1, value.length() - 1);
			String[] ss = value.split(",");
			byte[] data = new byte[ss.length];
			for (int i = 0; i < ss.length; ++i) {
				data[i] = Integer.valueOf(ss[i].trim()).byteValue();
			}

			byte[] dec = decryptECB(data, mEncKey);
			if (dec == null) {
				return null;
			}
			String decrypted = new String(dec);
			jobj = new JSONObject(decrypted);
			if (!"RemoteControl".equalsIgnoreCase(jobj.optString("plugin"))) {
				return null;
			}

			int event = jobj.optInt("event", -1);
			// BEGIN carries the plain data1 text, CALLBACK carries data2 as Base64 of UTF-8 text,
			// END carries no text, and unknown or missing codes (default -1) return null.
			switch (event) {
			case KeyboardEvent.EVENT_BEGIN:
				return new KeyboardEvent(KeyboardEvent.EVENT_BEGIN, jobj.optString("data1", ""));
			case KeyboardEvent.EVENT_CALLBACK:
				try {
					// Malformed Base64 makes decode throw IOException, which turns into a null
					// result.
					byte[] buffer = Base64.decode(jobj.optString("data2", "").getBytes());
					String txt = new String(buffer, "UTF-8");
					return new KeyboardEvent(KeyboardEvent.EVENT_CALLBACK, txt);
				} catch (IOException e) {
					Log.e(LOGTAG, "Oops : " + e.getMessage());
					return null;
				}
			case KeyboardEvent.EVENT_END:
				return new KeyboardEvent(KeyboardEvent.EVENT_END, "");
			default:
				return null;
			}
		} catch (JSONException e) {
			Log.e(LOGTAG, "Oops : " + e.getMessage());
			return null;
		}
	}

	/**
	 * 设置消息监听器
	 */
	public void setWebSocketListener(ISamsungWebSocketListener listener) {
		// Swapping the listener does not touch the connection; it changes only who receives open
		// and message callbacks.
		mSamsungWebSocketListener = listener;
	}

	/**
	 * 十六进制字符串转字节数组
	 * 
	 * @param s
	 *            十六进制字符串
	 */
	public static byte[] hexStringToByteArray(String s) {
		// Reads two hex digits per byte, so the length must be even; e.g. "0aff" gives {0x0a,
		// (byte)0xff}, and an odd length throws on the charAt(i + 1) read.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * 建立连接
	 */
	@Override
	public TVReply authenticate(String targetUri) throws IOException {
		// targetUri becomes the last path segment of the handshake URI, while the TCP connect uses
		// only the host and port 8000.
		String url = String.format("http://%s:8000/socket.io/1/websocket/%s", mIpAddress, targetUri);
		// Stays TIMEOUT unless the handshake promise succeeds; cancellation, a failed handshake or
		// a caught exception all leave it unchanged.
		TVReply reply = TVReply.TIMEOUT;

		// Each call creates its own event loop group; the finally block shuts it down unless the
		// call succeeds, in which case mGroup takes ownership.
		final EventLoopGroup group = new NioEventLoopGroup();
		try {
			URI uri = new URI(url.trim());

			// Handshaker arguments: WebSocket version 13, no subprotocol, extensions allowed and
			// no extra headers.
			final WebSocketClientHandler handler = new WebSocketClientHandler(WebSocketClientHandshakerFactory.newHandshaker(new URI(url.trim()),
					WebSocketVersion.V13, null, true, new DefaultHttpHeaders()));

			Bootstrap b = new Bootstrap();
			b.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					ChannelPipeline p = ch.pipeline();
					// The aggregator merges the handshake reply into the single FullHttpResponse
					// that channelRead0 casts; replies larger than 16384 bytes cannot be
					// aggregated.
					p.addLast(new HttpClientCodec(), new HttpObjectAggregator(16384), handler);
				}
			});
			// sync blocks until the TCP connection is up; a connection failure is thrown from
			// here, and the finally block still frees the group.
			b.connect(uri.getHost(), 8000).sync().channel();

			// The promise comes from handlerAdded; channelRead0 completes it, or channelInactive
			// or exceptionCaught fails it, and the wait below has no time limit.
			ChannelFuture future = handler.handshakeFuture();
			future.awaitUninterruptibly();
			if (future.isDone() && future.isCancelled() == false) {
				if (future.isSuccess() == false) {
					future.cause().printStackTrace();
				} else {
					reply = TVReply.ALLOWED;
					mGroup = group;
				}
			}

		} catch (URISyntaxException e2) {
			e2.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (reply != TVReply.ALLOWED) {
				group.shutdownGracefully();
			}
		}
		return reply;
	}

	/**
	 * 文本输入（异步模式）
	 * 
	 * @param text
	 *            文本
	 * @throws IOException
	 */
	@Override
	public void charAsync(String text) throws IOException {
		// Null text returns at once; zero-width spaces are removed before sending.
		if (text == null)
			return;
		text = text.replace("\u200B", "");
		// With mSocket set, the text goes as plain JSON with UTF-8 Base64; otherwise it goes as an
		// encrypted SendKeyString via the channel, using the platform default charset. Empty text
		// with mSocket set also takes that second branch.
		if (mSocket != null && text != null && text.isEmpty() == false) {
			String req = String.format("{\"method\":\"ms.remote.control\",\"params\":{\"Cmd\":\"%s\",\"DataOfCmd\":\"base64\",\"TypeOfRemote\":\"SendInputString\"}}", Base64
					.encodeBytes(text.getBytes("UTF-8")));
			if (SamsungService.sDebug) {
				Log.d(LOGTAG, req);
			}
			mSocket.send(req);
		} else {
			if (mChannel != null) {
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("api", "SendKeyString");
					jobj.put("param1", mDUID);
					jobj.put("param2", Base64.encodeBytes(text.getBytes()));
					jobj.put("plugin", "RemoteControl");
					jobj.put("param3", "base64");
					jobj.put("version", "1.000");
					JSONObject cmd = new JSONObject(sTemplate);
					cmd.put("body", jobj);
					sendCommand("callCommon", cmd);
				} catch (JSONException e) {
					Log.e(LOGTAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * 结束文本输入
	 * 
	 * @throws IOException
	 */
	@Override
	public void sendCharEnter() throws IOException {
		// Unlike keycodeAsync, this prefers mSocket and sends an unencrypted SendInputEnd request;
		// the channel branch sends the encrypted equivalent.
		if (mSocket != null) {
			Log.d(LOGTAG, "{\"method\":\"ms.remote.control\",\"params\":{\"TypeOfRemote\":\"SendInputEnd\"}}");
			String req = "{\"method\":\"ms.remote.control\",\"params\":{\"TypeOfRemote\":\"SendInputEnd\"}}";
			mSocket.send(req);
		} else {
			if (mChannel != null) {
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("api", "SendInputEnd");
					jobj.put("param1", mDUID);
					jobj.put("plugin", "RemoteControl");
					jobj.put("version", "1.000");
					JSONObject cmd = new JSONObject(sTemplate);
					cmd.put("body", jobj);
					sendCommand("callCommon", cmd);
				} catch (JSONException e) {
					Log.e(LOGTAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * 检查连接是否正常
	 * 
	 * @throws IOException
	 */
	@Override
	public void checkConnection() throws IOException {
		// Reflects only the last open or close event recorded by either transport; it does not
		// probe the TV.
		if (!mConnected.get()) {
			throw new IOException("No connection.");
		}
	}

	/**
	 * 设置网络超时（不支持）
	 */
	@Override
	public void setReadTimeout(int timeout) {

	}

	/**
	 * 网络响应返回消息（不支持）
	 * 
	 * @throws IOException
	 */
	@Override
	public Resp waitRead() throws IOException {
		// Always null, because replies arrive asynchronously through the listener instead.
		return null;
	}

	/**
	 * 关闭连接
	 */
	@Override
	public void close() {
		// Each transport is closed and then nulled, so a second close() is a no-op apart from
		// resetting mConnected.
		if (mSocket != null) {
			mSocket.close();
		}
		mSocket = null;
		if (mChannel != null) {
			mChannel.close();
		}
		mChannel = null;
		if (mGroup != null) {
			mGroup.shutdownGracefully();
		}
		mGroup = null;
		mConnected.set(false);
	}

	/**
	 * 发送按键
	 * 
	 * @param keycode
	 *            按键值
	 * @throws IOException
	 */
	@Override
	public void keycodeAsync(Keycode keycode) throws IOException {
		// Both branches build the same body; sendCommand itself tries mChannel first, so the
		// mSocket check only gates sending when no channel exists.
		if (mChannel != null) {
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("api", "SendRemoteKey");
				jobj.put("param1", mDUID);
				jobj.put("param2", "Click");
				jobj.put("plugin", "RemoteControl");
				// The key name sent to the TV is the enum's toString value.
				jobj.put("param3", keycode.toString());
				jobj.put("version", "1.000");
				jobj.put("param4", false);
				JSONObject cmd = new JSONObject(sTemplate);
				cmd.put("body", jobj);
				sendCommand("callCommon", cmd);
			} catch (JSONException e) {
				Log.e(LOGTAG, e.getMessage());
			}
		} else {
			if (mSocket != null) {
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("api", "SendRemoteKey");
					jobj.put("param1", mDUID);
					jobj.put("param2", "Click");
					jobj.put("plugin", "RemoteControl");
					jobj.put("param3", keycode.toString());
					jobj.put("version", "1.000");
					jobj.put("param4", false);
					JSONObject cmd = new JSONObject(sTemplate);
					cmd.put("body", jobj);
					sendCommand("callCommon", cmd);
				} catch (JSONException e) {
					Log.e(LOGTAG, e.getMessage());
				}
			}
		}

	}

	/**
	 * 连接鼠标
	 */
	public void connectMouse() {
		// Asks the TV to create the touch device that the ProcessTouchDevice moves in mouse
		// address; disconnectMouse destroys it.
		if (mChannel != null) {
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("api", "CreateTouchDevice");
				jobj.put("param1", mDUID);
				jobj.put("plugin", "RemoteControl");
				jobj.put("version", "1.000");
				JSONObject cmd = new JSONObject(sTemplate);
				cmd.put("body", jobj);
				sendCommand("callCommon", cmd);
			} catch (JSONException e) {
				Log.e(LOGTAG, e.getMessage());
			}
		} else {
			if (mSocket != null) {
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("api", "CreateTouchDevice");
					jobj.put("param1", mDUID);
					jobj.put("plugin", "RemoteControl");
					jobj.put("version", "1.000");
					JSONObject cmd = new JSONObject(sTemplate);
					cmd.put("body", jobj);
					sendCommand("callCommon", cmd);
				} catch (JSONException e) {
					Log.e(LOGTAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * 断开鼠标
	 */
	public void disconnectMouse() {
		if (mChannel != null) {
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("api", "DestroyTouchDevice");
				jobj.put("param1", mDUID);
				jobj.put("plugin", "RemoteControl");
				jobj.put("version", "1.000");
				JSONObject cmd = new JSONObject(sTemplate);
				cmd.put("body", jobj);
				sendCommand("callCommon", cmd);
			} catch (JSONException e) {
				Log.e(LOGTAG, e.getMessage());
			}
		} else {
			if (mSocket != null) {
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("api", "DestroyTouchDevice");
					jobj.put("param1", mDUID);
					jobj.put("plugin", "RemoteControl");
					jobj.put("version", "1.000");
					JSONObject cmd = new JSONObject(sTemplate);
					cmd.put("body", jobj);
					sendCommand("callCommon", cmd);
				} catch (JSONException e) {
					Log.e(LOGTAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * 鼠标移动
	 * 
	 * @param x
	 *            X坐标差值
	 * @param y
	 *            Y坐标差值
	 */
	@Override
	public void mouse(boolean pressed, int x, int y) throws IOException {
		// pressed is not used. Only the channel branch advances mBaseX/mBaseY; e.g. from 100,100
		// with x=3,y=-2 it sends "106,96,3,-2".
		if (mChannel != null) {
			try {
				mBaseX += x * 2;
				mBaseY += y * 2;

				String mousePosition = mBaseX + "," + mBaseY + "," + x + "," + y;

				JSONObject jobj = new JSONObject();
				jobj.put("api", "ProcessTouchDevice");
				jobj.put("param1", mDUID);
				jobj.put("param2", "move");
				jobj.put("param3", mousePosition);
				jobj.put("plugin", "RemoteControl");
				jobj.put("version", "1.000");

				JSONObject cmd = new JSONObject(sTemplate);
				cmd.put("body", jobj);

				sendCommand("callCommon", cmd);
			} catch (JSONException e) {
				Log.e(LOGTAG, e.getMessage());
			}
		} else {
			if (mSocket != null) {
				try {
					// This branch sends the current base position without updating it.
					String moveData = mBaseX + "," + mBaseY + "," + x + "," + y;
					JSONObject jobj = new JSONObject();
					jobj.put("api", "ProcessTouchDevice");
					jobj.put("param1", mDUID);
					jobj.put("param2", "move");
					jobj.put("param3", moveData);
					jobj.put("plugin", "RemoteControl");
					jobj.put("version", "1.000");

					JSONObject cmd = new JSONObject(sTemplate);
					cmd.put("body", jobj);

					sendCommand("callCommon", cmd);
					Log.d(LOGTAG, moveData);
				} catch (JSONException e) {
					Log.e(LOGTAG, e.getMessage());
				}

			}

		}
	}

	public String calculatePrePos(int x, int y) {
		// Builds the same move command as mouse but with the base fixed at 100,100, and returns it
		// already encrypted and wrapped by makeCommand.
		String mouseCommand = String
				.format("{\"type\":\"EMP\",\"method\":\"POST\",\"API\":\"Execute\",\"body\":{\"api\":\"ProcessTouchDevice\",\"param1\":\"%s\",\"param2\":\"move\",\"param3\":\"%d,%d,%d,%d\",\"plugin\":\"RemoteControl\",\"version\":\"1.000\"}}",
						mDUID, 100, 100, x, y);
		Log.e(LOGTAG, "prepos : " + x + "," + y);
		return makeCommand(mouseCommand);
	}

	public void preCalc() {
		long perf = System.currentTimeMillis();
		// Fills all 625 cells, one per offset pair from -10..14 on each axis, logging the time
		// taken for each cell and for the whole loop.
		for (int i = 0; i < MAX_X; ++i) {
			for (int j = 0; j < MAX_Y; ++j) {
				long sperf = System.currentTimeMillis();
				mMouseMoveMap[i][j] = calculatePrePos(i - MAX_X_MOVEMENT, j - MAX_Y_MOVEMENT);
				Log.e(LOGTAG, "performance : " + (System.currentTimeMillis() - sperf));
			}
		}
		Log.e(LOGTAG, "performance : " + (System.currentTimeMillis() - perf));
	}

	/**
	 * 鼠标点击
	 */
	@Override
	public void mouseClick() {
		// The channel branch clicks by sending an encrypted ENTER key; the socket branch sends an
		// unencrypted LeftClick request.
		if (mChannel != null) {
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("api", "SendRemoteKey");
				jobj.put("param1", mDUID);
				jobj.put("param2", "Click");
				jobj.put("plugin", "RemoteControl");
				jobj.put("param3", Keycode.KEY_ENTER.toString());
				jobj.put("version", "1.000");
				jobj.put("param4", false);
				JSONObject cmd = new JSONObject(sTemplate);
				cmd.put("body", jobj);
				sendCommand("callCommon", cmd);
			} catch (JSONException e) {
				Log.e(LOGTAG, e.getMessage());
			}
		} else {
			if (mSocket != null) {
				mSocket.send("{\"method\":\"ms.remote.control\",\"params\":{\"Cmd\":\"LeftClick\",\"TypeOfRemote\":\"ProcessMouseDevice\"}}");
			}
		}
	}

	public String makeCommand(String contents) {
		// Same encoding as sendCommand, but it returns the envelope text with no ENC_HEADER prefix
		// and always names it callCommon.
		byte[] encryContent = encryptECB(contents.getBytes(), mEncKey);

		int[] intEncry = new int[encryContent.length];
		int i = 0;
		for (byte b : encryContent) {
			// Masking widens each signed byte to 0..255, e.g. (byte)0xc0 becomes 192, so the body
			// reads like "[31,192]" once the spaces are removed.
			intEncry[i++] = (b & 0xff);
		}

		Log.e(LOGTAG, "makeCommand : " + intEncry.length);
		return String.format("{\"name\":\"callCommon\",\"args\":[{\"Session_Id\":%d,\"body\":\"%s\"}]}", mSessionId, Arrays.toString(intEncry).replace(" ", ""));
	}

	@Override
	public void sendRaw(String content, boolean encode) {
		// The encode flag is ignored; content is written verbatim, without header or encryption,
		// to mChannel if set, otherwise to mSocket.
		if (mChannel != null) {
			if (SamsungService.sDebug) {
				Log.e(LOGTAG, "sendRaw : " + content);
			}

			mChannel.writeAndFlush(new TextWebSocketFrame(content));
		} else {
			if (mSocket != null) {
				if (SamsungService.sDebug) {
					Log.e(LOGTAG, "sendRaw : " + content);
				}

				mSocket.send(content);
			}
		}
	}

	@Override
	public String getPinCode() {
		return mPinCode;
	}

	public static byte[] decryptECB(byte[] encrypted, byte[] skey) {
		byte[] dataDeCrypted = null;
		try {
			// ECB with PKCS5 padding; any failure, including a wrong key length or corrupt
			// padding, is caught and yields null.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

			SecretKeySpec key = new SecretKeySpec(skey, "AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			dataDeCrypted = cipher.doFinal(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataDeCrypted;
	}

	public static byte[] encryptECB(byte[] clear, byte[] skey) {
		byte[] encrypted = null;
		try {
			// PKCS5 padding rounds the output up to the next multiple of 16 bytes, e.g. a 20-byte
			// input encrypts to 32 bytes; failures yield null.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

			SecretKeySpec key = new SecretKeySpec(skey, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			encrypted = cipher.doFinal(clear);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encrypted;
	}

	public static String byteArrayToHexString(byte[] b) {
		int len = b.length;
		String data = new String();
		int high = 0;
		int low = 0;

		for (int i = 0; i < len; i++) {
			// Masking after the shift drops sign extension, so (byte)0xaf gives "af"; output is
			// lowercase hex, the inverse of hexStringToByteArray.
			high = b[i] >> 4 & 0x0f;
			low = b[i] & 0x0f;
			data += Integer.toHexString(high);
			data += Integer.toHexString(low);
		}
		return data;
	}

	/**
	 * 发送Websocket命令
	 * 
	 * @param name
	 *            消息头
	 * @param params
	 *            消息实体
	 */
	public void sendCommand(String name, JSONObject params) {
		// Serializes params, encrypts it, turns the bytes into an unsigned list string, wraps it
		// with Session_Id in a one-element args array under name, and prefixes ENC_HEADER.
		byte[] encryContent = encryptECB(params.toString().getBytes(), mEncKey);

		if (SamsungService.sDebug) {
			Log.e(LOGTAG, params.toString());
		}

		int[] intEncry = new int[encryContent.length];
		int i = 0;
		for (byte b : encryContent) {
			intEncry[i++] = (b & 0xff);
		}

		JSONObject firstArg = new JSONObject();
		try {
			firstArg.put("Session_Id", mSessionId);
			// body is stored as a string holding the bracketed list, not as a JSON array, matching
			// the substring parsing used on inbound args.
			firstArg.put("body", Arrays.toString(intEncry).replace(" ", ""));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		JSONObject finalcmd = new JSONObject();
		JSONArray arr = new JSONArray();
		arr.put(firstArg);
		try {
			finalcmd.put("name", name);
			finalcmd.put("args", arr);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// mChannel wins when both transports are set; with neither set, the command is silently
		// dropped.
		if (mChannel != null) {
			WebSocketFrame frame = new TextWebSocketFrame("5::/com.samsung.companion:" + finalcmd.toString());
			mChannel.writeAndFlush(frame);
		} else {
			if (mSocket != null) {
				if (SamsungService.sDebug) {
					Log.e(LOGTAG, "5::/com.samsung.companion:" + finalcmd.toString());
				}

				mSocket.send("5::/com.samsung.companion:" + finalcmd.toString());
			}
		}
	}

	/**
	 * java_websocket callbacks for the mSocket transport: open sets mConnected and notifies the
	 * listener, each message is stored in mMessage and forwarded, and close or error only clears
	 * mConnected.
	 */
	public class SamsungWebSocketClient extends WebSocketClient {
		public SamsungWebSocketClient(URI serverURI) {
			super(serverURI);
		}

		public SamsungWebSocketClient(URI serverUri, Draft draft) {
			super(serverUri, draft);
		}

		public SamsungWebSocketClient(URI serverUri, Draft draft, Map<String, String> headers, int connecttimeout) {
			super(serverUri, draft, headers, connecttimeout);
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
			String accept = handshakedata.getFieldValue("Sec-WebSocket-Accept");
			if (SamsungService.sDebug) {
				Log.e(LOGTAG, "onOpen >> " + accept);
			}
			mConnected.set(true);
			if (mSamsungWebSocketListener != null) {
				mSamsungWebSocketListener.onOpen();
			}
		}

		@Override
		public void onMessage(String message) {
			mMessage = message;

			if (mSamsungWebSocketListener != null) {
				mSamsungWebSocketListener.onMessage(message);
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			mConnected.set(false);
		}

		@Override
		public void onError(Exception ex) {
			mConnected.set(false);
		}
	}

	/**
	 * Netty handler for the mChannel transport. handlerAdded creates the promise before connect
	 * returns, channelActive sends the upgrade request, the first read finishes the handshake, and
	 * later reads are frames.
	 */
	public class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

		private final WebSocketClientHandshaker handshaker;
		private ChannelPromise handshakeFuture;

		public WebSocketClientHandler(WebSocketClientHandshaker handshaker) {
			this.handshaker = handshaker;
		}

		public ChannelFuture handshakeFuture() {
			if (SamsungService.sDebug) {
				Log.e(LOGTAG, "WebSocket handshakeFuture !!");
			}
			return handshakeFuture;
		}

		@Override
		public void handlerAdded(ChannelHandlerContext ctx) {
			if (SamsungService.sDebug) {
				Log.e(LOGTAG, "handlerAdded !!");
			}
			// Created here so the promise already exists when authenticate calls handshakeFuture()
			// after connect completes.
			handshakeFuture = ctx.newPromise();
		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) {
			if (SamsungService.sDebug) {
				Log.e(LOGTAG, "WebSocket channelActive 00");
			}
			handshaker.handshake(ctx.channel());
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			if (SamsungService.sDebug) {
				Log.d(LOGTAG, "WebSocket Client disconnected!");
			}
			// Fails a pending handshake so authenticate stops waiting; after success this does
			// nothing, and mConnected is not cleared here.
			if (!handshakeFuture.isDone()) {
				handshakeFuture.setFailure(new IOException("Closed before the handshake."));
			}
		}

		@Override
		public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
			Channel ch = ctx.channel();
			if (!handshaker.isHandshakeComplete()) {
				// The first inbound message must be the aggregated HTTP upgrade reply; an invalid
				// reply throws, and exceptionCaught then fails the promise and closes the channel.
				handshaker.finishHandshake(ch, (FullHttpResponse) msg);
				Log.d(LOGTAG, "WebSocket Client connected");
				handshakeFuture.setSuccess();
				// Publishes the channel for the command methods and marks the session connected
				// before notifying the listener.
				mChannel = ch;

				mConnected.set(true);
				if (mSamsungWebSocketListener != null) {
					mSamsungWebSocketListener.onOpen();
				}
				return;
			}

			// After the upgrade, any further HTTP response is a protocol error; the exception
			// reaches exceptionCaught, which closes the channel.
			if (msg instanceof FullHttpResponse) {
				FullHttpResponse response = (FullHttpResponse) msg;
				throw new IllegalStateException("Unexpected FullHttpResponse (getStatus=" + response.status() + ", content=" + response.content().toString(CharsetUtil.UTF_8)
						+ ')');
			}

			WebSocketFrame frame = (WebSocketFrame) msg;
			if (SamsungService.sDebug) {
				Log.d(LOGTAG, "frame : " + frame);
			}
			if (frame instanceof TextWebSocketFrame) {
				TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
				// Decoding here only feeds the debug log; the listener receives the raw encrypted
				// text, which setDUID and parseKeyboardEvent accept.
				String str = decodeResponse(textFrame.text());

				if (SamsungService.sDebug) {
					Log.d(LOGTAG, "textFrame decode |||| " + str);
				}
				if (mSamsungWebSocketListener != null) {
					mSamsungWebSocketListener.onMessage(textFrame.text());
				}
			} else if (frame instanceof PongWebSocketFrame) {
				System.out.println("WebSocket Client received pong");
			} else if (frame instanceof CloseWebSocketFrame) {
				System.out.println("WebSocket Client received closing");
				// Closing triggers channelInactive, which leaves the already completed promise
				// alone.
				ch.close();
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			cause.printStackTrace();
			// Fails the handshake only if it is still pending, then closes the channel in every
			// case.
			if (!handshakeFuture.isDone()) {
				handshakeFuture.setFailure(cause);
			}
			ctx.close();
		}
	}
}
