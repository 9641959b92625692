/*
 * Controls a TV through its MainTVAgent2 SOAP control URL: it fetches the channel list, fetches
 * programme guides and switches channels. Each fetch is a two-step chain. First a SOAP POST goes
 * through mPostProcessor and returns XML naming a second URL, and a SAX handler pulls that URL
 * out. Then a plain GET fetches the data: binary channel records through mByteGetProcessor, or
 * guide text through mGetProcessor. Results go to the one registered channel or guide listener.
 * Register listeners before calling getChannelList or getAllGuideList, because the response
 * callbacks read those fields only when the replies arrive.
 */
package com.connectsdk.service;

import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.SamsungServiceCommand;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.samsung.ISamsungChannelListener;
import com.connectsdk.service.samsung.ISamsungGuideListener;
import com.connectsdk.service.samsung.SamsungRemote;
import com.connectsdk.service.samsung.SamsungService;
import com.connectsdk.service.samsung.TVReply;
import com.connectsdk.service.samsung.TvChannel;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @description 该服务使用UPNP控制三星TV
 */

public class Samsung2013TVMainService extends SamsungService {

	/**
	 * Also passed as the service ID in discoveryFilter, so devices matched by that filter are tied
	 * to this class.
	 */
	public static final String ID = "Samsung2013TVMainService";
	public static final String LOGTAG = "SS.Main";

	SamsungRemote mSamsungRemote = null;

	TVReply mAuthenticate = null;
	/** 通道监听列表 */
	private ISamsungChannelListener mChannelListener;
	/** TvGuide的列表 */
	private ISamsungGuideListener mSamsungGuideListener;

	/**
	 * 处理http的线程池
	 */
	ExecutorService mExecutorService = Executors.newFixedThreadPool(8, new ThreadFactory() {
		// Numbers threads in creation order, so the first pool thread is SAM-M-TH-0 and the eighth
		// is SAM-M-TH-7; only mGetProcessor submits work to this pool.
		public int counter = 0;

		public Thread newThread(Runnable r) {
			return new Thread(r, "SAM-M-TH-" + counter++);
		}
	});

	/**
	 * 通道列表地址的数据请求的监听接口
	 */
	ResponseListener<Object> mGetChannelListURLResponseListener = new ResponseListener<Object>() {
		@Override
		public void onSuccess(Object object) {
			// A null response is dropped here, so the channel listener gets no call at all in that
			// case.
			if (object != null) {
				try {
					SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
					SAXParser saxParser = saxParserFactory.newSAXParser();
					ChannelUrlParser parser = new ChannelUrlParser();
					saxParser.parse(new InputSource(new StringReader(object.toString())), parser);
					// Either the SOAP reply had no ChannelListURL element or that element had no
					// text; calling onError(null) gives the channel listener null.
					if (parser.mChannelListURL == null) {
						onError(null);
						return;
					}
					// URL 获取
					ServiceCommand<ResponseListener<Object>> _nextCommand = new ServiceCommand<ResponseListener<Object>>(
							mByteGetProcessor, parser.mChannelListURL, null, mChannelListRespListener);
					// Second step of the channel chain: the URL is fetched as raw bytes, and the
					// result lands in mChannelListRespListener.
					_nextCommand.send();

				} catch (Exception e) {
					e.printStackTrace();
					// Parser creation or XML parse failures also end the chain with null for the
					// channel listener.
					onError(null);
				}
			}
		}

		@Override
		public void onError(ServiceCommandError error) {
			if (mChannelListener != null)
				mChannelListener.onChannelUpdated(null);
		}
	};

