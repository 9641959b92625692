/*
 * An Android service that only logs its lifecycle and, when bound, hands out a binder holding it
 * through a weak reference. START_NOT_STICKY asks the system not to recreate it after it is
 * killed. Returning false from onUnbind means onRebind is not called on later binds.
 */
package com.jallaza.ssremotec.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;

public class RemotecService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("RT.service", "Remote service onStartCommand : " + this);
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d("RT.service", "Remote service onBind : " + this);
        return new LocalBinder<RemotecService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d("RT.service", "Remote service onDestroy");
    }

    /**
     * The weak reference keeps the binder from holding the service in memory on its own.
     */
    public class LocalBinder<S> extends Binder {
        private final WeakReference<S> service;

        LocalBinder(S service) {
            this.service = new WeakReference<S>(service);
        }
    }
}
