/*
 * Drives a TV as a remote control: it connects according to model year, pairs, sends key codes,
 * text and pointer moves, and passes keyboard events from the TV to listeners. connect picks one
 * of four connect tasks from the model name. Each task builds mSamsungRemote, authenticates, and
 * hands off to reportConnectionSuccess or to the error reporters, which set the mAuthenticate
 * value that isConnected reads. The 2014/2015 path instead shows a PIN on the TV, waits for
 * sendPairingKey, and finishes through WebSocket listener callbacks. Key and text sends go through
 * a shared serial executor, while connect and pairing work runs on a per-instance pool that
 * disconnect shuts down.
 */
package com.connectsdk.service;

import android.graphics.PointF;
import android.os.Build;
import android.support.v4.util.Pair;
import android.util.Base64;
import android.util.Log;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.Samsung2014TVServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.samsung.ISamsungKeyboardlListener;
import com.connectsdk.service.samsung.ISamsungPersistentData;
import com.connectsdk.service.samsung.ISamsungRemote;
import com.connectsdk.service.samsung.ISamsungWebSocketListener;
import com.connectsdk.service.samsung.Keycode;
import com.connectsdk.service.samsung.Samsung2014RemoteWebSocket;
import com.connectsdk.service.samsung.Samsung2015RemoteWebSocket;
import com.connectsdk.service.samsung.SamsungRemote;
import com.connectsdk.service.samsung.SamsungRemoteWebSocket;
import com.connectsdk.service.samsung.SamsungService;
import com.connectsdk.service.samsung.TVReply;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.BufferUnderflowException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as its own WebSocket listener for the 2016 and 2017+ connections, which pass this to
 * SamsungRemoteWebSocket; onMessage below handles those frames.
 */