	/**
	 * 节目Guide地址的数据请求的监听接口
	 */
	ResponseListener<Object> mGuideURLResponseListener = new ResponseListener<Object>() {
		@Override
		public void onSuccess(Object object) {
			if (object != null) {
				try {
					SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
					SAXParser saxParser = saxParserFactory.newSAXParser();
					GuideUrlParser parser = new GuideUrlParser();
					saxParser.parse(new InputSource(new StringReader(object.toString())), parser);
					// The guide detail request is sent before the listener hears of the URL, so
					// onNewGuideUrl and onRetrieveGuide can reach the listener in either order.
					requestChannelGuide(parser.mGuideListURL);

					if (mSamsungGuideListener != null)
						mSamsungGuideListener.onNewGuideUrl(parser.mGuideListURL);

				} catch (Exception e) {
					e.printStackTrace();
					onError(null);
				}
			}
		}

		@Override
		public void onError(ServiceCommandError error) {
			// Failures of the SOAP step are reported as a null guide URL.
			if (mSamsungGuideListener != null)
				mSamsungGuideListener.onNewGuideUrl(null);
		}
	};

	/**
	 * Sends the SOAP POSTs built by getChannelList, getAllGuideList and setChannel on a Util
	 * background thread, and reports the body text to the command's listener.
	 */
	SamsungServiceCommand.ServiceCommandProcessor mPostProcessor = new SamsungServiceCommand.ServiceCommandProcessor() {
		@Override
		public void sendCommand(final SamsungServiceCommand<?> serviceCommand) {
			// 请求数据在工作类的线程中
			Util.runInBackground(new Runnable() {
				@Override
				public void run() {
					// The cast is unchecked, so the command's listener must accept an Object (the
					// response string or a ServiceCommandError).
					final SamsungServiceCommand<ResponseListener<Object>> command = (SamsungServiceCommand<ResponseListener<Object>>) serviceCommand;
					Object payload = command.getPayload();
					try {
						URI uri = URI.create(command.getTarget());
						final HttpConnection connection = HttpConnection.newInstance(uri);

						// Headers added with addHeader are applied first, and the command's
						// content type is set after them.
						for (String key : command.mAdditionalHeader.keySet()) {
							connection.setHeader(key, command.mAdditionalHeader.get(key));
						}

						// 设置请求内容格式 XML格式
						connection.setHeader("Content-Type", command.getContentType());
						// A body and the POST method are set only when both conditions hold;
						// otherwise the request uses HttpConnection's default method and sends no
						// body.
						if ((payload != null) && (command.getHttpMethod().equalsIgnoreCase("POST"))) {
							connection.setMethod(HttpConnection.Method.POST);
							connection.setPayload(payload.toString());
						}

						connection.execute();
						int statusCode = connection.getResponseCode();
						// Only status 200 counts as success. Any other code, for example 500, is
						// mapped by ServiceCommandError.getError and sent to onError.
						if (statusCode == 200) {
							Util.postSuccess(command.getResponseListener(), connection.getResponseString());
						} else {
							ServiceCommandError error = ServiceCommandError.getError(statusCode);
							Util.postError(command.getResponseListener(), error);
						}
					} catch (IOException e) {
						e.printStackTrace();
						// I/O failures become an error with code 0 and the exception's message.
						ServiceCommandError error = new ServiceCommandError(0, e.getMessage(), null);
						Util.postError(command.getResponseListener(), error);
					}
				}
			});
		}
	};

