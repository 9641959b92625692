/*
 * Holds the TV device state shared across screens and hands out key, mouse and text input
 * controls; DiscoveryActivity casts the Application to it to set the last device and clear the
 * selected one.
 */
package com.jallaza.ssremotec;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.TextInputControl;

public interface ISmartTvProvider {

    void setLastDevice(ConnectableDevice deviceInfo);

    void setSelectedDevice(ConnectableDevice deviceInfo);

    ConnectableDevice getConnectedDevice();

    ConnectableDevice getLastDevice();

    MouseControl getMouseControl();

    TextInputControl getTextInputControl();

    KeyControl getKeyControl();
}
