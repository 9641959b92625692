// Stand-in for Connect SDK's DeviceService: base of a TV service; reports connection and pairing to its listener.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.samsung.ISamsungPersistentData;

import java.util.ArrayList;
import java.util.List;

public class DeviceService {
    public enum PairingType { FIRST_SCREEN, PIN_CODE, MIXED }

    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onConnectionFailure(DeviceService service, ServiceCommandError error);

        void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);

        void onPairingFailed(DeviceService service, ServiceCommandError error);
    }

    protected ServiceDescription serviceDescription;
    protected ServiceConfig serviceConfig;
    protected DeviceServiceListener listener;
    protected PairingType pairingType;
    List<String> capabilities = new ArrayList<>();

    public DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        this.serviceDescription = serviceDescription;
        this.serviceConfig = serviceConfig;
        updateCapabilities();
    }

    public DeviceService(ServiceConfig serviceConfig) {
        this(null, serviceConfig);
    }

    public ServiceDescription getServiceDescription() { return serviceDescription; }
    public ServiceConfig getServiceConfig() { return serviceConfig; }
    public void setServiceConfig(ServiceConfig serviceConfig) { this.serviceConfig = serviceConfig; }
    public String getServiceName() { return serviceDescription.getServiceID(); }
    public List<String> getCapabilities() { return capabilities; }
    protected void setCapabilities(List<String> capabilities) { this.capabilities = capabilities; }
    protected void updateCapabilities() { }
    public void setListener(DeviceServiceListener listener) { this.listener = listener; }
    public void setPairingType(PairingType pairingType) { this.pairingType = pairingType; }

    public void connect() { }
    public void disconnect() { }
    /**
     * Always false in this stub, whereas Connect SDK's base DeviceService answers true by default,
     * so here a subclass that does not override this counts as not connected.
     */
    public boolean isConnected() { return false; }
    public boolean isConnectable() { return false; }
    public void sendPairingKey(String pairingKey) { }
    public void cancelPairing() { }
    public void setPersistDataListener(ISamsungPersistentData persistentData) { }

    protected void reportConnected(boolean ready) {
        if (ready) Util.runOnUI(() -> {
            if (listener != null) listener.onConnectionSuccess(this);
        });
    }
}
