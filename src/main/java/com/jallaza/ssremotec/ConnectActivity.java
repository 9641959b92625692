/*
 * Connects and pairs with the device held as the application's last device, reached by casting the
 * Application to ISmartTvProvider. onCreate posts message 1 to the handler, which either starts a
 * PIN-code connection with deviceListener attached or sends an already-connected device to the
 * ready path. Pairing callbacks switch between three bottom panels (waiting, alert, PIN entry),
 * and an entered PIN goes to the device through submitPairingKey. When the device is ready,
 * messages 4 and 3 store its MAC, IP, id and PIN, mark it selected, return RESULT_OK and finish.
 * Failure, disconnect and back press clear or release the device.
 */
package com.jallaza.ssremotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.samsung.ISamsungPersistentData;
import com.google.common.base.Strings;
import com.jallaza.ssremotec.util.GlobalSetting;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ConnectActivity extends AppCompatActivity {

    public static String EXTRA_DEVICE_ID = "device:id";
    public static String EXTRA_DEVICE_IP = "device:ip";


    private TextView friendlyNameView;
    private TextView serviceNameView;
    private ImageView tvImage;
    private ImageView routerImage;
    private ViewGroup bottomPairingWaiting;
    private ViewGroup bottomPairingAlert;
    private ViewGroup bottomPairingPin;



    /**
     * Message 1 in handleMessage sets this to null before any connection starts, and
     * onPairingPinOk overwrites it with an entered PIN. Message 3 passes the current value to
     * saveDevicePin3d, so a pairing finished without PIN entry saves null.
     */
    private String pairingPin = "NOTUSE";

    /**
     * Lets the keyboard's send action on the PIN field do the same work as the OK button.
     */
    private TextView.OnEditorActionListener pinEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returns true (consumed) only for IME_ACTION_SEND when the trimmed text is not
            // empty; every other action gets default handling.
            boolean result = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                String pin = v.getText().toString().trim();
                if (!Strings.isNullOrEmpty(pin)) {
                    // press send, same as click ok button
                    EditText input = (EditText) findViewById(R.id.edit_pairing_pin);
                    input.requestFocus();
                    if (input != null) {
                        // The PIN field itself is passed as the clicked view, and onPairingPinOk
                        // makes the view it receives invisible while the key is submitted.
                        onPairingPinOk(input);
                    } else {
                        onPairingPinOk(v);
                    }
                    result = true;
                }
            }
            return result;
        }
    };


    private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            Log.d("RT.Connect", String.format("onDeviceReady[%s]", device.getId()));
            // Message 4 is queued before message 3 and the handler runs messages in order, so MAC
            // and IP are stored first. If message 3 ran first, its finish() would make
            // handleMessage drop message 4 through the isFinishing check.
            Message m = Message.obtain(handler, 4, device.getIpAddress());
            handler.sendMessage(m);
            m = Message.obtain(handler, 3, device);
            handler.sendMessage(m);
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            Log.d("RT.Connect", String.format("onDeviceDisconnected[%s]", device.getId()));
            // Clears the selected device and returns to the waiting panel; the snackbar's OK then
            // leaves through onBackPressed.
            clearProviderDevice();
            showBottomPanel(R.id.bottom_pairing_waiting);
            showDisconnectedSnackbar();
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            // FIRST_SCREEN shows the alert panel, PIN_CODE and MIXED show PIN entry, and any other
            // pairing type changes nothing.
            switch (pairingType) {
                case FIRST_SCREEN:
                    showPairingAlert();
                    break;
                case PIN_CODE:
                case MIXED:
                    showPinPairing();
                    break;
            }
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
            if (added != null) {
                Log.d("RT.Connect", "added: " + Arrays.toString(added.toArray()));
            }
            if (removed != null) {
                Log.d("RT.Connect", "removed: " + Arrays.toString(removed.toArray()));
            }
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            Log.d("RT.Connect", String.format("onConnectionFailed[%s],[%s]", device.getId(), error));
            // Stores empty strings for id, MAC and IP, so the failed device is not kept as the
            // saved one.
            GlobalSetting.setDeviceId(getApplicationContext(),"");
            GlobalSetting.setDeviceMac(getApplicationContext(),"");
            GlobalSetting.setDeviceIp(getApplicationContext(),"");

            device.disconnect();
            ISmartTvProvider remote = (ISmartTvProvider) getApplication();
            remote.setLastDevice(null);
            Log.d("RT.ConnectActivity", "onConnectionFailed : " + device.getFriendlyName());
            if (error != null) {
                Log.d("RT.ConnectActivity", "onConnectionFailed : " + error.getCode() + error.getMessage());
            }
            showBottomPanel(R.id.bottom_pairing_waiting);
            View view = findViewById(R.id.coordi_root);
            // The code shown is the error's code, or 0 when the error is null, e.g. "<disconnected
            // text> : 0".
            String msg = String.format("%s : %d", getString(R.string.pairing_disconnected), error != null ? error.getCode() : 0);
            Snackbar snack = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
            snack.show();
        }
    };

    /**
     * Message codes: 1 starts connecting, 2 handles an already connected device, 3 finishes a
     * ready device, 4 looks up and stores the MAC. The handler is built without a looper, so it
     * runs on the thread that creates the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            // Messages arriving after finish() has begun are ignored, so a finishing activity is
            // not touched again.
            if (isFinishing()) return;

            switch (m.what) {
                case 1: // connect tv
                    pairingPin = null;
                    connectCandidate();
                    break;

                case 2: // already connected
                    // Sends the device through the listener's onDeviceReady, so an already
                    // connected device takes the same 4-then-3 path as a fresh connection.
                    if (m.obj instanceof  ConnectableDevice){
                        deviceListener.onDeviceReady((ConnectableDevice)m.obj);
                    }
                    break;

                case 3: // readied
                    ConnectableDevice device = (ConnectableDevice) m.obj;
                    ISmartTvProvider remote = (ISmartTvProvider) getApplication();
                    remote.setSelectedDevice(device);
                    GlobalSetting.setDeviceId(getApplicationContext(), device.getId());
                    // The true flag and the pin value go to GlobalSetting as given; the pin is
                    // null when no PIN was entered.
                    GlobalSetting.saveDevicePin3d(getApplicationContext(), pairingPin, true);
                    // The listener comes off the device and the last device, so their later events
                    // do not reach a finished activity. The last device is then cleared because
                    // this device is now the selected one.
                    device.removeListener(deviceListener);
                    ConnectableDevice lastDevice = remote.getLastDevice();
                    if (lastDevice != null) {
                        lastDevice.removeListener(deviceListener);
                    }
                    remote.setLastDevice(null);

                    Intent result = new Intent();
                    setResult(Activity.RESULT_OK, result);
                    finish();
                    break;

                case 4: // lookup mac address
                    if (m.obj instanceof String) {
                        String ipAddress = (String) m.obj;
                        // lookupMacAddress can return null, and that null is stored as the MAC
                        // while the IP is still saved.
                        String mac = lookupMacAddress(ipAddress);
                        GlobalSetting.setDeviceMac(getApplicationContext(),mac);
                        GlobalSetting.setDeviceIp(getApplicationContext(),ipAddress);
                    }
                    break;
            }
        }
    };

    private String lookupMacAddress(String ip) {
        String mac = null;
        if (ip != null) {
            // check from arp table
            BufferedReader arpTable = null;
            try {
                arpTable = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                while ((line = arpTable.readLine()) != null) {
                    // Splitting on runs of spaces handles the table's padded columns. The header
                    // line's first field is "IP", which never equals an address.
                    String[] splitted = line.split(" +");
                    if (splitted != null && splitted.length >= 4) {
                        String _ip = splitted[0];
                        if (ip.equals(_ip)) {
                            mac = splitted[3];
                            // Basic sanity check
                            if (!mac.matches("..:..:..:..:..:..")) {
                                mac = null;
                            }
                            // Stops at the first line with a matching IP even when its MAC was
                            // rejected, so a later duplicate is never checked.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (arpTable != null) {
                        arpTable.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
        return mac;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        Intent intent = getIntent();
        String friendlyName = intent.getStringExtra("device:friendly_name");
        String serviceName = intent.getStringExtra("device:service_name");
        bindViews(friendlyName, serviceName);
        // Connecting is posted rather than called directly, so it runs after onCreate returns and
        // the views are bound.
        handler.sendEmptyMessage(1);
    }

    /**
     * all views binding
     */
    private void bindViews(String friendlyName, String serviceName) {
        friendlyNameView = ((TextView) findViewById(R.id.friendly_name));
        serviceNameView = ((TextView) findViewById(R.id.service_name));
        tvImage = ((ImageView) findViewById(R.id.tv));
        routerImage = ((ImageView) findViewById(R.id.router));

        bottomPairingWaiting = (ViewGroup) findViewById(R.id.bottom_pairing_waiting);
        bottomPairingAlert = (ViewGroup) findViewById(R.id.bottom_pairing_alert);
        bottomPairingPin = (ViewGroup) findViewById(R.id.bottom_pairing_pin);

        EditText pinInputEdit = (EditText) findViewById(R.id.edit_pairing_pin);
        pinInputEdit.setOnEditorActionListener(pinEditorActionListener);

        showBottomPanel(R.id.bottom_pairing_waiting);
        friendlyNameView.setText(friendlyName);
        serviceNameView.setText(serviceName);
        // These transition names must match the ones the launching screen uses for the
        // shared-element transition into this header.
        ViewCompat.setTransitionName(friendlyNameView, "detail:header:image");
        ViewCompat.setTransitionName(serviceNameView, "detail:header:title");
        ViewCompat.setTransitionName(tvImage, "detail:header:tv");
        ViewCompat.setTransitionName(routerImage, "detail:header:router");

    }

    /**
     * Hides all three panels and then shows the one named by id; any other id leaves all three
     * hidden.
     */
    void showBottomPanel(int id) {
        bottomPairingWaiting.setVisibility(View.GONE);
        bottomPairingAlert.setVisibility(View.GONE);
        bottomPairingPin.setVisibility(View.GONE);

        switch (id) {
            case R.id.bottom_pairing_waiting:
                bottomPairingWaiting.setVisibility(View.VISIBLE);
                break;

            case R.id.bottom_pairing_alert:
                bottomPairingAlert.setVisibility(View.VISIBLE);
                break;

            case R.id.bottom_pairing_pin:
                bottomPairingPin.setVisibility(View.VISIBLE);
                EditText pinInput = (EditText) findViewById(R.id.edit_pairing_pin);
                if (pinInput != null) {
                    pinInput.setFocusableInTouchMode(true);
                    pinInput.requestFocus();
                    // Focus is requested first because showSoftInput attaches the keyboard to the
                    // focused field.
                    setSoftInputShown(pinInput, true);
                }
                break;
        }
    }

    private void setSoftInputShown(EditText edit, boolean show){
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(show){
            im.showSoftInput(edit,InputMethodManager.SHOW_IMPLICIT);
        }else{
            edit.clearFocus();
            im.hideSoftInputFromInputMethod(edit.getWindowToken(),0);
        }
    }

    /**
     * Pairing is cancelled before disconnectCandidate runs, because disconnectCandidate clears the
     * last device and cancelCandidatePairing would then find null.
     */
    @Override
    public void onBackPressed(){
        // hide input method before finish
        View v = getCurrentFocus();
        if(v!=null){
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(v.getWindowToken(),0);
        }
        cancelCandidatePairing();
        disconnectCandidate();
        releaseTvResources();
        // super.onBackPressed() runs last, after the keyboard is hidden and the device work is
        // released.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showPinPairing() {
        showBottomPanel(R.id.bottom_pairing_pin);
    }

    private void showPairingAlert() {
        showBottomPanel(R.id.bottom_pairing_alert);
    }

    /**
     * Does nothing when the field is absent or its text is empty (Strings.isNullOrEmpty).
     */
    public void onPairingPinOk(View v) {
        EditText pinInput = (EditText) findViewById(R.id.edit_pairing_pin);
        String pin = "";
        if (pinInput != null) {
            pin = pinInput.getText().toString().trim();
            if (!Strings.isNullOrEmpty(pin)) {
                // The field is disabled, the clicked view is hidden and the spinner is shown, so
                // the same PIN cannot be resubmitted while waiting. pairingPin is set before
                // sending so message 3 saves it.
                pinInput.setEnabled(false);
                v.setVisibility(View.INVISIBLE);
                View wait = findViewById(R.id.pairing_pin_waiting);
                if (wait != null) {
                    wait.setVisibility(View.VISIBLE);
                }
                pairingPin = pin;
                submitPairingKey(pin);
                View basev = getCurrentFocus();
                if (basev!= null){
                    InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(basev.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Hides the clicked view and shows the alert panel's waiting indicator; it sends nothing to
     * the device.
     */
    public void onPairingWaitingOk(View v) {
        v.setVisibility(View.INVISIBLE);
        findViewById(R.id.pairing_alert_waiting).setVisibility(View.VISIBLE);
    }

    private void showDisconnectedSnackbar() {
        View view = findViewById(R.id.coordi_root);
        Snackbar snack = Snackbar.make(view, R.string.pairing_disconnected, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        snack.show();
    }

    /**
     * Returns true whenever a last device exists, whether connect() was started or the device was
     * already connected. Returns false when there is none, in which case the activity stays on the
     * waiting panel.
     */
    private boolean connectCandidate() {
        boolean result = false;
        ISmartTvProvider remote = (ISmartTvProvider) getApplication();
        ConnectableDevice device = remote.getLastDevice();
        if (device == null) {
            result = false;
        } else {
            if (!device.isConnected()) {
                // Pairing type and listener are set before connect(), so the first pairing
                // callbacks already reach this activity.
                device.setPairingType(DeviceService.PairingType.PIN_CODE);
                device.addListener(deviceListener);
                // The Application is cast to ISamsungPersistentData, so it must implement that
                // interface as well as ISmartTvProvider.
                device.setPersistDataListener((ISamsungPersistentData) getApplication());
                result = true;
                device.connect();
            } else {
                // Goes through the handler as message 2, so an already connected device reaches
                // onDeviceReady after this call returns.
                handler.sendMessage(Message.obtain(null, 2, device));
                result = true;
            }
        }
        return result;
    }

    private void cancelCandidatePairing() {
        ISmartTvProvider remote = (ISmartTvProvider) getApplication();
        ConnectableDevice device = remote.getLastDevice();
        if (device != null) {
            device.cancelPairing();
        }
    }

    private void disconnectCandidate() {
        ISmartTvProvider remote = (ISmartTvProvider) getApplication();
        ConnectableDevice device = remote.getLastDevice();
        if (device != null) {
            // As in releaseTvResources, the disconnect must not call back into this activity.
            device.removeListener(deviceListener);
            device.disconnect();
            remote.setLastDevice(null);
        }
    }

    /**
     * Disconnects the provider's mouse control and connected device when they exist. The listener
     * is removed first, so that disconnect does not trigger this activity's disconnect handling.
     */
    private void releaseTvResources() {
        ISmartTvProvider remote = (ISmartTvProvider) getApplication();
        MouseControl mouse = remote.getMouseControl();
        if (mouse != null) {
            mouse.disconnectMouse();
        }
        ConnectableDevice tv = remote.getConnectedDevice();
        if (tv != null) {
            tv.removeListener(deviceListener);
            tv.disconnect();
        }
    }

    private void clearProviderDevice() {
        ISmartTvProvider remote = (ISmartTvProvider) getApplication();
        remote.setSelectedDevice(null);
    }


    private String lastPairingKey;

    /**
     * Requires a last device to be set, because its result is used without a null check.
     */
    public void submitPairingKey(String pin) {
        lastPairingKey = pin;
        ISmartTvProvider remote = (ISmartTvProvider) getApplication();
        ConnectableDevice device = remote.getLastDevice();
        device.sendPairingKey(pin);
    }
}
