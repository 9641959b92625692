/*
 * Decides whether a discovered device counts as a Samsung TV: it does when the device has a
 * service named "Samsung TV", and a null device does not. When LogUtil.DEBUG is set, it also logs
 * the results of two service lookups.
 */
package com.jallaza.ssremotec;

import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.jallaza.ssremotec.util.LogUtil;

public class DiscoveryUtil {

    static boolean isSamsungTv(ConnectableDevice devInfo) {
        boolean samsung = false;

        if (devInfo != null) {

            if (LogUtil.DEBUG) {
                DeviceService service = devInfo.getServiceByName("Samsung TV");
                Log.d("DiscoveryUtil", "Samsung2013TVRemoteService : " + service);

                service = devInfo.getServiceByName("Samsung2013AVService");
                Log.d("DiscoveryUtil", "Samsung2013AVService : " + service);
            }

            DeviceService mainService = devInfo.getServiceByName("Samsung TV");
            DeviceService wsService = devInfo.getServiceByName("Samsung TV");
            samsung = mainService != null || wsService != null;
        }

        return samsung;
    }
}
