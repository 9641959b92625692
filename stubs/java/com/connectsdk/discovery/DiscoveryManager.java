// Stand-in for Connect SDK's DiscoveryManager: runs the providers and groups what they find into one
// ConnectableDevice per TV (by IP), with one service per service ID made through its
// (ServiceDescription, ServiceConfig) constructor. Listeners are called on the main thread.
package com.connectsdk.discovery;

import android.content.Context;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    public enum PairingLevel { OFF, ON }

    static final String TAG = "DiscoveryManager";
    static DiscoveryManager sInstance;

    final Map<Class<?>, DiscoveryProvider> providers = new LinkedHashMap<>();
    final Map<String, Class<? extends DeviceService>> serviceClasses = new HashMap<>();
    final Map<String, ConnectableDevice> devices = new HashMap<>();
    final Map<String, Long> lastSeen = new HashMap<>();
    final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    PairingLevel pairingLevel = PairingLevel.OFF;
    volatile boolean running;

    public static synchronized void init(Context context) {
        destroy();
        sInstance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        // Before init this throws IllegalStateException; Connect SDK throws an Error here.
        if (sInstance == null) throw new IllegalStateException("DiscoveryManager.init was not called");
        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) sInstance.stop();
        sInstance = null;
    }

    /**
     * A listener added late hears nothing of TVs already found; Connect SDK first reports each
     * known device to it through onDeviceAdded.
     */
    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    /** Reads the service class's static discoveryFilter() and gives the filter to the provider. */
    public synchronized void registerDeviceService(Class<? extends DeviceService> serviceClass, Class<? extends DiscoveryProvider> providerClass) {
        try {
            DiscoveryFilter filter = (DiscoveryFilter) serviceClass.getMethod("discoveryFilter").invoke(null);
            DiscoveryProvider provider = providers.get(providerClass);
            if (provider == null) {
                provider = providerClass.getConstructor(DiscoveryManager.class).newInstance(this);
                providers.put(providerClass, provider);
            }
            serviceClasses.put(filter.getServiceId() + " " + filter.getServiceFilter(), serviceClass);
            provider.addDeviceFilter(filter);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot register " + serviceClass, e);
        }
    }

    public synchronized void start() {
        running = true;
        for (DiscoveryProvider provider : providers.values()) provider.start();
    }

    public synchronized void stop() {
        running = false;
        for (DiscoveryProvider provider : providers.values()) provider.stop();
    }

    /** Called by providers for every answer; a service ID the TV does not have yet is added to it. */
    public void onServiceFound(final ServiceDescription description) {
        Util.runOnUI(() -> {
            String ip = description.getIpAddress();
            if (!running) return;
            lastSeen.put(ip, System.currentTimeMillis());
            ConnectableDevice device = devices.get(ip);
            if (device != null && device.getServiceByName(description.getServiceID()) != null) return;
            Class<? extends DeviceService> serviceClass = serviceClasses.get(description.getServiceID() + " " + description.getServiceFilter());
            DeviceService service;
            try {
                service = serviceClass.getConstructor(ServiceDescription.class, ServiceConfig.class)
                        .newInstance(description, new ServiceConfig(description.getUUID()));
            } catch (Exception e) {
                Log.e(TAG, "cannot make " + serviceClass, e);
                return;
            }
            boolean added = device == null;
            if (added) devices.put(ip, device = new ConnectableDevice(ip));
            device.addService(service);
            for (DiscoveryManagerListener l : listeners) {
                if (added) l.onDeviceAdded(this, device);
                else l.onDeviceUpdated(this, device);
            }
        });
    }

    /** Called by providers: TVs that have not answered since the given time are removed. */
    public void removeDevicesNotSeenSince(final long time) {
        Util.runOnUI(() -> {
            for (Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Long> entry = it.next();
                if (!running || entry.getValue() >= time) continue;
                it.remove();
                ConnectableDevice device = devices.remove(entry.getKey());
                if (device != null) for (DiscoveryManagerListener l : listeners) l.onDeviceRemoved(this, device);
            }
        });
    }

    public void onDiscoveryFailed(final ServiceCommandError error) {
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener l : listeners) l.onDiscoveryFailed(this, error);
        });
    }
}
