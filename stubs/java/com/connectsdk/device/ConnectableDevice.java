// Stand-in for Connect SDK's ConnectableDevice: one TV and its services, one per service ID.
// It is ready when every service reports connected. Used on the main thread.
package com.connectsdk.device;

import com.connectsdk.core.Util;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.samsung.ISamsungPersistentData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    final String ipAddress;
    final Map<String, DeviceService> services = new LinkedHashMap<>();
    final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    boolean ready;

    final DeviceService.DeviceServiceListener serviceListener = new DeviceService.DeviceServiceListener() {
        @Override
        public void onConnectionSuccess(DeviceService service) {
            checkReady();
        }

        @Override
        public void onConnectionFailure(DeviceService service, ServiceCommandError error) {
            ServiceCommandError e = error != null ? error : new ServiceCommandError(0, service.getServiceName() + " connection failed", null);
            for (ConnectableDeviceListener l : listeners) l.onConnectionFailed(ConnectableDevice.this, e);
        }

        @Override
        public void onPairingRequired(DeviceService service, DeviceService.PairingType pairingType, Object pairingData) {
            for (ConnectableDeviceListener l : listeners) l.onPairingRequired(ConnectableDevice.this, service, pairingType);
        }

        @Override
        public void onPairingFailed(DeviceService service, ServiceCommandError error) {
            onConnectionFailure(service, error != null ? error : new ServiceCommandError(0, service.getServiceName() + " pairing failed", null));
        }
    };

    public ConnectableDevice(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /** The TV is known by its IP address, so its ID stays the same from one discovery to the next. */
    public String getId() { return ipAddress; }
    public String getIpAddress() { return ipAddress; }
    public String getFriendlyName() { return describe(false); }
    public String getModelName() { return describe(true); }

    String describe(boolean model) {
        for (DeviceService service : services.values()) {
            ServiceDescription d = service.getServiceDescription();
            String value = model ? d.getModelName() : d.getFriendlyName();
            if (value != null && !value.isEmpty()) return value;
        }
        return null;
    }

    public void addService(DeviceService service) {
        services.put(service.getServiceName(), service);
        for (ConnectableDeviceListener l : listeners) l.onCapabilityUpdated(this, service.getCapabilities(), Collections.<String>emptyList());
    }

    public DeviceService getServiceByName(String name) { return services.get(name); }
    public List<DeviceService> getServices() { return new ArrayList<>(services.values()); }
    public String getConnectedServiceNames() { return String.join(", ", services.keySet()); }

    public List<String> getCapabilities() {
        List<String> all = new ArrayList<>();
        for (DeviceService service : services.values()) all.addAll(service.getCapabilities());
        return all;
    }

    public boolean hasCapability(String capability) {
        return getCapabilities().contains(capability);
    }

    /**
     * Returns the first service, in the order added, that supports the class; Connect SDK instead
     * picks the supporting service with the highest priority level.
     */
    public <T extends CapabilityMethods> T getCapability(Class<T> clazz) {
        for (DeviceService service : services.values()) {
            if (clazz.isInstance(service) && clazz.cast(service).getPriorityLevel(clazz) != CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED) return clazz.cast(service);
        }
        return null;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) { listeners.remove(listener); }

    public boolean isConnected() {
        for (DeviceService service : services.values()) if (!service.isConnected()) return false;
        return !services.isEmpty();
    }

    public void connect() {
        for (DeviceService service : getServices()) {
            service.setListener(serviceListener);
            if (!service.isConnected()) service.connect();
        }
        Util.runOnUI(this::checkReady);
    }

    void checkReady() {
        if (ready || !isConnected()) return;
        ready = true;
        for (ConnectableDeviceListener l : listeners) l.onDeviceReady(this);
    }

    public void disconnect() {
        for (DeviceService service : getServices()) service.disconnect();
        if (!ready) return;
        ready = false;
        for (ConnectableDeviceListener l : listeners) l.onDeviceDisconnected(this);
    }

    public void setPairingType(DeviceService.PairingType pairingType) {
        for (DeviceService service : services.values()) service.setPairingType(pairingType);
    }

    public void sendPairingKey(String pairingKey) {
        for (DeviceService service : services.values()) service.sendPairingKey(pairingKey);
    }

    public void cancelPairing() {
        for (DeviceService service : services.values()) service.cancelPairing();
    }

    public void setPersistDataListener(ISamsungPersistentData persistentData) {
        for (DeviceService service : services.values()) service.setPersistDataListener(persistentData);
    }
}
