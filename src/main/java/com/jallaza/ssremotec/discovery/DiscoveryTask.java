/*
 * Runs Connect SDK device discovery for a fixed number of seconds on an AsyncTask. onPreExecute
 * initialises the shared DiscoveryManager on the UI thread. doInBackground then registers the
 * listeners and the Samsung services over SSDP, starts discovery and waits. The returned result
 * decides whether listeners hear of a failure. Whether the task finishes or is cancelled, the
 * manager is stopped and destroyed, so each run needs a fresh init.
 */
package com.jallaza.ssremotec.discovery;

import android.content.Context;
import android.os.AsyncTask;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.common.collect.Lists;

import java.util.List;

public class DiscoveryTask extends AsyncTask {
    private Context context;
    private int timeOutSec;
    /**
     * Listeners passed to execute, kept so that handleResult can report failures to them; set only
     * once doInBackground has run.
     */
    List<DiscoveryManagerListener> listeners;

    public DiscoveryTask(Context context, int timeOutSec) {
        this.context = context;
        this.timeOutSec = timeOutSec;
    }

    /**
     * Returns TIMEOUT when the full wait passes, CANCELLED when cancel() is seen between sleeps,
     * and ERROR when the sleep is interrupted. Found devices reach the listeners through
     * DiscoveryManager while this thread sleeps.
     */
    protected BackgroundResult runDiscovery(DiscoveryManagerListener... listener) {

        BackgroundResult result = BackgroundResult.TIMEOUT;
        DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
        try {
            listeners = Lists.newArrayList(listener);
            for (DiscoveryManagerListener l : listeners) {
                discoveryManager.addListener(l);
            }

            // A missing service or provider class aborts the remaining registrations and skips
            // start(), but the wait below still runs.
            try {
                discoveryManager.registerDeviceService(
                        (Class) Class.forName("com.connectsdk.service.Samsung2013AVService"),
                        (Class) Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider"));
                discoveryManager.registerDeviceService(
                        (Class) Class.forName("com.connectsdk.service.Samsung2013TVRemoteService"),
                        (Class) Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider"));
                discoveryManager.registerDeviceService(
                        (Class) Class.forName("com.connectsdk.service.Samsung2013TVMainService"),
                        (Class) Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider"));
                discoveryManager.registerDeviceService(
                        (Class) Class.forName("com.connectsdk.service.Samsung2018TVRemoteService"),
                        (Class) Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider"));
                discoveryManager.registerDeviceService(
                        (Class) Class.forName("com.connectsdk.service.SamsungDLNARemoteService"),
                        (Class) Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider"));

                discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
                discoveryManager.start();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            // Sleeps one second per step and checks for cancellation after each step. With
            // timeOutSec 5, a cancel takes effect within about a second. With 0 or less, the loop
            // is skipped and TIMEOUT is returned at once.
            for (int i = 0; i < timeOutSec; i++) {
                Thread.sleep(1000);
                if (isCancelled()) {
                    return BackgroundResult.CANCELLED;
                }
            }
        } catch (InterruptedException e) {
            return BackgroundResult.ERROR;
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        DiscoveryManager.init(context);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runDiscovery((DiscoveryManagerListener[]) objects);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((BackgroundResult) result);
    }

    /**
     * TIMEOUT reports error code 10000 and ERROR reports 10002 through onDiscoveryFailed;
     * CANCELLED reports nothing.
     */
    protected void handleResult(BackgroundResult result) {
        if (result == BackgroundResult.TIMEOUT || result == BackgroundResult.ERROR) {
            for (DiscoveryManagerListener listener : listeners) {
                if (!isCancelled())
                    listener.onDiscoveryFailed(DiscoveryManager.getInstance(), ServiceCommandError.getError(result.getCode()));
            }
        }
        stopDiscovery();
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so discovery is torn down on
     * that path too.
     */
    @Override
    protected void onCancelled() {
        stopDiscovery();
    }

    private void stopDiscovery() {
        DiscoveryManager.getInstance().stop();
        DiscoveryManager.destroy();
    }


    public enum BackgroundResult {
        TIMEOUT(10000), CANCELLED(10001), ERROR(10002);
        private int code;

        BackgroundResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
