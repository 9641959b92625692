// Stand-in for Connect SDK's SSDP discovery: sends an M-SEARCH for each search target (ST) every few
// seconds, reads the answers on a background thread, fetches each LOCATION's device description once
// and hands one ServiceDescription per matching filter to DiscoveryManager.
// Where the search goes is set by searchAddress, searchPort and multicastInterface.
package com.connectsdk.discovery.provider;

import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SSDPDiscoveryProvider implements DiscoveryProvider {
    public static String searchAddress = "239.255.255.250";
    public static int searchPort = 1900;
    /** The interface multicast searches leave by; loopback keeps them on this machine. */
    public static String multicastInterface = "127.0.0.1";
    static final long SEARCH_INTERVAL = 5000;
    static final String TAG = "SSDP";

    final DiscoveryManager manager;
    final List<DiscoveryFilter> filters = new ArrayList<>();
    final Set<String> targets = new LinkedHashSet<>();
    final Map<String, List<ServiceDescription>> found = new ConcurrentHashMap<>();
    volatile Thread thread;

    public SSDPDiscoveryProvider(DiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public void addDeviceFilter(DiscoveryFilter filter) {
        filters.add(filter);
        targets.add(filter.getServiceFilter());
    }

    @Override
    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::run, "SSDP");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        // Only clears the thread, so the loop exits within the 500 ms receive timeout and the
        // socket closes as run returns, whereas Connect SDK's stop closes its socket at once.
        thread = null;
    }

    void run() {
        try (MulticastSocket socket = new MulticastSocket(0)) {
            if (multicastInterface != null) socket.setInterface(InetAddress.getByName(multicastInterface));
            socket.setSoTimeout(500);
            byte[] buf = new byte[8192];
            long next = 0;
            while (thread == Thread.currentThread()) {
                long now = System.currentTimeMillis();
                if (now >= next) {
                    InetAddress address = InetAddress.getByName(searchAddress);
                    for (String st : targets) {
                        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + searchAddress + ":" + searchPort
                                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(search, search.length, address, searchPort));
                    }
                    manager.removeDevicesNotSeenSince(now - 3 * SEARCH_INTERVAL);
                    next = now + SEARCH_INTERVAL;
                }
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                onResponse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Log.e(TAG, "search failed", e);
            if (thread == Thread.currentThread()) manager.onDiscoveryFailed(new ServiceCommandError(0, e.getMessage(), null));
        }
    }

    void onResponse(String message) {
        String[] lines = message.split("\r?\n");
        if (!lines[0].toUpperCase(Locale.US).startsWith("HTTP/1.1 200")) return;
        Map<String, String> headers = new HashMap<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toUpperCase(Locale.US), line.substring(colon + 1).trim());
        }
        final String st = headers.get("ST"), location = headers.get("LOCATION");
        if (st == null || location == null || !targets.contains(st)) return;
        final String key = st + " " + location;
        List<ServiceDescription> descriptions = found.putIfAbsent(key, new ArrayList<ServiceDescription>());
        if (descriptions == null) Util.runInBackground(() -> fetch(key, st, location));
        else for (ServiceDescription description : descriptions) manager.onServiceFound(description);
    }

    void fetch(String key, String st, String location) {
        try {
            HttpConnection conn = HttpConnection.newInstance(URI.create(location));
            conn.execute();
            if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
            List<ServiceDescription> descriptions = new ArrayList<>();
            for (DiscoveryFilter filter : filters) {
                if (filter.getServiceFilter().equals(st)) descriptions.add(new ServiceDescription(filter.getServiceId(), st, location, conn.getResponseString()));
            }
            found.put(key, descriptions);
            for (ServiceDescription description : descriptions) manager.onServiceFound(description);
        } catch (Exception e) {
            Log.w(TAG, "no description at " + location, e);
            found.remove(key);
        }
    }
}