	/**
	 * 通道列表的数据请求的监听接口
	 */
	ResponseListener<Object> mChannelListRespListener = new ResponseListener<Object>() {
		@Override
		public void onSuccess(Object object) {
			if (object != null) {
				// The byte processor delivers getResponseBytes, which this cast expects to be a
				// ByteBuffer positioned at the start of the body.
				ByteBuffer byteBuffer = (ByteBuffer) object;
				// Sets little-endian order for every getShort below, so the bytes 0x05 0x00 read
				// as 5.
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				byte[] origin = byteBuffer.array();
				// Checks only that the backing array is non-empty; an empty body produces no
				// callback.
				if (0 < origin.length) {
					// The first header byte is skipped unread.
					byteBuffer.get();
					// The body type picks both the width of the count field and which record
					// layout is parsed.
					int nBodyType = byteBuffer.get();
					int channelCount = 0;
					switch (nBodyType) {
					case 1:
						// Type 1 stores the count in one byte, masked to 0..255, so 0xC8 gives 200
						// rather than -56. That makes a 3-byte header.
						channelCount = byteBuffer.get() & 0xFF;
						break;
					default:
						// All other types use a signed 16-bit count, making a 4-byte header. A
						// stored value above 32767 reads as negative, and the parse loop then runs
						// zero times.
						channelCount = byteBuffer.getShort();
						break;
					}

					// 解析结果
					List<TvChannel> tvChannelList = new ArrayList<>();
					try {
						switch (nBodyType) {
						case 3:
							// Only type 3 uses the alternate field order.
							unknownChannelParser(byteBuffer, channelCount, tvChannelList);
							break;
						case 1:
						case 2:
						default:
							// Types 1, 2 and any unrecognised type are parsed with the
							// korChannelParser layout.
							korChannelParser(byteBuffer, channelCount, tvChannelList);
							break;
						}
					} catch (Exception e) {
						// The report includes the raw bytes. If parsing stops partway, for example
						// on buffer underflow because the body is shorter than count × 124 bytes,
						// the channels parsed before the failure are still delivered below.
						FirebaseCrash.report(new Exception(Arrays.toString(origin), e));
					}

					if (mChannelListener != null) {
						// The list may be empty or partial, but it is never null on this path;
						// null signals an error.
						mChannelListener.onChannelUpdated(tvChannelList);
					}
				}
			}
		}

		@Override
		public void onError(ServiceCommandError _error) {
			if (_error != null) {
				String msg = _error.toString();
				Log.d(LOGTAG, "_error : " + msg);
			}

			// HTTP and I/O failures of the byte fetch are signalled by a null list.
			if (mChannelListener != null)
				mChannelListener.onChannelUpdated(null);
		}
	};

	/** 节目详细Guide的回调 */
	ResponseListener<Object> mGuideDetailRespListener = new ResponseListener<Object>() {

		@Override
		public void onError(ServiceCommandError error) {
			if (error != null) {
				String msg = error.toString();
				Log.d("km2", msg);
			} else {
				Log.d("km2", "error");
			}

			// A failed guide detail fetch is signalled by a null guide string.
			mSamsungGuideListener.onRetrieveGuide(null);
		}

		@Override
		public void onSuccess(Object object) {
			// Locks on this listener object, so two guide responses handled at once reach
			// onRetrieveGuide one at a time.
			synchronized (this) {
				if (object != null) {
					// mGetProcessor delivers getResponseString, so the payload here is the guide
					// text.
					String strOrigin = (String) object;
					mSamsungGuideListener.onRetrieveGuide(strOrigin);
				}
			}
		}
	};

	/**
	 * Fetches text over GET on the fixed 8-thread pool, so at most eight of these requests run at
	 * once and the rest queue. The unsubscribe methods do nothing.
	 */
	ServiceCommand.ServiceCommandProcessor mGetProcessor = new ServiceCommand.ServiceCommandProcessor() {
		@Override
		public void sendCommand(final ServiceCommand<?> serviceCommand) {
			mExecutorService.submit(new Runnable() {
				public void run() {
					ServiceCommand<ResponseListener<Object>> command = (ServiceCommand<ResponseListener<Object>>) serviceCommand;
					try {
						URI uri = URI.create(command.getTarget());
						HttpConnection connection = HttpConnection.newInstance(uri);
						// Every GET carries the same fixed Accept headers; no per-command headers
						// are applied here.
						connection.setHeader("Accept", "*/*");
						connection.setHeader("Accept-Language", "en-us");
						connection.setHeader("Accept-Encoding", "gzip, deflate");

						connection.execute();
						int statusCode = connection.getResponseCode();
						if (statusCode == 200) {
							Util.postSuccess(command.getResponseListener(), connection.getResponseString());
						} else {
							ServiceCommandError error = ServiceCommandError.getError(statusCode);
							Util.postError(command.getResponseListener(), error);
						}
					} catch (IOException e) {
						e.printStackTrace();
						ServiceCommandError error = new ServiceCommandError(0, e.getMessage(), null);
						Util.postError(command.getResponseListener(), error);
					}
				}
			});
		}

		@Override
		public void unsubscribe(URLServiceSubscription<?> subscription) {
		}

		@Override
		public void unsubscribe(ServiceSubscription<?> subscription) {
		}
	};

