package com.jallaza.ssremotec;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.jallaza.ssremotec.discovery.DiscoveryTask;
import com.jallaza.ssremotec.util.GlobalSetting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Launcher. Without a saved device id it opens DiscoveryActivity. Otherwise it searches for the
 * saved TV for up to 10 seconds and hands it to ConnectActivity as DiscoveryActivity does; a
 * RESULT_OK opens the remote control, anything else falls back to DiscoveryActivity.
 */
public class AutoConnectActivity extends AppCompatActivity {
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private DiscoveryTask discoveryTask;
    private String deviceId;
    private boolean handedOff;

    // 2: a device was added or updated, 3: discovery ended or timed out without the saved TV
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (handedOff || isFinishing()) return;
            if (msg.what == 2) {
                ConnectableDevice device = (ConnectableDevice) msg.obj;
                if (deviceId.equals(device.getId()) && DiscoveryUtil.isSamsungTv(device)) {
                    connect(device);
                }
            } else {
                openDiscovery();
            }
        }
    };

    DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            handler.obtainMessage(2, device).sendToTarget();
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            handler.obtainMessage(2, device).sendToTarget();
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            handler.sendEmptyMessage(3);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = GlobalSetting.getDeviceId(getApplicationContext());
        if (deviceId.isEmpty()) {
            openDiscovery();
            return;
        }
        setContentView(new ProgressBar(this));
        discoveryTask = new DiscoveryTask(getApplicationContext(), 600);
        discoveryTask.executeOnExecutor(executor, new DiscoveryManagerListener[]{discoveryListener});
        handler.sendEmptyMessageDelayed(3, 10000);
    }

    /**
     * Same hand-off as DiscoveryActivity: the candidate goes on the application and ConnectActivity
     * gets the IP, the ID and the names. Discovery keeps running until this activity is destroyed.
     */
    private void connect(ConnectableDevice device) {
        handedOff = true;
        ((ISmartTvProvider) getApplication()).setLastDevice(device);
        Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
        intent.putExtra(ConnectActivity.EXTRA_DEVICE_IP, device.getIpAddress());
        intent.putExtra(ConnectActivity.EXTRA_DEVICE_ID, device.getId());
        String name = device.getFriendlyName();
        intent.putExtra("device:friendly_name", name == null || name.isEmpty() ? device.getModelName() : name);
        intent.putExtra("device:service_name", device.getModelName());
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, RemoteCtrlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            openDiscovery();
        }
    }

    private void openDiscovery() {
        startActivity(new Intent(this, DiscoveryActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (discoveryTask != null)
            discoveryTask.cancel(true);
        executor.shutdownNow();
    }
}