public class Samsung2013TVRemoteService extends SamsungService implements KeyControl, MouseControl,
        TextInputControl, ISamsungWebSocketListener {
    /**
     * Minimum gap in milliseconds between key codes. sendKeyCodeAsync sleeps so that any gap from
     * 100 to 230 ms is stretched to 230 ms; for example, a key sent 150 ms after the last one
     * waits 80 ms more.
     */
    static final long DELAY = 230L;
    /**
     * Service ID handed to the discovery filter.
     */
    public static final String ID = "Samsung TV";
    /** Pairing server for 2014/2015 PIN pairing; runs here point it at the stand-in. */
    public static String PAIRING_SERVER = "https://pairing-server.example";
    static final String LOGTAG = "SS.RemoteSS";
    private static final int KEEP_ALIVE_SECONDS = 30;
    /**
     * Names threads SS#1, SS#2 and so on. The counter is static, so the numbers keep rising across
     * the shared pool and every instance's pool.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "SS#" + mCount.getAndIncrement());
        }
    };
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    // Between 2 and 4 core threads, one less than the CPU count
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    /**
     * With 4 processors the pool may grow to 9 threads, but only after the 128-slot work queue is
     * full, since a ThreadPoolExecutor adds threads beyond the core size only when its queue
     * refuses an offer.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Holds at most 128 waiting tasks; once it is full and the pool is at maximum size, further
     * execute calls are rejected by the default policy with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);
    /**
     * Shared pool built in the static block at the end of the class. Its core threads also time
     * out after 30 idle seconds, so an idle app keeps no threads here.
     */
    public static final Executor THREAD_POOL_EXECUTOR;
    /**
     * Runs tasks one after another on THREAD_POOL_EXECUTOR. Because it is static, text and key
     * sends from every instance share one queue and keep their submit order.
     */
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
    /**
     * Executor used by sendText and by both sendKeyCodeAsync methods.
     */
    private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;
    /**
     * Set once in the static block; getGsonInstance returns it to the connect tasks.
     */
    static Gson sGsonInstance;
    /**
     * Current connection to the TV. It is null before connecting and after any failure, disconnect
     * or pairing error; tasks on several threads read and replace it.
     */
    ISamsungRemote mSamsungRemote = null;
    /**
     * Last authentication reply; isConnected is true only when it is ALLOWED and mSamsungRemote is
     * set.
     */
    TVReply mAuthenticate = null;
    /**
     * Pending or finished connect future. connect starts a new one only when this is null or done,
     * and reportConnectionSuccess waits on it.
     */
    Future<ISamsungRemote> mConnectionTask;
    /**
     * Background read loop for the older models. createContinuousResponseListener starts it, and
     * an ENTER key starts it again once it has ended.
     */
    Future<Object> mRespCheckTask = null;
    /**
     * Per-instance pool of four threads for connect, pairing and keep-alive work; disconnect shuts
     * it down and connect builds a new one.
     */
    ExecutorService mExecutorService = Executors.newFixedThreadPool(4, sThreadFactory);
    /**
     * Receives show, hide and update events for the TV's on-screen keyboard.
     */
    ISamsungKeyboardlListener mISamsungKeyboardlListener;
    /**
     * Set by subscribeTextInputStatus; keyboard show and update events are delivered only while
     * both this and mISamsungKeyboardlListener are non-null.
     */
    TextInputControl.TextInputStatusListener mVirtualTextInputStatusListener;
    /**
     * Set from the model name on each connect; it picks the connect task and the keyboard
     * handling.
     */
    SamsungService.ModelYear mModelYear;
    /**
     * Token sent back to the TV on 2016 and 2017+ connects. setPersistDataListener loads it, and a
     * ms.channel.connect event carrying a new token replaces it.
     */
    private String mOldToken;
    private ISamsungPersistentData mSamsungPersistentDataListener;
    /**
     * Connect path for MODEL_OLD and MODEL_2010TO2013: opens a SamsungRemote to the TV's address
     * and authenticates with the phone's model name. Success is reported from a separate task
     * because reportConnectionSuccess waits on mConnectionTask, the future wrapping this very
     * call, so waiting inside it would never return. Any reply other than ALLOWED, DENIED or
     * TIMEOUT reports nothing.
     */
    Callable<ISamsungRemote> connectTask2013 = new Callable<ISamsungRemote>() {

        @Override
        public ISamsungRemote call() throws Exception {
            mSamsungRemote = new SamsungRemote(
                    InetAddress.getByName(Samsung2013TVRemoteService.this.getServiceDescription()
                            .getIpAddress()), true);
            final TVReply authenticate = mSamsungRemote.authenticate(Build.MODEL);
            switch (authenticate) {
                case ALLOWED:
                    mExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            reportConnectionSuccess();
                        }
                    });
                    break;
                case DENIED:
                case TIMEOUT:
                    mExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            mSamsungRemote = null;
                            reportConnectionError(authenticate);
                        }
                    });
                    break;
            }
            // Returns the remote even after a denial; the queued error task clears mSamsungRemote
            // afterwards.
            return mSamsungRemote;
        }

    };
    /**
     * Connect path for MODEL_2016: reads the TV's description from port 8001, then opens a
     * SamsungRemoteWebSocket on port 8001 with this service as listener and the saved token. The
     * reply handling matches the 2013 task.
     */
    Callable<ISamsungRemote> connectTask2016 = new Callable<ISamsungRemote>() {

        @Override
        public ISamsungRemote call() throws Exception {
            final ServiceDescription serviceDescription = Samsung2013TVRemoteService.this.getServiceDescription();
            String url = String.format("http://%s:8001/api/v2/", serviceDescription
                    .getIpAddress());
            HttpConnection conn = HttpConnection.newInstance(URI.create(url));
            conn.setHeader("Accept", "*/*");
            conn.setHeader("Accept-Language", "en-us");
            conn.setHeader("Accept-Encoding", "gzip, deflate");
            conn.setHeader("Content-Type", "application/json");
            conn.execute();
            Gson gson = getGsonInstance();
            int code = conn.getResponseCode();
            // Any status other than 200 skips parsing and leaves mSamsungTvSupportConfig as an
            // earlier connect left it.
            if (code == 200) {
                String res = conn.getResponseString();
                SamsungTvResponse r = gson.fromJson(res,
                        SamsungTvResponse.class);
                // validate runs before isSupport is read. isSupport is itself a JSON string, so it
                // is parsed a second time into the support config.
                r.validate();
                mSamsungTvSupportConfig = gson.fromJson(
                        r.isSupport, SamsungTvResponse.SamsungTvSupportConfig.class);
            }
            url = String.format("http://%s:8001", serviceDescription.getIpAddress());
            // The third argument is false here, while the 2017+ task passes edenAvailable in the
            // same position.
            mSamsungRemote = new SamsungRemoteWebSocket(
                    url, Samsung2013TVRemoteService.this, false, mOldToken);
            final TVReply authenticate = mSamsungRemote.authenticate(Build.MODEL);
            switch (authenticate) {
                case ALLOWED:
                    mExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            reportConnectionSuccess();
                        }
                    });
                    break;
                case DENIED:
                case TIMEOUT:
                    mExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            mSamsungRemote = null;
                            reportConnectionError(authenticate);
                        }
                    });
                    break;
            }
            return mSamsungRemote;
        }

    };
    /**
     * Connect path for MODEL_2017_PLUS: sends the same description request as the 2016 task, but
     * the parsed support config then decides the socket address and flag.
     */
    Callable<ISamsungRemote> connectTask2017 = new Callable<ISamsungRemote>() {

        @Override
        public ISamsungRemote call() throws Exception {
            final ServiceDescription serviceDescription = Samsung2013TVRemoteService.this.getServiceDescription();
            String url = String.format("http://%s:8001/api/v2/", serviceDescription
                    .getIpAddress());
            HttpConnection conn = HttpConnection.newInstance(URI.create(url));
            conn.setHeader("Accept", "*/*");
            conn.setHeader("Accept-Language", "en-us");
            conn.setHeader("Accept-Encoding", "gzip, deflate");
            conn.setHeader("Content-Type", "application/json");
            conn.execute();
            Gson gson = getGsonInstance();
            int code = conn.getResponseCode();
            if (code == 200) {
                String res = conn.getResponseString();
                SamsungTvResponse r = gson.fromJson(res,
                        SamsungTvResponse.class);
                r.validate();
                mSamsungTvSupportConfig = gson.fromJson(
                        r.isSupport, SamsungTvResponse.SamsungTvSupportConfig.class);
            }
            String urlFormat;
            boolean edenAvailable = mSamsungTvSupportConfig != null && mSamsungTvSupportConfig.EDEN_available;
            if (edenAvailable) {
                // With EDEN available the socket goes to https on port 8002, and the same flag is
                // passed to the socket.
                urlFormat = "https://%s:8002";
            } else {
                urlFormat = "http://%s:8001";
            }
            url = String.format(urlFormat, serviceDescription.getIpAddress());
            mSamsungRemote = new SamsungRemoteWebSocket(
                    url, Samsung2013TVRemoteService.this, edenAvailable, mOldToken);
            final TVReply authenticate = mSamsungRemote.authenticate(Build.MODEL);
            switch (authenticate) {
                case ALLOWED:
                    mExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            reportConnectionSuccess();
                        }
                    });
                    break;
                case DENIED:
                case TIMEOUT:
                    mExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            mSamsungRemote = null;
                            reportConnectionError(authenticate);
                        }
                    });
                    break;
            }
            return mSamsungRemote;
        }

    };
    /**
     * Connect path for MODEL_20142015. With a stored client key for the 2015 socket, it skips the
     * PIN screen and replays the key through sendPairingKey. Otherwise it asks the TV to show a
     * PIN and tells the listener on the UI thread that a PIN is needed; sendPairingKey and
     * mSamsung2014InitStageListener finish the connection later. It always returns null, so
     * mConnectionTask never holds a remote on this path.
     */
    Callable<ISamsungRemote> connectTask20142015 = new Callable<ISamsungRemote>() {

        @Override
        public ISamsungRemote call() throws Exception {
            ServiceConfig cfg = getServiceConfig();
            if (cfg != null && cfg instanceof Samsung2014TVServiceConfig) {
                Samsung2014TVServiceConfig cfg2014 = (Samsung2014TVServiceConfig) cfg;
                String classSimpleName = Samsung2015RemoteWebSocket.class.getSimpleName();
                // Only a config saved by a successful 2014/2015 pairing carries this class name.
                // reportPairingError and reportConnectionError save a config without one, which
                // forces a fresh PIN.
                if (classSimpleName.equalsIgnoreCase(cfg2014.getClassSimpleName())) {
                    String key = cfg2014.getClientKey();
                    if (key != null && !key.isEmpty()) {
                        sendPairingKey(key);
                        return null;
                    }
                }
            }
            // The PIN counts as shown only if all three calls succeed: init returns 200, show
            // returns 200 or 201, then step 0 returns 200 after its body parses as JSON.
            boolean pinShown = false;
            ServiceDescription serviceDescription = Samsung2013TVRemoteService.this.getServiceDescription();
            int code = tvInitPin(serviceDescription);
            if (code == 200) {
                code = tvShowPin();
                if (code == 201 || code == 200) {
                    code = tvStep0();
                    if (code == 200) {
                        pinShown = true;
                    }
                }
            }
            if (!pinShown) {
                // Closes any partly opened PIN page before reporting the failure.
                tvDeletePin();
                reportPairingError(TVReply.DENIED);
                return null;
            }
            // The PIN the user types comes back through sendPairingKey.
            Util.runOnUI(new Runnable() {
                @Override
                public void run() {
                    listener.onPairingRequired(Samsung2013TVRemoteService.this,
                            DeviceService.PairingType.PIN_CODE, null);
                }
            });
            return null;
        }

        // Contacts the PIN page app on port 8080 and returns the raw HTTP status.
        private int tvInitPin(ServiceDescription serviceDescription) throws IOException {
            String url = String.format("http://%s:8080/ws/apps/CloudPINPage", serviceDescription.getIpAddress());
            HttpConnection conn = HttpConnection.newInstance(URI.create(url));
            conn.setHeader("Connection", "Keep-Alive");
            conn.execute();
            int code = conn.getResponseCode();
            if (sDebug) {
                Log.d(LOGTAG, "[init] code : " + code);
                Log.d(LOGTAG, "[init] getResponseString : " + conn.getResponseString());
            }
            return code;
        }

        // Sends the text payload pin4 to the same PIN page address; connectTask20142015 accepts
        // 200 or 201 as success.
        private int tvShowPin() throws IOException {
            ServiceDescription serviceDescription = Samsung2013TVRemoteService.this.getServiceDescription();
            String url = String.format("http://%s:8080/ws/apps/CloudPINPage", serviceDescription.getIpAddress());
            HttpConnection conn = HttpConnection.newInstance(URI.create(url));
            conn.setHeader("Connection", "Keep-Alive");
            conn.setHeader("Content-Type", "text/plain; charset=ISO-8859-1");
            conn.setPayload("pin4");
            conn.execute();
            int code = conn.getResponseCode();
            if (sDebug) {
                Log.e(LOGTAG, "[showPin] code : " + code);
                Log.e(LOGTAG, "[showPin] getResponseString : " + conn.getResponseString());
            }
            return code;
        }

    };
    /**
     * Parsed from the isSupport field of the TV's description by the 2016 and 2017+ tasks; only
     * the 2017+ task reads EDEN_available from it.
     */
    private SamsungTvResponse.SamsungTvSupportConfig mSamsungTvSupportConfig;
    /**
     * Listener used for 2014/2015 sockets once the DUID exchange has succeeded. Any frame starting
     * with 2 is answered with 2:: on a background thread, and frames starting with 5 on a 2015
     * socket are parsed as keyboard events.
     */
    ISamsungWebSocketListener mSamsung2014NormalListener = new ISamsungWebSocketListener() {

        @Override
        public void onMessage(String message) {
            if (message != null && !message.isEmpty()) {
                if (message.charAt(0) == '2') {
                    // 2::
                    Util.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            mSamsungRemote.sendRaw("2::", false);
                        }
                    });
                } else if (message.charAt(0) == '5' && mSamsungRemote instanceof Samsung2015RemoteWebSocket) {
                    final Samsung2015RemoteWebSocket remote = (Samsung2015RemoteWebSocket) mSamsungRemote;
                    Samsung2015RemoteWebSocket.KeyboardEvent keyboardEvent = remote.parseKeyboardEvent(message);
                    if (keyboardEvent != null) {
                        // BEGIN shows the keyboard with empty text, END hides it, and CALLBACK
                        // only logs the typed text; other event values are dropped.
                        switch (keyboardEvent.event) {
                            case Samsung2015RemoteWebSocket.KeyboardEvent.EVENT_BEGIN:
                                reportKeyboardShow("");
                                break;
                            case Samsung2015RemoteWebSocket.KeyboardEvent.EVENT_END:
                                reportKeyboardHide();
                                break;
                            case Samsung2015RemoteWebSocket.KeyboardEvent.EVENT_CALLBACK:
                                Log.d(LOGTAG, "key : " + keyboardEvent.text);
                                break;
                        }
                    }
                }
            }
        }

        @Override
        public void onOpen() {
        }

    };
    /**
     * Listener handed to the 2014/2015 socket by sendPairingKey; it drives the handshake. onOpen
     * announces the companion channel. The TV's echo of that frame triggers push registration and
     * a GetDUID request, and a successful DUID reply switches to mSamsung2014NormalListener and
     * reports the connection.
     */
    ISamsungWebSocketListener mSamsung2014InitStageListener = new ISamsungWebSocketListener() {

        @Override
        public void onMessage(String message) {
            if (sDebug) {
                Log.e(LOGTAG, "onMessage : " + message);
            }
            if (message != null && !message.isEmpty()) {
                // A __FAILED__ frame from the socket ends pairing as DENIED.
                if ("__FAILED__".equalsIgnoreCase(message)) {
                    Util.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            reportPairingError(TVReply.DENIED);
                        }
                    });
                } else if ("2::".equalsIgnoreCase(message)) {
                    // 2::
                    Util.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            mSamsungRemote.sendRaw("2::", false);
                        }
                    });
                } else if (message.charAt(0) == '1' && "1::/com.samsung.companion".equalsIgnoreCase(message) && mSamsungRemote instanceof Samsung2015RemoteWebSocket) {
                    final Samsung2015RemoteWebSocket remote = (Samsung2015RemoteWebSocket) mSamsungRemote;
                    {
                        // register push
                        registerPushRemoteControl(remote);
                        registerPushNNavi(remote);
                        registerSecondTv(remote);
                        // GetDUID is sent through callCommon, wrapped in an EMP Execute POST
                        // request. The answer arrives as a later frame, handled by the setDUID
                        // branch below.
                        try {
                            JSONObject params = new JSONObject();
                            params.put("api", "GetDUID");
                            params.put("plugin", "NNavi");
                            params.put("version", "1.000");
                            JSONObject request = new JSONObject();
                            try {
                                request.put("type", "EMP");
                                request.put("API", "Execute");
                                request.put("method", "POST");
                                request.put("body", params);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            remote.sendCommand("callCommon", request);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Util.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    mSamsungRemote = null;
                                    reportPairingError(TVReply.DENIED);
                                }
                            });
                            return;
                        }

                    }
                } else if (mSamsungRemote instanceof Samsung2015RemoteWebSocket) {
                    final Samsung2015RemoteWebSocket remote = (Samsung2015RemoteWebSocket) mSamsungRemote;
                    String duid = remote.setDUID(message);
                    if ("__IGNORE__".equalsIgnoreCase(duid)) {
                        // Ignore.
                    } else if (Samsung2015RemoteWebSocket.FAILED.equals(duid)) {
                        // A DUID reply that cannot be read ends the pairing.
                        reportPairingError(TVReply.DENIED);
                    } else if (duid != null && "__DUID_SUCCESS__".equalsIgnoreCase(duid)) {
                        // Listeners are swapped first, so frames arriving after success, such as
                        // heartbeats and keyboard events, reach the normal listener.
                        remote.setWebSocketListener(mSamsung2014NormalListener);
                        try {
                            ServiceDescription serviceDescription = getServiceDescription();
                            JSONObject params = new JSONObject();
                            // Asks the SecondTV plugin for the source list, with the TV's own
                            // address as param2.
                            params.put("api", "ExecuteSecondTVEMP");
                            params.put("param1", "GetSourceList");
                            params.put("param2", serviceDescription.getIpAddress());
                            params.put("param3", "<GetSourceList><\\/GetSourceList>");
                            params.put("plugin", "SecondTV");
                            params.put("version", "1.000");
                            JSONObject request = new JSONObject();
                            try {
                                request.put("type", "EMP");
                                request.put("API", "Execute");
                                request.put("method", "POST");
                                request.put("body", params);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            remote.sendCommand("callCommon", request);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Util.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    mSamsungRemote = null;
                                    reportPairingError(TVReply.DENIED);
                                }
                            });
                            return;
                        }
                        // Success is reported only after the source-list request has been sent; a
                        // JSON failure above returns before this point.
                        Util.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                reportConnectionSuccess();
                            }
                        });
                    }
                }
            }
        }

        // Registers for EMP push events from the RemoteControl plugin. Returns true only when
        // building the params throws, in which case nothing is sent.
        private boolean registerPushRemoteControl(Samsung2015RemoteWebSocket remote) {
            JSONObject params = new JSONObject();
            try {
                params.put("plugin", "RemoteControl");
                params.put("eventType", "EMP");
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            }
            remote.sendCommand("registerPush", params);
            return false;
        }

        // Same as registerPushRemoteControl, for the NNavi plugin.
        private boolean registerPushNNavi(Samsung2015RemoteWebSocket remote) {
            JSONObject params = new JSONObject();
            try {
                params.put("plugin", "NNavi");
                params.put("eventType", "EMP");
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            }
            remote.sendCommand("registerPush", params);
            return false;
        }

        // Registers the SecondTV plugin only for model years up to 14 as toYear reads them; for
        // example, 14 registers and 15 skips. Returns true only when building the params throws.
        private boolean registerSecondTv(Samsung2015RemoteWebSocket remote) {
            ServiceDescription serviceDescription = getServiceDescription();
            String modelName = serviceDescription.getModelName();
            int year = SamsungService.toYear(modelName);
            if (year <= 14) { // <= 2014
                JSONObject params = new JSONObject();
                try {
                    params.put("plugin", "SecondTV");
                    params.put("eventType", "EMP");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return true;
                }
                remote.sendCommand("registerPush", params);
            }
            return false;
        }

        // Announces the companion channel as soon as the socket opens; the TV's echo of this frame
        // starts the push registration above.
        @Override
        public void onOpen() {
            Util.runInBackground(new Runnable() {
                @Override
                public void run() {
                    mSamsungRemote.sendRaw("1::/com.samsung.companion", false);
                }
            });
        }
    };
    /**
     * Time of the last key actually sent, in epoch milliseconds. It starts at 0, so the first key
     * never waits.
     */
    long mLastSentTimestamp = 0;

    /**
     * The service description must be set before connect, which reads its model name and address.
     */
    public Samsung2013TVRemoteService(ServiceConfig serviceConfig) {
        super(serviceConfig);
    }

    public Samsung2013TVRemoteService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public ISamsungKeyboardlListener getSamsungKeyboardlListener() {
        return mISamsungKeyboardlListener;
    }

    public void setSamsungKeyboardlListener(ISamsungKeyboardlListener iSamsungKeyboardlListener) {
        mISamsungKeyboardlListener = iSamsungKeyboardlListener;
    }

    @Override
    public TextInputControl getTextInputControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getTextInputControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    /**
     * Keeps only the latest listener and returns no subscription object; each call replaces the
     * previous listener.
     */
    @Override
    public ServiceSubscription<TextInputControl.TextInputStatusListener> subscribeTextInputStatus(
            TextInputControl.TextInputStatusListener listener) {
        this.mVirtualTextInputStatusListener = listener;
        return null;
    }


    /**
     * Queued on the serial executor so text keeps its order relative to key presses. If no remote
     * exists when the task runs, the text is dropped, and an I/O failure ends the task without any
     * report.
     */
    @Override
    public void sendText(final String input) {
        Log.d(LOGTAG, "sendText : " + input);
        sDefaultExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mSamsungRemote == null) {
                    return;
                }
                try {
                    mSamsungRemote.charAsync(input);
                } catch (IOException e) {
                }
            }
        });
    }

    /**
     * Runs on the calling thread rather than through the serial executor, so it can overtake text
     * or keys still queued there.
     */
    @Override
    public void sendEnter() {
        Log.d(LOGTAG, "sendEnter");
        if (mSamsungRemote != null) {
            try {
                mSamsungRemote.sendCharEnter();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void sendDelete() {
        Log.d(LOGTAG, "sendDelete");
    }

    /**
     * Submits an HTTP GET to the service's access point on the instance pool. The returned future
     * is discarded, so any error stays inside it.
     */
    public void keepAlive() {
        mExecutorService.submit(new SamsungKeepAlive(getServiceDescription()));
    }

    /**
     * Checks the open socket on the calling thread and passes its IOException to the caller; does
     * nothing when not connected.
     */
    public void keepAliveSocket() throws IOException {
        if (mSamsungRemote != null) {
            mSamsungRemote.checkConnection();
        }
    }

    @Override
    public void onOpen() {
    }

    /**
     * Handles JSON frames from the 2016 and 2017+ sockets according to their event field.
     * imeUpdate carries Base64 text, decoded with the platform default charset. ms.channel.connect
     * may carry a token, which replaces mOldToken and is passed to the persistence listener so the
     * next connect can reuse it. Frames that are not JSON or lack an event field are logged and
     * dropped.
     */
    @Override
    public void onMessage(String message) {
        if (message != null && !message.isEmpty()) {
            try {
                JSONObject data = new JSONObject(message);
                String event = data.getString("event");
                if ("ms.remote.imeStart".equalsIgnoreCase(event)) {
                    reportKeyboardShow("");
                } else if ("ms.remote.imeEnd".equalsIgnoreCase(event)) {
                    reportKeyboardHide();
                } else if ("ms.remote.imeUpdate".equalsIgnoreCase(event)) {
                    String encodedStr = data.getString("data");
                    byte[] decoded = Base64.decode(encodedStr, Base64.DEFAULT);
                    reportKeyboardUpdate(new String(decoded));
                } else if ("ms.channel.connect".equalsIgnoreCase(event)) {
                    String token = data.getJSONObject("data").optString("token", "");
                    Log.d(LOGTAG, "token : " + token);
                    // A missing or empty token keeps the earlier one, because optString defaults
                    // to the empty string.
                    if (token == null || token.isEmpty()) {
                        return;
                    }
                    mOldToken = token;
                    if (mSamsungPersistentDataListener != null) {
                        mSamsungPersistentDataListener.onNewToken(mOldToken);
                    }
                }
            } catch (JSONException e) {
                Log.e(LOGTAG, "message parsing error", e);
            }
        }
    }

    public Gson getGsonInstance() {
        return sGsonInstance;
    }

    /**
     * Discovery matches this service ID against the given device type string.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:samsung.com:device:RemoteControlReceiver:1");
    }

    /**
     * Advertises key and mouse control only; getPriorityLevel reports text input, but it is not
     * added to this list.
     */
    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<String>();
        Collections.addAll(capabilities, KeyControl.Capabilities);
        Collections.addAll(capabilities, MouseControl.Capabilities);
        setCapabilities(capabilities);
    }

    @Override
    public String getServiceName() {
        return getServiceDescription().getServiceID();
    }

    /**
     * Step 0 of the TV's pairing endpoint, keyed by the device UUID. Returns 200 only for a 200
     * answer whose body parses as a JSON object; the parsed value itself is not used, and every
     * other case gives -1.
     */
    private int tvStep0() throws IOException {
        ServiceDescription serviceDescription = Samsung2013TVRemoteService.this.getServiceDescription();
        String url = String.format(
                "http://%s:8080/ws/pairing?step=0&app_id=12345&device_id=%s&type=1",
                serviceDescription.getIpAddress(),
                serviceDescription.getUUID());
        final HttpConnection conn = HttpConnection.newInstance(URI.create(url));
        conn.setHeader("Connection", "Keep-Alive");
        conn.execute();
        int code = conn.getResponseCode();
        if (sDebug) {
            Log.e(LOGTAG, "[step0] code : " + code);
            Log.e(LOGTAG, "[step0] getResponseString : " + conn.getResponseString());
        }
        if (code == 200) {
            final JSONObject resp;
            try {
                resp = new JSONObject(conn.getResponseString());
            } catch (JSONException e) {
                return -1;
            }
            return 200;
        }
        return -1;
    }

    /**
     * Step 1: sends the pairing server's hello to the TV and returns GeneratorClientHello from the
     * answer. The answer's auth_data is itself a JSON string, so it is parsed twice. A status
     * other than 200 or a missing field gives null.
     */
    private String tvStep1(final String helloString) throws IOException {
        ServiceDescription serviceDescription = Samsung2013TVRemoteService.this.getServiceDescription();
        String url = String.format(
                "http://%s:8080/ws/pairing?step=1&app_id=12345&device_id=%s&type=1",
                serviceDescription.getIpAddress(),
                serviceDescription.getUUID());
        final HttpConnection conn = HttpConnection.newInstance(URI.create(url));
        conn.setHeader("Connection", "Keep-Alive");
        conn.setHeader("Content-Type", "application/json");
        conn.setPayload(String.format("{\"auth_Data\":{\"auth_type\":\"SPC\",\"GeneratorServerHello\":\"%s\"}}", helloString));
        conn.execute();
        int code = conn.getResponseCode();
        if (sDebug) {
            Log.e(LOGTAG, "[step111] code : " + code);
            Log.e(LOGTAG, "[step111] getResponseString : " + conn.getResponseString());
        }
        if (code == 200) {
            final JSONObject resp;
            final String helloData;
            try {
                resp = new JSONObject(conn.getResponseString());
                helloData = resp.getString("auth_data");
                if (sDebug) {
                    Log.e(LOGTAG, "[step111] authData : " + helloData);
                }
                JSONObject authData = new JSONObject(helloData);
                String clientHello = authData.getString("GeneratorClientHello");
                return clientHello;
            } catch (JSONException e) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Step 2: sends the server's ack to the TV and returns the TV's ClientAckMsg with its
     * session_id, or null on a status other than 200 or a missing field.
     */
    private Pair<String/* ClientAckMsg */, String/* session_id */> tvStep2(final String ackString) throws IOException {
        ServiceDescription serviceDescription = Samsung2013TVRemoteService.this.getServiceDescription();
        String url = String.format(
                "http://%s:8080/ws/pairing?step=2&app_id=12345&device_id=%s&type=1",
                serviceDescription.getIpAddress(),
                serviceDescription.getUUID());
        final HttpConnection conn = HttpConnection.newInstance(URI.create(url));
        conn.setHeader("Connection", "Keep-Alive");
        conn.setHeader("Content-Type", "application/json");
        conn.setPayload(String.format("{\"auth_Data\":{\"auth_type\":\"SPC\",\"request_id\":\"0\",\"ServerAckMsg\":\"%s\"}}", ackString));
        conn.execute();
        int code = conn.getResponseCode();
        if (sDebug) {
            Log.e(LOGTAG, "[step222] code : " + code);
            Log.e(LOGTAG, "[step222] getResponseString : " + conn.getResponseString());
        }
        if (code == 200) {
            final JSONObject resp;
            final String helloData;
            try {
                resp = new JSONObject(conn.getResponseString());
                helloData = resp.getString("auth_data");
                if (sDebug) {
                    Log.e(LOGTAG, "[step222] authData : " + helloData);
                }
                JSONObject authData = new JSONObject(helloData);
                String ClientAckMsg = authData.getString("ClientAckMsg");
                String session_id = authData.getString("session_id");
                return new Pair<String, String>(ClientAckMsg, session_id);
            } catch (JSONException e) {
                //Ignore
            }
        }
        return null;
    }

    /**
     * Asks the TV, with HTTP DELETE, to close the PIN page. Every exception is swallowed, so it
     * can run in finally blocks and error paths without replacing the real outcome.
     */
    private void tvDeletePin() {
        ServiceDescription serviceDescription = Samsung2013TVRemoteService.this.getServiceDescription();
        String url = String.format("http://%s:8080/ws/apps/CloudPINPage/run",
                serviceDescription.getIpAddress());
        try {
            final HttpConnection conn = HttpConnection.newInstance(URI.create(url));
            conn.setMethod(HttpConnection.Method.DELETE);
            conn.setHeader("Connection", "Keep-Alive");
            conn.execute();
            if (sDebug) {
                Log.e(LOGTAG, "[tvDeletePin] : " + conn.getResponseCode());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Completes 2014/2015 pairing with the PIN the user typed, or with the stored key replayed by
     * connectTask20142015. All work runs on the instance pool. process trades messages between the
     * pairing server and the TV to obtain a key and a session id. A token from
     * Samsung20142015Util.initWebSocket then authenticates a new socket, whose listener finishes
     * the connect. The PIN page is closed on every path.
     */
    @Override
    public void sendPairingKey(final String pairingKey) {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                Pair<String, String> respKey = null;
                boolean finished = false;
                try {
                    respKey = process(pairingKey);
                    finished = true;
                } catch (Exception e) {
                    // Ignored.
                } finally {
                    // Any exception, a null result or an empty key ends here; returning from
                    // finally discards the caught exception and reports DENIED.
                    if (!finished || respKey == null || respKey.first.isEmpty()) {
                        tvDeletePin();
                        reportPairingError(TVReply.DENIED);
                        return;
                    }
                }
                String key = respKey.first, sessionId = respKey.second;
                if (sDebug) {
                    Log.e(LOGTAG, "reportConnectionSuccess : " + respKey);
                }
                try {
                    ServiceDescription serviceDescription = getServiceDescription();
                    String authtoken = Samsung20142015Util.initWebSocket(serviceDescription);
                    if (sDebug) {
                        Log.e(LOGTAG, "initWebSocket : " + authtoken);
                    }
                    // Year 14 from the model name picks the 2014 socket class, and every other
                    // year gets the 2015 class. The session id must be a decimal integer string
                    // for parseInt.
                    int year = toYear(serviceDescription.getModelName());
                    if (year == 14) {
                        mSamsungRemote = new Samsung2014RemoteWebSocket(serviceDescription.getIpAddress(), key, Integer.parseInt(sessionId), pairingKey, mSamsung2014InitStageListener);
                    } else {
                        mSamsungRemote = new Samsung2015RemoteWebSocket(serviceDescription.getIpAddress(), key, Integer.parseInt(sessionId), pairingKey, mSamsung2014InitStageListener);
                    }
                    TVReply authenticate = mSamsungRemote.authenticate(authtoken);
                    Log.e(LOGTAG, "TVReply : " + authenticate);
                    switch (authenticate) {
                        case ALLOWED:
                            // Saves the PIN with the 2015 class name whichever class was built,
                            // since connectTask20142015 checks for exactly that name to skip the
                            // PIN screen next time. ALLOWED alone does not report a connection;
                            // that waits for the DUID reply in mSamsung2014InitStageListener.
                            setServiceConfig(new Samsung2014TVServiceConfig(getServiceConfig().getServiceUUID(), pairingKey, Samsung2015RemoteWebSocket.class.getSimpleName()));
                            break;
                        case DENIED:
                        case TIMEOUT:
                        default:
                            mExecutorService.submit(new Runnable() {
                                @Override
                                public void run() {
                                    mSamsungRemote = null;
                                    reportPairingError(TVReply.DENIED);
                                }
                            });
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    reportPairingError(TVReply.DENIED);
                } finally {
                    // Closes the PIN page after the socket attempt, whether it was allowed, denied
                    // or failed.
                    tvDeletePin();
                }
            }

            // Runs six steps in order, each using the result before it. Server init gives id;
            // server step 0 turns id and PIN into hello; the TV's step 1 turns hello into its own
            // hello; server step 1 gives ack; the TV's step 2 gives ClientAckMsg and a session id;
            // server step 2 turns ClientAckMsg into key. Any null or empty value stops the chain
            // with null; otherwise the result pairs key with session id.
            private Pair<String, String> process(final String pairingKey) {
                Pair<String, String> respKey = null;
                final String id = azureStepInit();
                if (id == null || id.isEmpty()) {
                    return respKey;
                }
                final String hello = azureStep0(id, pairingKey);
                if (hello == null || hello.isEmpty()) {
                    return respKey;
                }
                if (sDebug) {
                    Log.d(LOGTAG, "hello : " + hello);
                }
                String tvHello = null;
                try {
                    tvHello = tvStep1(hello);
                } catch (IOException e1) {
                    // ignored
                }
                if (tvHello == null || tvHello.isEmpty()) {
                    return respKey;
                }
                final String ack = azureStep1(id, tvHello);
                if (ack == null || ack.isEmpty()) {
                    return respKey;
                }

                Pair<String/* ClientAckMsg */, String/* session_id */> tvAck = null;
                try {
                    tvAck = tvStep2(ack);
                } catch (IOException e) {
                }
                if (tvAck == null || tvAck.first.isEmpty() || tvAck.second.isEmpty()) {
                    return respKey;
                }

                final String key = azureStep2(id, tvAck.first);
                if (key == null || key.isEmpty()) {
                    return respKey;
                }

                respKey = new Pair<String, String>(key, tvAck.second);
                return respKey;
            }
        });
    }

    /**
     * Opens a session on the pairing server with the form body step=0. The answer must be 200 with
     * a JSON code of 0 to yield its id; I/O and JSON errors are printed and give null.
     */
    private String azureStepInit() {
        try {
            HttpConnection conn = HttpConnection.newInstance(URI.create(PAIRING_SERVER + "/soiagpaodm"));
            conn.setHeader("Content-Type", "application/x-www-form-urlencoded");
            conn.setPayload("step=0");
            conn.execute();
            if (conn.getResponseCode() == 200) {
                // parse code
                if (sDebug) {
                    Log.d(LOGTAG, "azureStepInit resp : " + conn.getResponseString());
                }
                JSONObject root = new JSONObject(conn.getResponseString());
                int code = root.getInt("code");
                if (code == 0) {
                    return root.getString("id");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the session id and the PIN; a code of 0 yields hello, anything else null.
     */
    private String azureStep0(String id, String pin) {

        try {
            HttpConnection conn = HttpConnection.newInstance(URI.create(PAIRING_SERVER + "/s0eowhptv"));
            conn.setHeader("Content-Type", "application/x-www-form-urlencoded");
            conn.setPayload(String.format("step=0&id=%s&pin=%s", id, pin));
            conn.execute();
            if (conn.getResponseCode() == 200) {
                // parse code
                if (sDebug) {
                    Log.d(LOGTAG, "azureStepInit resp : " + conn.getResponseString());
                }
                JSONObject root = new JSONObject(conn.getResponseString());
                int code = root.getInt("code");
                if (code == 0) {
                    return root.getString("hello");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards the TV's hello; a code of 0 yields ack.
     */
    private String azureStep1(String id, String hello) {
        try {
            HttpConnection conn = HttpConnection.newInstance(URI.create(PAIRING_SERVER + "/sgoitrjs1"));
            conn.setHeader("Content-Type", "application/x-www-form-urlencoded");
            conn.setPayload(String.format("step=1&id=%s&hello=%s", id, hello));
            conn.execute();
            if (conn.getResponseCode() == 200) {
                // parse code
                if (sDebug) {
                    Log.d(LOGTAG, "azureStep1 resp : " + conn.getResponseString());
                }
                JSONObject root = new JSONObject(conn.getResponseString());
                int code = root.getInt("code");
                if (code == 0) {
                    return root.getString("ack");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards the TV's ClientAckMsg; a code of 0 yields the key later used to build the 2014/2015
     * socket.
     */
    private String azureStep2(String id, String ack) {
        try {
            HttpConnection conn = HttpConnection.newInstance(URI.create(PAIRING_SERVER + "/syu456rjs2"));
            conn.setHeader("Content-Type", "application/x-www-form-urlencoded");
            conn.setPayload(String.format("step=2&id=%s&ack=%s", id, ack));
            conn.execute();
            if (conn.getResponseCode() == 200) {
                // parse code
                if (sDebug) {
                    Log.d(LOGTAG, "azureStep2 resp : " + conn.getResponseString());
                }
                JSONObject root = new JSONObject(conn.getResponseString());
                int code = root.getInt("code");
                if (code == 0) {
                    return root.getString("key");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes the PIN page on a background thread, as Android does not allow network calls on the
     * main thread.
     */
    @Override
    public void cancelPairing() {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                tvDeletePin();
            }
        });
    }

    /**
     * Clears the saved key and class name so the next 2014/2015 connect shows a new PIN. It also
     * drops the remote and stores the reply, so isConnected turns false. The listener, if set, is
     * told on the UI thread. getServiceConfig must return non-null here.
     */
    public void reportPairingError(final TVReply authenticate) {
        setServiceConfig(new Samsung2014TVServiceConfig(getServiceConfig().getServiceUUID(), null, null));
        mSamsungRemote = null;
        mAuthenticate = authenticate;
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPairingFailed(Samsung2013TVRemoteService.this, null);
                }
            }
        });
    }

    /**
     * Performs the same reset as reportPairingError, but the listener hears a connection failure
     * instead.
     */
    private void reportConnectionError(final TVReply authenticate) {
        setServiceConfig(new Samsung2014TVServiceConfig(getServiceConfig().getServiceUUID(), null, null));
        mSamsungRemote = null;
        mAuthenticate = authenticate;
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectionFailure(Samsung2013TVRemoteService.this, null);
                }
            }
        });
    }

    /**
     * Waits until the connect future has finished before touching the remote, so it must not run
     * inside that future. It then checks the socket, marks the connection ALLOWED, sets a read
     * timeout of 0 and reports the connection. Any exception reports both a pairing error and a
     * connection error.
     */
    private void reportConnectionSuccess() {
        try {
            mConnectionTask.get();
            mSamsungRemote.checkConnection();
            mAuthenticate = TVReply.ALLOWED;
            mSamsungRemote.setReadTimeout(0);
            reportConnected(true);
            createContinuousResponseListener();
        } catch (Exception e) {
            reportPairingError(TVReply.DENIED);
            reportConnectionError(TVReply.DENIED);
        }
    }

    /**
     * Starts the read loop only when a remote exists and the year is not MODEL_2016,
     * MODEL_2017_PLUS or MODEL_20142015, whose keyboard events come through socket listeners
     * instead. The loop reads until the pool shuts down or the remote is gone. A read timeout or
     * short buffer just retries; any other error ends the loop and clears mRespCheckTask, so the
     * next ENTER key can start a new one.
     */
    private void createContinuousResponseListener() {
        if (mSamsungRemote == null
                || mModelYear == SamsungService.ModelYear.MODEL_2016
                || mModelYear == SamsungService.ModelYear.MODEL_2017_PLUS
                || mModelYear == SamsungService.ModelYear.MODEL_20142015) {
            return;
        }
        mRespCheckTask = mExecutorService.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                while (true) {
                    try {
                        while (!mExecutorService.isShutdown()
                                && !mExecutorService.isTerminated()) {
                            if (mSamsungRemote == null) {
                                Log.d(LOGTAG, "resp : " + "break;");
                                break;
                            }
                            ISamsungRemote.Resp resp = mSamsungRemote.waitRead();
                            if (resp != null) {
                                checkBytes(resp);
                            }
                        }
                    } catch (SocketTimeoutException se) {
                        Log.e(LOGTAG, "resp SocketTimeoutException error." + se.getMessage());
                        continue;
                    } catch (BufferUnderflowException bue) {
                        Log.e(LOGTAG, "resp BufferUnderflowException error." + bue.getMessage());
                        continue;
                    } catch (Exception e) {
                        Log.e(LOGTAG, "resp listener error.", e);
                        mRespCheckTask = null;
                    }
                    // Reached when the inner loop ends normally or after a general error; only the
                    // two retry cases loop again.
                    break;
                }
                return null;
            }
        });
    }

    /**
     * Reads keyboard state from a 200 reply. A reply of exactly the bytes 17, 16 is followed by a
     * second read, which must have code 3 and holds Base64 text; that text is shown on the
     * keyboard. A one-byte reply of 2 hides the keyboard. Other replies are ignored.
     */
    private void checkBytes(ISamsungRemote.Resp resp) throws IOException {
        if (resp.code == 200) {
            if (resp.len == 2) {
                // 0x 11 10
                if (resp.bytes != null && resp.bytes.length == 2
                        && resp.bytes[0] == 17 && resp.bytes[1] == 16) {
                    ISamsungRemote.Resp keyResp = mSamsungRemote.waitRead();
                    Log.d(LOGTAG, "keyResp : " + keyResp);
                    if (keyResp != null && keyResp.code == 3) {
                        String keyboardText = new String(Base64.decode(keyResp.bytes, Base64.DEFAULT));
                        byte[] bytes = keyboardText.getBytes();
                        boolean allZero = true;
                        for (int i = 0; i < bytes.length; i++) {
                            if (bytes[i] != 0) {
                                allZero = false;
                                break;
                            }
                        }
                        // Text made only of zero bytes is reported as empty text.
                        if (allZero) {
                            keyboardText = "";
                        }
                        reportKeyboardShow(keyboardText);
                    }
                }
            } else if (resp.len == 1) {
                if (resp.bytes != null && resp.bytes.length == 1 && resp.bytes[0] == 2) {
                    // keyboard closed
                    reportKeyboardHide();
                }
            }
        }
    }

    /**
     * Picks the connect task from the model year and submits it. The lock stops two callers from
     * starting parallel tasks. A call made while a task is still running starts nothing, though
     * mModelYear is updated first. A pool shut down by disconnect is replaced so the service can
     * reconnect.
     */
    @Override
    public void connect() {
        synchronized (this) {
            ServiceDescription serviceDescription = getServiceDescription();
            String modelName = serviceDescription.getModelName();
            mModelYear = parseModelYear(modelName);
            if (mConnectionTask == null || mConnectionTask.isDone()) {
                if (mExecutorService.isShutdown()
                        || mExecutorService.isTerminated()) {
                    mExecutorService = Executors.newFixedThreadPool(4,
                            sThreadFactory);
                }
                switch (mModelYear) {
                    case MODEL_OLD:
                    case MODEL_2010TO2013:
                        mConnectionTask = submitConnect(connectTask2013);
                        break;
                    case MODEL_20142015:
                        mConnectionTask = submitConnect(connectTask20142015);
                        break;
                    case MODEL_2016:
                        Log.d(LOGTAG, "Model 2016");
                        mConnectionTask = submitConnect(connectTask2016);
                        break;
                    case MODEL_2017_PLUS:
                        Log.d(LOGTAG, "Model 2017+");
                        mConnectionTask = submitConnect(connectTask2017);
                        break;
                }
            }
        }
    }

    /** A connect task that throws (the TV refusing the connection) reports the failure. */
    private Future<ISamsungRemote> submitConnect(final Callable<ISamsungRemote> task) {
        // A throw reports DENIED to the listener and is then rethrown, so the returned future also
        // holds the exception.
        return mExecutorService.submit(new Callable<ISamsungRemote>() {
            @Override
            public ISamsungRemote call() throws Exception {
                try {
                    return task.call();
                } catch (Exception e) {
                    reportConnectionError(TVReply.DENIED);
                    throw e;
                }
            }
        });
    }

    /**
     * Cancels the connect and read tasks with interrupts, closes and drops the remote, and stops
     * the pool; shutdownNow also interrupts tasks still running. mAuthenticate is left as it was,
     * but isConnected is false once the remote is null. The persistence listener is dropped, so
     * new tokens are not passed on until setPersistDataListener is called again.
     */
    @Override
    public void disconnect() {
        synchronized (this) {
            if (mConnectionTask != null && !mConnectionTask.isDone()) {
                mConnectionTask.cancel(true);
            }
            if (mRespCheckTask != null && !mRespCheckTask.isDone()) {
                mRespCheckTask.cancel(true);
            }
            if (mSamsungRemote != null) {
                mSamsungRemote.close();
                mSamsungRemote = null;
            }
            if (mExecutorService != null) {
                mExecutorService.shutdown();
                mExecutorService.shutdownNow();
            }
            mSamsungPersistentDataListener = null;
        }
    }

    @Override
    public boolean isConnected() {
        return mSamsungRemote != null && mAuthenticate != null
                && mAuthenticate == TVReply.ALLOWED;
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * Sends one key on the serial executor, timed from mLastSentTimestamp. A key less than 100 ms
     * after the last one is dropped. A gap of 100 to 230 ms waits for the rest of DELAY; for
     * example, a 120 ms gap waits 110 ms more. A longer gap sends at once. ENTER also restarts the
     * read loop if it has ended.
     */
    private void sendKeyCodeAsync(final Keycode code) {
        sDefaultExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mSamsungRemote != null) {
                    try {
                        long elapsed = System.currentTimeMillis() - mLastSentTimestamp;
                        if (elapsed >= 100) {
                            if (elapsed <= DELAY) {
                                Thread.sleep(DELAY - elapsed);
                            }
                            mSamsungRemote.keycodeAsync(code);
                            boolean createThread = code == Keycode.KEY_ENTER && (mRespCheckTask == null || mRespCheckTask.isDone());
                            if (createThread) {
                                Log.d("km2", "create new resp listener...");
                                createContinuousResponseListener();
                            }
                            mLastSentTimestamp = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same timing as the other overload, but calls onSuccess after the key is sent and onError on
     * failure. A key dropped by the 100 ms rule, or skipped because there is no remote, calls
     * neither method.
     */
    private void sendKeyCodeAsync(final Keycode code,
                                  final ResponseListener<Object> listener) {
        sDefaultExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mSamsungRemote != null) {
                    try {
                        long elapsed = System.currentTimeMillis() - mLastSentTimestamp;
                        if (elapsed >= 100) {
                            if (elapsed <= DELAY) {
                                Thread.sleep(DELAY - elapsed);
                            }
                            mSamsungRemote.keycodeAsync(code);
                            boolean createThread = code == Keycode.KEY_ENTER && (mRespCheckTask == null || mRespCheckTask.isDone());
                            if (createThread) {
                                createContinuousResponseListener();
                            }
                            mLastSentTimestamp = System.currentTimeMillis();
                            if (listener != null) {
                                listener.onSuccess(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onError(new ServiceCommandError(e.getMessage()));
                        }
                    }
                }
            }
        });
    }

    private boolean waitForKeyboardResp() {
        return false;
    }

    /**
     * Tells the keyboard listener, if one is set, on the UI thread; hiding does not require the
     * text input status listener.
     */
    private void reportKeyboardHide() {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (mISamsungKeyboardlListener != null) {
                    mISamsungKeyboardlListener.onHideKeyboard();
                }
            }
        });
    }

    /**
     * Passes typed text to the keyboard listener only for MODEL_2016 and MODEL_2017_PLUS, and only
     * while both listeners are set.
     */
    public void reportKeyboardUpdate(final String str) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (mISamsungKeyboardlListener != null && mVirtualTextInputStatusListener != null) {
                    switch (mModelYear) {
                        case MODEL_2016:
                        case MODEL_2017_PLUS:
                            mISamsungKeyboardlListener.onUpdateKeyboardString(str);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread and needs both listeners. MODEL_OLD and MODEL_2010TO2013 first send a
     * focused, URL-type TextInputStatusInfo to the status listener. MODEL_2016, MODEL_2017_PLUS
     * and MODEL_20142015 skip that step, and any other year returns without showing. The keyboard
     * listener then receives the text.
     */
    public void reportKeyboardShow(final String str) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (mISamsungKeyboardlListener != null && mVirtualTextInputStatusListener != null) {
                    switch (mModelYear) {
                        case MODEL_OLD:
                        case MODEL_2010TO2013:
                            TextInputStatusInfo keyboardStatus = new TextInputStatusInfo();
                            keyboardStatus.setFocused(true);
                            keyboardStatus.setCorrectionEnabled(false);
                            keyboardStatus.setFocusChanged(true);
                            keyboardStatus.setPredictionEnabled(false);
                            keyboardStatus.setTextInputType(TextInputStatusInfo.TextInputType.URL);
                            if (mVirtualTextInputStatusListener != null) {
                                mVirtualTextInputStatusListener.onSuccess(keyboardStatus);
                            }
                            break;
                        case MODEL_2016:
                        case MODEL_2017_PLUS:
                        case MODEL_20142015:
                            break;
                        default:
                            return;
                    }
                    mISamsungKeyboardlListener.onShowKeyboard(str);
                }
            }
        });
    }

    /**
     * Returns HIGH for key, text and mouse control, and NOT_SUPPORTED for anything else.
     */
    @Override
    public CapabilityPriorityLevel getPriorityLevel(
            Class<? extends CapabilityMethods> clazz) {
        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        } else if (clazz.equals(TextInputControl.class)) {
            return getTextInputControlCapabilityLevel();
        } else if (clazz.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        }
        return CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    @Override
    public KeyControl getKeyControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getKeyControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCodeAsync(Keycode.KEY_UP, listener);
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCodeAsync(Keycode.KEY_DOWN, listener);
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCodeAsync(Keycode.KEY_LEFT, listener);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCodeAsync(Keycode.KEY_RIGHT, listener);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCodeAsync(Keycode.KEY_ENTER, listener);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCodeAsync(Keycode.KEY_RETURN, listener);
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCodeAsync(Keycode.KEY_HOME, listener);
    }

    /**
     * Uses the same timing rules and listener reporting as the named key methods above.
     */
    @Override
    public void sendKeyCode(Keycode keyCode, ResponseListener<Object> listener) {
        sendKeyCodeAsync(keyCode, listener);
    }

    @Override
    public MouseControl getMouseControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMouseControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    /**
     * Only a 2015 socket has a mouse mode; with other remotes the call does nothing.
     */
    @Override
    public void connectMouse() {
        if (mSamsungRemote instanceof Samsung2015RemoteWebSocket) {
            Samsung2015RemoteWebSocket remote = (Samsung2015RemoteWebSocket) mSamsungRemote;
            remote.connectMouse();
        }
    }

    @Override
    public void disconnectMouse() {
        if (mSamsungRemote instanceof Samsung2015RemoteWebSocket) {
            Samsung2015RemoteWebSocket remote = (Samsung2015RemoteWebSocket) mSamsungRemote;
            remote.disconnectMouse();
        }
    }

    /**
     * The click is sent on a background thread; nothing happens without a remote.
     */
    @Override
    public void click() {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (mSamsungRemote == null) {
                    return;
                }
                mSamsungRemote.mouseClick();
            }
        });
    }

    /**
     * Relative pointer move. The true flag here, and false in up(dx, dy), are passed straight to
     * the remote's mouse method.
     */
    @Override
    public void move(final int dx, final int dy) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (mSamsungRemote == null) {
                    return;
                }
                try {
                    mSamsungRemote.mouse(true, dx, dy);
                } catch (IOException e) {

                }
            }
        });
    }

    @Override
    public void up(final int dx, final int dy) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (mSamsungRemote == null) {
                    return;
                }
                try {
                    mSamsungRemote.mouse(false, dx, dy);
                } catch (IOException e) {

                }
            }
        });
    }

    /**
     * Unlike move(int, int), this runs on the calling thread, and the casts truncate toward zero;
     * for example, (3.7, -2.9) becomes (3, -2). I/O failures are dropped.
     */
    @Override
    public void move(PointF distance) {
        if (mSamsungRemote == null) {
            return;
        }
        try {
            mSamsungRemote.mouse(true, (int) distance.x, (int) distance.y);
        } catch (IOException e) {
        }
    }

    @Override
    public void scroll(double dx, double dy) {
    }

    @Override
    public void scroll(PointF distance) {
        // ignored.
    }

    /**
     * Older models get EXIT. MODEL_20142015 hides the local keyboard and then falls through to
     * send RETURN as well, as 2016 and 2017+ do. mModelYear is set by connect, so this needs an
     * earlier connect.
     */
    public void onBackPressed() {
        switch (mModelYear) {
            case MODEL_OLD:
            case MODEL_2010TO2013:
                sendKeyCode(Keycode.KEY_EXIT, null);
                break;
            case MODEL_20142015:
                reportKeyboardHide();
            case MODEL_2016:
            case MODEL_2017_PLUS:
                sendKeyCode(Keycode.KEY_RETURN, null);
                break;
        }
    }

    /**
     * A null listener is ignored and the current one is kept. The stored token is read at once, so
     * this must be called before connect for the 2016 and 2017+ tasks to pass the token to the
     * socket.
     */
    @Override
    public void setPersistDataListener(
            ISamsungPersistentData samsungPersistentDataListener) {
        if (samsungPersistentDataListener != null) {
            this.mSamsungPersistentDataListener = samsungPersistentDataListener;
            mOldToken = samsungPersistentDataListener.getToken();
        }
    }

    /**
     * Keeps submitted tasks in a FIFO deque and hands exactly one at a time to
     * THREAD_POOL_EXECUTOR. Each task is wrapped so that finishing it, even by throwing, schedules
     * the next one. execute and scheduleNext share the instance lock, so offer and poll never
     * interleave.
     */
    private static class SerialExecutor implements Executor {

        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;

        @Override
        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts the chain only when nothing is running; otherwise the running task's finally
            // picks this one up.
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // When the deque is empty, mActive becomes null, which lets the next execute start the
            // chain again.
            if ((mActive = mTasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }

    /**
     * Sends one HTTP GET with a Keep-Alive header to the service's access point. The answer is not
     * read, and a missing or empty URL sends nothing.
     */
    private class SamsungKeepAlive implements Callable<Object> {

        private String url;

        SamsungKeepAlive(String url) {
            this.url = url;
        }

        SamsungKeepAlive(ServiceDescription serviceDescription) {
            if (serviceDescription != null) {
                this.url = serviceDescription.getAcceessPoint();
            }
        }

        @Override
        public Object call() throws Exception {
            if (this.url != null && !this.url.isEmpty()) {
                final HttpConnection conn = HttpConnection
                        .newInstance(new URI(this.url));
                conn.setMethod(HttpConnection.Method.GET);
                conn.setHeader("Connection", "Keep-Alive");
                conn.execute();
            }
            return null;
        }

    }

    static {
        // Core threads time out too, so the pool drops to zero threads after 30 idle seconds;
        // sThreadFactory names the threads SS#n.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
        sGsonInstance = new GsonBuilder().create();
    }
}