	/**
	 * 获取设备上的通道数据的实现
	 */
	ServiceCommand.ServiceCommandProcessor mByteGetProcessor = new ServiceCommand.ServiceCommandProcessor() {
		// Same request shape as mGetProcessor, but it uses a byte connection and delivers
		// getResponseBytes, and it runs on a Util background thread instead of the pool.
		@Override
		public void sendCommand(final ServiceCommand<?> serviceCommand) {
			Util.runInBackground(new Runnable() {
				public void run() {
					ServiceCommand<ResponseListener<Object>> command = (ServiceCommand<ResponseListener<Object>>) serviceCommand;
					try {
						URI uri = URI.create(command.getTarget());
						final HttpConnection connection = HttpConnection.newByteInstance(uri);
						connection.setHeader("Accept", "*/*");
						connection.setHeader("Accept-Language", "en-us");
						connection.setHeader("Accept-Encoding", "gzip, deflate");

						connection.execute();
						int statusCode = connection.getResponseCode();
						if (statusCode == 200) {
							Util.postSuccess(command.getResponseListener(), connection.getResponseBytes());
						} else {
							ServiceCommandError error = ServiceCommandError.getError(statusCode);
							Util.postError(command.getResponseListener(), error);
						}
					} catch (IOException e) {
						e.printStackTrace();
						ServiceCommandError error = new ServiceCommandError(0, e.getMessage(), null);
						Util.postError(command.getResponseListener(), error);
					}
				}
			});
		}

		@Override
		public void unsubscribe(URLServiceSubscription<?> subscription) {

		}

		@Override
		public void unsubscribe(ServiceSubscription<?> subscription) {

		}
	};

	public Samsung2013TVMainService(ServiceConfig serviceConfig) {
		super(serviceConfig);

	}

