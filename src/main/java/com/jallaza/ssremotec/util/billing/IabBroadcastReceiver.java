/*
 * Wraps an IabBroadcastListener that is fixed at construction, so any broadcast delivered to this
 * receiver calls onIabBroadcast; the intent and context are never read.
 */
package com.jallaza.ssremotec.util.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that forwards every received broadcast to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void onIabBroadcast();
    }
    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is accepted, and broadcasts are then dropped.
        if (listener != null)
            listener.onIabBroadcast();
    }
}
