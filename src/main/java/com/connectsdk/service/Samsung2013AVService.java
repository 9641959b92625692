package com.connectsdk.service;

import android.net.Uri;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shows media on the TV through the UPnP AVTransport service of its MediaRenderer device.
 * Commands are sent one at a time in the order given; results reach the listener on the main
 * thread, the response body on success.
 */
public class Samsung2013AVService extends DeviceService {
    public static final String ID = "Samsung2013AVService";
    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    final Executor mSerialExecutor = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public Samsung2013AVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:schemas-upnp-org:device:MediaRenderer:1");
    }

    /**
     * Each command is a request of its own, so there is no session to open.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Sets the TV's transport URI to http://host:port/path. Pictures and videos alike; the MIME
     * type guessed from the name goes into the metadata.
     */
    public void displayImage(String host, int port, String path, ResponseListener<Object> listener) {
        String url = "http://" + host + ":" + port + Uri.encode(path.startsWith("/") ? path : "/" + path, "/");
        String mime = URLConnection.guessContentTypeFromName(path);
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escape(path.substring(path.lastIndexOf('/') + 1))
                + "</dc:title><upnp:class>object.item." + (mime != null && mime.startsWith("video/") ? "videoItem" : "imageItem")
                + "</upnp:class><res protocolInfo=\"http-get:*:" + (mime != null ? mime : "*") + ":*\">" + escape(url)
                + "</res></item></DIDL-Lite>";
        send("SetAVTransportURI", "<CurrentURI>" + escape(url) + "</CurrentURI><CurrentURIMetaData>" + escape(didl)
                + "</CurrentURIMetaData>", listener);
    }

    public void sendPlay(int speed, ResponseListener<Object> listener) {
        send("Play", "<Speed>" + speed + "</Speed>", listener);
    }

    public void sendStop(ResponseListener<Object> listener) {
        send("Stop", "", listener);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void send(final String action, String arguments, final ResponseListener<Object> listener) {
        final String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + AV_TRANSPORT + "\"><InstanceID>0</InstanceID>" + arguments
                + "</u:" + action + "></s:Body></s:Envelope>";
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String controlURL = getServiceDescription().getControlURL(AV_TRANSPORT);
                    if (controlURL == null) {
                        throw new IOException("no AVTransport service");
                    }
                    HttpConnection conn = HttpConnection.newInstance(
                            URI.create(getServiceDescription().getAcceessPoint()).resolve(controlURL));
                    conn.setMethod(HttpConnection.Method.POST);
                    conn.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
                    conn.setHeader("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
                    conn.setPayload(body);
                    conn.execute();
                    if (conn.getResponseCode() == 200) {
                        Util.postSuccess(listener, conn.getResponseString());
                    } else {
                        Util.postError(listener, ServiceCommandError.getError(conn.getResponseCode()));
                    }
                } catch (IOException e) {
                    Util.postError(listener, new ServiceCommandError(0, e.getMessage(), null));
                }
            }
        });
    }
}