	public Samsung2013TVMainService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
		super(serviceDescription, serviceConfig);

	}

	public static DiscoveryFilter discoveryFilter() {
		// The discovery layer matches devices advertising this device type URN under this service
		// ID.
		return new DiscoveryFilter(ID, "urn:samsung.com:device:MainTVServer2:1");
	}

	@Override
	protected void updateCapabilities() {
		// The service declares no capabilities; callers reach its features through the public
		// methods directly.
		List<String> capabilities = new ArrayList<String>();

		setCapabilities(capabilities);
	}

	@Override
	public String getServiceName() {
		return getServiceDescription().getServiceID();
	}

	@Override
	public void connect() {

	}

	@Override
	public void disconnect() {

	}

	@Override
	public boolean isConnected() {
		// There is no connection state: connect and disconnect do nothing, so the service always
		// reports itself as connected.
		return true;
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	/**
	 * 获取节目预览列表的Guide URL
	 */
	public void requestChannelGuide(final String targetURL) {
		// Fetches the guide text from a URL obtained by getAllGuideList; the result goes to
		// mGuideDetailRespListener.
		ServiceCommand<ResponseListener<Object>> nextCommand = new ServiceCommand<ResponseListener<Object>>(
				this.mGetProcessor, targetURL, null, mGuideDetailRespListener);
		nextCommand.send();
	}

	private String getRequestURL(final String controlURL) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://");
		sb.append(getServiceDescription().getIpAddress()).append(":").append(getServiceDescription().getPort());
		sb.append(controlURL);

		return sb.toString();
	}

	/**
	 * 获取通道列表
	 */
	public void getChannelList() {
		// Uses the controlURL entry from mDescMap, which the SamsungService superclass provides.
		final String controlURL = mDescMap.get("controlURL");
		String targetPath = getRequestURL(controlURL);

		StringBuilder sb = new StringBuilder();
		// The body is an empty GetChannelListURL SOAP call; its reply names the binary channel
		// list URL.
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append(
				"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<s:Body>");
		sb.append("<u:GetChannelListURL xmlns:u=\"urn:samsung.com:service:MainTVAgent2:1\">");
		sb.append("</u:GetChannelListURL>");
		sb.append("</s:Body>");
		sb.append("</s:Envelope>");

		SamsungServiceCommand<ResponseListener<Object>> nextCommand = new SamsungServiceCommand<ResponseListener<Object>>(
				mPostProcessor, targetPath, sb.toString(), mGetChannelListURLResponseListener);

		nextCommand.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
		nextCommand.addHeader("Connection", "keep-alive");
		// The SOAPACTION value must name the same action as the element in the body.
		nextCommand.addHeader("SOAPACTION",
				"\"urn:samsung.com:service:MainTVAgent2:1#" + "GetChannelListURL" + "\"");
		nextCommand.addHeader("Accept", "*/*");
		nextCommand.addHeader("Accept-Language", "en-us");
		nextCommand.addHeader("Accept-Encoding", "gzip, deflate");
		nextCommand.setHttpMethod("POST");

		nextCommand.send();
	}

	public void getAllGuideList(TvChannel tvChannel) {
		// Starts the guide chain for one channel. The reply's AllProgramInformationURL is fetched
		// next, and both the URL and the guide text reach the guide listener.
		final String controlURL = mDescMap.get("controlURL");
		String targetPath = getRequestURL(controlURL);

		StringBuilder sb = new StringBuilder();
		// The antenna mode is fixed at 2 for every request.
		sb.append("<AntennaMode>2</AntennaMode>");
		sb.append("<Channel>");
		// The inner channel document is written with &lt; and &gt; entities, so it travels as the
		// text of the Channel element rather than as child elements.
		sb.append("&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;");
		sb.append("&lt;Channel&gt;");
		sb.append("&lt;ChType&gt;").append(tvChannel.getTypeApi()).append("&lt;/ChType&gt;");
		sb.append("&lt;MajorCh&gt;").append(tvChannel.getMajor()).append("&lt;/MajorCh&gt;");
		sb.append("&lt;MinorCh&gt;").append(tvChannel.getMinor()).append("&lt;/MinorCh&gt;");
		sb.append("&lt;PTC&gt;").append(tvChannel.getPtc()).append("&lt;/PTC&gt;");
		sb.append("&lt;ProgNum&gt;").append(tvChannel.getProgNum()).append("&lt;/ProgNum&gt;");
		sb.append("&lt;/Channel&gt;");
		sb.append("</Channel>");
		String strSetProgramInfo = sb.toString();

		String strCommand = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<s:Body>" + "<u:GetAllProgramInformationURL xmlns:u=\"urn:samsung.com:service:MainTVAgent2:1\">"
				+ strSetProgramInfo + "</u:GetAllProgramInformationURL>" + "</s:Body>" + "</s:Envelope>";

		SamsungServiceCommand<ResponseListener<Object>> nextCommand = new SamsungServiceCommand<ResponseListener<Object>>(
				mPostProcessor, targetPath, strCommand, mGuideURLResponseListener);

		nextCommand.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
		nextCommand.addHeader("Connection", "keep-alive");
		nextCommand.addHeader("SOAPACTION",
				"\"urn:samsung.com:service:MainTVAgent2:1#" + "GetAllProgramInformationURL" + "\"");
		nextCommand.addHeader("Accept", "*/*");
		nextCommand.addHeader("Accept-Language", "en-us");
		nextCommand.addHeader("Accept-Encoding", "gzip, deflate");
		nextCommand.setHttpMethod("POST");

		nextCommand.send();
	}

	/**
	 * 改变通道
	 * 
	 * @param text
	 *            通道参数
	 */
	public void setChannel(final String text) {
		final String controlURL = mDescMap.get("controlURL");
		String targetPath = getRequestURL(controlURL);

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append(
				"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<s:Body>");
		sb.append("<u:SetMainTVChannel xmlns:u=\"urn:samsung.com:service:MainTVAgent2:1\">");
		sb.append("<AntennaMode>2</AntennaMode>");
		sb.append("<ChannelListType>0x01</ChannelListType>");
		sb.append("<SatelliteID>65535</SatelliteID>");
		// The text is inserted without escaping, so any markup it holds becomes part of the SOAP
		// body as given.
		sb.append("<Channel>").append(text).append("</Channel>");
		sb.append("</u:SetMainTVChannel>");
		sb.append("</s:Body>");
		sb.append("</s:Envelope>");

		SamsungServiceCommand<ResponseListener<Object>> nextCommand = new SamsungServiceCommand<ResponseListener<Object>>(
				mPostProcessor, targetPath, sb.toString(), new ResponseListener<Object>() {
					// The reply is only logged; no registered listener is told whether the channel
					// changed.
					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							String msg = object.toString();
							Log.d("km2", msg);
						}
					}

					@Override
					public void onError(ServiceCommandError error) {
						if (error != null) {
							String msg = error.toString();
							Log.w("km2", msg);
						}
					}
				});

		nextCommand.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
		nextCommand.addHeader("Connection", "keep-alive");
		nextCommand.addHeader("SOAPACTION",
				"\"urn:samsung.com:service:MainTVAgent2:1#" + "SetMainTVChannel" + "\"");
		nextCommand.addHeader("Accept", "*/*");
		nextCommand.addHeader("Accept-Language", "en-us");
		nextCommand.addHeader("Accept-Encoding", "gzip, deflate");
		nextCommand.setHttpMethod("POST");

		nextCommand.send();
	}

	/**
	 * 解析韩国的通道
	 * 
	 * @param byteBuffer
	 * @param channelCount
	 * @param tvChannelList
	 * @throws Exception
	 */
	private void korChannelParser(ByteBuffer byteBuffer, int channelCount, List<TvChannel> tvChannelList) throws Exception {
		try {
			// Each record takes 124 bytes: six shorts (type, major, minor, PTC, program number,
			// mapped channel), 8 name bytes, 2 skipped bytes, a length short and 100 program-name
			// bytes. A body of type 2 with two records is therefore 4 + 248 = 252 bytes.
			for (int index = 0; index < channelCount; index++) {
				// interpreting channel body
				int type = byteBuffer.getShort();
				int majorCh = byteBuffer.getShort();
				int minorCh = byteBuffer.getShort();
				int ptc = byteBuffer.getShort();
				int progNum = byteBuffer.getShort();
				int mappedCh = byteBuffer.getShort();
				// One 100-byte scratch array holds both the channel name and the program name, and
				// it is zeroed before each use.
				byte[] name = new byte[100];
				Arrays.fill(name, (byte) 0);
				byteBuffer.get(name, 0, 8);
				int i = 0;
				// The name ends at the first zero byte within its 8 bytes. A name using all 8
				// bytes has no terminator and keeps all 8.
				for(; i < 8; ++i) {
					if(name[i] == 0) {
						break;
					}
				}
				String strName = new String(name, 0, i);

				// Two bytes between the name and the program-name length are skipped unread.
				byteBuffer.get();
				byteBuffer.get();
				int pgNum = byteBuffer.getShort();
				Arrays.fill(name, (byte) 0);
				// Always reads the full 100 bytes, whatever pgNum says, so the next record starts
				// at the right offset.
				byteBuffer.get(name, 0, 100);
				// The length is capped at 100. A pgNum of 12 takes 12 bytes, and 150 takes 100. A
				// negative pgNum throws, which stops the loop and reaches the caller's catch.
				String pgName = new String(name, 0, Math.min(pgNum, 100));
				tvChannelList.add(new TvChannel(type, strName, pgName, majorCh, minorCh, ptc, progNum));
			}
		} catch (Exception e) {
			// The exception is rethrown, so the caller reports it and keeps the channels already
			// added.
			throw e;
		}
	}

	/**
	 * 解析未知格式的通道
	 * 
	 * @param byteBuffer
	 * @param channelCount
	 * @param tvChannelList
	 * @throws Exception
	 */
	private void unknownChannelParser(ByteBuffer byteBuffer, int channelCount, List<TvChannel> tvChannelList) throws Exception {
		try {
			// Records are also 124 bytes, but the shorts come in the order major, minor, mapped,
			// PTC, program number, type.
			for (int index = 0; index < channelCount; index++) {
				int majorCh = byteBuffer.getShort();
				int minorCh = byteBuffer.getShort();
				int mappedCh = byteBuffer.getShort();
				int ptc = byteBuffer.getShort();
				int progNum = byteBuffer.getShort();
				int type = byteBuffer.getShort();
				byte[] name = new byte[100];
				Arrays.fill(name, (byte) 0);
				byteBuffer.get(name, 0, 8);
				int i = 0;
				for(; i < 8; ++i) {
					if(name[i] == 0) {
						break;
					}
				}
				String strName = new String(name, 0, i);

				byteBuffer.get();
				byteBuffer.get();
				int pgNum = byteBuffer.getShort();
				Arrays.fill(name, (byte) 0);
				byteBuffer.get(name, 0, 100);
				String pgName = new String(name, 0, Math.min(pgNum, 100));
				tvChannelList.add(new TvChannel(type, strName, pgName, majorCh, minorCh, ptc, progNum));
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public void registerChannelListListener(ISamsungChannelListener channelListener) {
		// Only one channel listener is held; a second registration replaces the first.
		mChannelListener = channelListener;
	}

	public void registerSamsungGuideListener(ISamsungGuideListener guideListener) {
		mSamsungGuideListener = guideListener;
	}

	public void unregisterChannelList() {
		// After this, channel results and errors are dropped without a call.
		mChannelListener = null;
	}

	/**
	 * Channel保存地址
	 */
	public class ChannelUrlParser extends DefaultHandler {
		/** 通道列表的Url地址的节点名称 */
		static final String CHANNEL_LIST_URL = "ChannelListURL";
		/**
		 * Holds the text of the last ChannelListURL element seen, so if the element appears twice
		 * the later one wins.
		 */
		String mChannelListURL;
		/**
		 * Text gathered since the last end tag. SAX may split one text node across several
		 * characters calls, so the pieces are joined here.
		 */
		String mLastValue;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Elements are matched by exact qualified name, so a namespace-prefixed ChannelListURL
			// would not match.
			if (mLastValue != null) {
				if (CHANNEL_LIST_URL.equals(qName)) {
					mChannelListURL = mLastValue;
				}

			}
			// Cleared after every end tag so a parent element's text never includes its children's
			// text.
			mLastValue = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			String lastValue = new String(ch, start, length).trim();
			// A chunk that is empty after trimming clears what has been gathered so far.
			if ((lastValue == null) || (lastValue.isEmpty())) {
				mLastValue = null;
			} else {
				mLastValue = mLastValue == null ? lastValue : mLastValue + lastValue;
			}
		}
	}

	/**
	 * Same text-gathering scheme as ChannelUrlParser, but it captures the AllProgramInformationURL
	 * element for the guide chain.
	 */
	public class GuideUrlParser extends DefaultHandler {
		/** 通道预览列表的Url地址的节点名称 */
		static final String ALL_PROGRAM_INFORMATION_URL = "AllProgramInformationURL";
		String mGuideListURL;
		String mLastValue;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (mLastValue != null) {
				if (ALL_PROGRAM_INFORMATION_URL.equals(qName)) {
					// If no such element appears, mGuideListURL stays null, and that null is what
					// gets passed on to requestChannelGuide and onNewGuideUrl.
					mGuideListURL = mLastValue;
				}

			}
			mLastValue = null;
		}
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Each chunk is trimmed before joining, so whitespace between pieces of one URL is
			// removed.
			String lastValue = new String(ch, start, length).trim();
			if ((lastValue == null) || (lastValue.isEmpty())) {
				mLastValue = null;
			} else {
				mLastValue = mLastValue == null ? lastValue : mLastValue + lastValue;
			}
		}
	}
}
