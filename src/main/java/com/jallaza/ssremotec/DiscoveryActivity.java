/*
 * Finds TVs on the network and lists them so one can be picked for connection. onCreate resets the
 * stored device state, builds the list and posts message 1, and the handler then runs
 * startDiscovery. That runs a DiscoveryTask on the thread pool with discoveryListener, whose added
 * and updated callbacks post each device back as message 2 for filtering and listing on the
 * activity's thread. stopDiscovery cancels the task and plays the progress circle's final
 * animation, whose end callback settles which view shows. A tapped device starts ConnectActivity
 * for a result, and a successful result opens RemoteCtrlActivity.
 */
package com.jallaza.ssremotec;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.common.base.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jallaza.fabprogress.FABProgressCircle;
import com.jallaza.fabprogress.listeners.FABProgressListener;
import com.jallaza.ssremotec.discovery.DiscoveryAdapter;
import com.jallaza.ssremotec.discovery.DiscoveryTask;
import com.jallaza.ssremotec.util.GlobalSetting;
import com.jallaza.ssremotec.util.LogUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiscoveryActivity extends AppCompatActivity implements View.OnClickListener, FABProgressListener {

    static final String[] supportedModels = new String[] {
            "J4000",
            "J4001",
            "J4003",
            "J4100",
            "J4005",
            "J4010",
            "J4088",
            "J4101",
            "J4102",
            "J4110",
            "J4120",
            "J4170",
            "J4300",
            "J4303",
            "J4510",
            "J5103",
            "J5170",
            "J5200",
            "J5203",
            "J5205",
            "J5250",
            "J5273",
            "J5300",
            "J5303",
            "J5373",

            "J4505",
            "J5000",
            "J5003",
            "J5005",
            "J5020",
            "J5070",
            "J5088",
            "J5100",
            "J5200",
            "J5205",
            "J6203",
            "J520D",
            "J525D",
            "J620D",
            "JH4005",
            "JH4205",
            "JH5005",
            "S9",
            "S9C",

            "H4303",
            "H4000",
            "H4100",
            "H4003",
            "H4200",
            "H4203",
            "H4240",
            "H4250",
            "H4303",
            "H4303",
            "H4900",
            "H5000",
            "H5003",
            "H5100",
            "H5200",
            "H5201",
            "H5202",
            "H5203",
            "H5303",
            "H5373",
            "H6003",
            "H6203",
            "H6103",
            "H6201",
            "H6203",

            "UJ4300",
            "UJ4303",
            "UJ5200",
            "UJ5205",
            "UJ5270",
            "UJ5300",
            "UJ5303",
            "UJ5370",
            "UJ5373",
            "UJ6203",
            "UH4203",
            "UH4250",
            "UH4303",
            "UH4500",
            "UH5103",
            "UH5203",

            "UH5303",
            "UH5303",
            "UH6203",
            "UH6103",
            "UH6390",
            "TD390S",
    };
    static final Set<String> seenModels = new HashSet<String>();
    /**
     * Progress ring around the floating button; shown when discovery starts and sent into its
     * final animation when discovery stops, after which onFABProgressAnimationEnd runs.
     */
    private FABProgressCircle progressCircle;
    private FloatingActionButton fab;
    private ListView deviceList;
    private DiscoveryAdapter adapter;
    private View waitingView, waitingTextView;
    /**
     * Non-null while a discovery run is owned by this screen; read and written only inside the
     * synchronized startDiscovery, stopDiscovery and onClick, so a second run is not started while
     * one is active.
     */
    private DiscoveryTask discoveryTask;

    /**
     * Thread pool the DiscoveryTask runs on; shutdownNow in onDestroy interrupts whatever is still
     * running on it.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Opens the connect screen for a tapped row, pairing views of the row and of this screen with
     * named shared-element transitions that the started activity must also use for the animation
     * to link them.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = adapter.getDeviceAt(position);
            if (item instanceof ConnectableDevice) {
                final ConnectableDevice deviceInfo = (ConnectableDevice) item;
                Intent intent = createConnectIntent(deviceInfo);

                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(
                                DiscoveryActivity.this,
                                new Pair<View, String>(view.findViewById(R.id.friendly_name), "detail:header:image"),
                                new Pair<View, String>(view.findViewById(R.id.service_name), "detail:header:title"),
                                new Pair<View, String>(findViewById(R.id.tv), "detail:header:tv"),
                                new Pair<View, String>(findViewById(R.id.router), "detail:header:router")
                        );
                // Stores the device as the application's last device before ConnectActivity is
                // started.
                selectDevice(deviceInfo);
                // Request code 1000 is what onActivityResult checks before opening the remote
                // control.
                ActivityCompat.startActivityForResult(DiscoveryActivity.this, intent, 1000, options.toBundle());
            }
        }
    };

    /**
     * Created on the activity's thread, so device callbacks that post here get their list changes
     * done on that thread whatever thread they arrive on. Message 1 starts discovery; message 2
     * carries a ConnectableDevice to be filtered and listed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    startDiscovery();
                    break;
                case 2:
                    if (msg.obj instanceof ConnectableDevice) {
                        ConnectableDevice deviceInfo = (ConnectableDevice) msg.obj;
                        String modelName = deviceInfo.getModelName();
                        // Devices without a model name are dropped here; since hasModelName
                        // accepts any non-empty name, the remaining test is the Samsung TV service
                        // check.
                        if (!Strings.isNullOrEmpty(modelName)) {
                            LogUtil.debug("RT.Discovery", "modelName : " + modelName + " <<<<<<<<<<<<<<<<<<<");
                            if (hasModelName(modelName) && DiscoveryUtil.isSamsungTv(deviceInfo)) {
                                LogUtil.debug("RT.Discovery", "addToListview : " + modelName + " <<<<<<<<<<<<<<<<<<<");
                                addToListView(deviceInfo);
                                updateEmptyState(!adapter.isEmpty());

                                // Each listed device logs a discovery analytics event tagged with
                                // its model name, and a device that is reported again through an
                                // update logs again.
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplication());
                                Bundle params = new Bundle();
                                params.putString("model", modelName);
                                mFirebaseAnalytics.logEvent("discovery", params);
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Returns true for any non-null, non-empty name: "J5200" and "X" both pass, while null and ""
     * fail.
     */
    boolean hasModelName(String modelName) {
        return !Strings.isNullOrEmpty(modelName);
    }

    /**
     * Passed to DiscoveryTask as its listener; added and updated devices go through message 2,
     * while removals and failures are handled directly in the callback.
     */
    DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            Log.d("RT.Discovery",
                    String.format("1. onDeviceAdded : SERV[%s], ID[%s], IP[%s], %s",
                            device.getConnectedServiceNames(), device.getId(), device.getIpAddress(),
                            System.identityHashCode(device)));
            if (LogUtil.DEBUG) {
                for (DeviceService ds : device.getServices()) {
                    Log.d("RT.Discovery", String.format("1   Service : %s \n%s", ds.getServiceName(),
                            ds.getServiceDescription().getServiceFilter()));
                }
                for (String s : device.getCapabilities()) {
                }
            }
            handler.sendMessageDelayed(Message.obtain(null, 2, device), 0);
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            Log.d("RT.Discovery",
                    String.format("2. onDeviceUpdated : SERV[%s], ID[%s], IP[%s], %s",
                            device.getConnectedServiceNames(), device.getId(), device.getIpAddress(),
                            System.identityHashCode(device)));
            if (LogUtil.DEBUG) {
                for (DeviceService ds : device.getServices()) {
                    Log.d("RT.Discovery", String.format("2   Service : %s \n%s", ds.getServiceName(),
                            ds.getServiceDescription().getServiceFilter()));
                }
                for (String s : device.getCapabilities()) {
                }
            }
            // Updated devices take the same path as new ones, so a device that first passes the
            // filter on update is listed then, and addToListView removes any earlier entry before
            // adding it.
            handler.sendMessageDelayed(Message.obtain(null, 2, device), 0);
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            Log.d("RT.Discovery",
                    String.format("3. onDeviceRemoved : SERV[%s], ID[%s], IP[%s], %s",
                            device.getConnectedServiceNames(), device.getId(), device.getIpAddress(),
                            System.identityHashCode(device)));
            adapter.remove(device);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            Log.d("RT.Discovery", String.format("4. onDiscoveryFailed : ERROR[%s]", error.toString()));
            // A failed discovery ends the run as onDestroy does, which also clears the task so a
            // later button tap can start a new one.
            stopDiscovery();
        }
    };

    /**
     * Removes the device before adding it, so a device reported again is listed once, at the end;
     * with no list view nothing is added, but the adapter is still told to refresh.
     */
    private void addToListView(final ConnectableDevice deviceInfo) {
        if (LogUtil.DEBUG)
            Log.d("RT.Discovery", "addToListview : " + deviceInfo);

        if (deviceList != null) {
            adapter.remove(deviceInfo);
            adapter.add(deviceInfo);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The displayed name falls back to the model name when the friendly name is null or empty:
     * friendly name "" with model "UH6203" puts "UH6203" into both name extras.
     */
    private Intent createConnectIntent(ConnectableDevice deviceInfo) {
        Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
        intent.putExtra(ConnectActivity.EXTRA_DEVICE_IP, deviceInfo.getIpAddress());
        intent.putExtra(ConnectActivity.EXTRA_DEVICE_ID, deviceInfo.getId());
        String name = deviceInfo.getFriendlyName();
        if (Strings.isNullOrEmpty(name))
            name = deviceInfo.getModelName();
        intent.putExtra("device:friendly_name", name);
        intent.putExtra("device:service_name", deviceInfo.getModelName());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears everything left from an earlier session before the list is built: the last
        // device, the selected device, the stored device ID and the stored pin.
        selectDevice(null);

        clearSelectedDevice();

        GlobalSetting.setDeviceId(getApplicationContext(), "");
        GlobalSetting.saveDevicePin3d(getApplicationContext(), "", false);

        setContentView(R.layout.activity_discovery);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // Starts the router image's background animation only when that background is an
        // AnimationDrawable.
        View router = findViewById(R.id.router);
        Drawable drawable = router.getBackground();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable ad = (AnimationDrawable) drawable;
            ad.start();
        }

        adapter = new DiscoveryAdapter(getApplicationContext(), R.layout.connectable_listitem);
        deviceList = (ListView) findViewById(R.id.discovery_list);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(itemClickListener);
        waitingView = findViewById(R.id.discovery_waiting);
        waitingTextView = findViewById(R.id.discovery_waiting_text);

        progressCircle = (FABProgressCircle) findViewById(R.id.fabProgressCircle);
        progressCircle.attachListener(this);

        progressCircle.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Discovery starts through the handler rather than directly, so it runs after onCreate
        // returns and every view above is already set up.
        handler.sendEmptyMessage(1);
    }

    private void clearSelectedDevice() {
        ISmartTvProvider provider = (ISmartTvProvider) getApplication();
        if (provider != null) {
            provider.setSelectedDevice(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the code used when a device row is tapped; either accepted code with RESULT_OK
        // leaves discovery for the remote control, and any other result keeps this screen.
        if ((requestCode == 1000 || requestCode == 1001) && resultCode == RESULT_OK) {
            openRemoteControl();
        }
    }

    /**
     * Starts RemoteCtrlActivity in a new task, then finishes this activity, which leads to
     * onDestroy stopping discovery.
     */
    private void openRemoteControl() {
        Intent intent = new Intent(this, RemoteCtrlActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the task and shutting down the pool end the run, and clearing the handler
        // drops any queued start or device message so none is handled after destruction.
        stopDiscovery();
        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        progressCircle.hide();
    }

    @Override
    public void onFABProgressAnimationEnd() {
        updateEmptyState(!adapter.isEmpty());
        waitingView.setVisibility(View.INVISIBLE);
        waitingTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * The progress ring is shown on every call, but a new DiscoveryTask is created only when none
     * exists; starting one also empties the list, so the placeholder shows until a device arrives.
     */
    private synchronized void startDiscovery() {
        if (progressCircle != null)
            progressCircle.show();

        if (discoveryTask == null) {
            discoveryTask = new DiscoveryTask(getApplicationContext(), 600);
            discoveryTask.executeOnExecutor(executor, new DiscoveryManagerListener[]{discoveryListener});
            adapter.clear();
            updateEmptyState(!adapter.isEmpty());
        }
    }

    /**
     * Cancels with interruption allowed and drops the reference even when there was no task, so
     * onClick can start a fresh run; the ring's final animation then leads to
     * onFABProgressAnimationEnd.
     */
    private synchronized void stopDiscovery() {
        if (discoveryTask != null)
            discoveryTask.cancel(true);
        discoveryTask = null;

        if (progressCircle != null)
            progressCircle.beginFinalAnimation();
    }

    /**
     * show is true when the list has items: true shows the list and removes the placeholder from
     * layout, and false does the reverse.
     */
    private void updateEmptyState(boolean show) {
        waitingView.setVisibility(show ? View.GONE : View.VISIBLE);
        waitingTextView.setVisibility(show ? View.GONE : View.VISIBLE);
        deviceList.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public synchronized void onClick(View v) {
        if (discoveryTask == null) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * The application context must implement ISmartTvProvider. Passing null clears the last
     * device.
     */
    private void selectDevice(ConnectableDevice deviceInfo) {
        ISmartTvProvider provider = (ISmartTvProvider) getApplicationContext();
        provider.setLastDevice(deviceInfo);
    }
}
