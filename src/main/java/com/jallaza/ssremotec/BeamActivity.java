/*
 * Lets the user pick images from device storage, serves the app's cache directory over HTTP on the
 * phone's Wi-Fi address, and asks the connected Samsung TV to display a chosen item. onCreate
 * wires the grid and buttons, then starts the server on a random port. Picker results pass through
 * addMediaItem into the adapter and sourcePaths. A grid tap reaches playOnTv, which shows a wait
 * dialog and sends stop, then displayImage. playbackListener reacts to that reply with play or
 * stop, and dismissListener closes the dialog; onDestroy stops the server and empties the cache
 * directory, map and adapter.
 */
package com.jallaza.ssremotec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.Samsung2013AVService;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.samsung.Keycode;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.jallaza.ssremotec.beam.BeamServer;
import com.jallaza.ssremotec.ui.BeamContentsAdapter;
import com.jallaza.ssremotec.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Random;

import fi.iki.elonen.SimpleWebServer;

/**
 * The activity is its own listener for the exit, OK and add buttons and for taps on grid items, so
 * onClick and onItemClick dispatch by view id and position.
 */
public class BeamActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_MEDIA = 109;
    /**
     * Request code the picker is launched with, matched in onActivityResult to choose the image
     * branch and pass false to PathUtil.
     */
    private static final int REQUEST_PICK_IMAGE = 10043;
    private static final int REQUEST_PICK_VIDEO = 10044;

    private BeamContentsAdapter mediaAdapter;
    private TextView emptyText;
    private SimpleWebServer webServer;
    /**
     * Keyed by the path shown in the adapter; in this file both arguments of addMediaItem are the
     * same string, so key and value match, and adding a path again overwrites its entry.
     */
    private Map<String, String> sourcePaths = Maps.newHashMap();
    /**
     * Null until the first playOnTv; created there and dismissed only by the listeners below.
     */
    private ProgressDialog progressDialog;
    private boolean initialized = true;

    /**
     * Receives the reply to displayImage: on success it starts playback, on error it closes the
     * wait dialog itself and sends stop.
     */
    ResponseListener<Object> playbackListener = new ResponseListener<Object>() {
        @Override
        public void onError(ServiceCommandError error) {
            if (error != null)
                Log.w("km2", error.toString());

            // The dialog is closed here so an error does not wait on the stop reply;
            // dismissListener's isShowing check makes its later dismissal a no-op.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            ISmartTvProvider provider = getTvProvider();
            if (provider != null) {
                ConnectableDevice tv = provider.getConnectedDevice();
                if (tv != null) {
                    // The service is looked up again from the provider's current device on each
                    // reply; instanceof is false for null, so a missing service is skipped.
                    DeviceService service = tv.getServiceByName("Samsung2013AVService");
                    if (service instanceof Samsung2013AVService) {
                        Samsung2013AVService atvService = (Samsung2013AVService) service;
                        if (atvService != null) {
                            atvService.sendStop(dismissListener);
                        }
                    }
                }
            }
        }

        @Override
        public void onSuccess(Object object) {
            ISmartTvProvider provider = getTvProvider();
            if (provider != null) {
                ConnectableDevice tv = provider.getConnectedDevice();
                if (tv != null) {
                    DeviceService service = tv.getServiceByName("Samsung2013AVService");
                    if (service instanceof Samsung2013AVService) {
                        Samsung2013AVService atvService = (Samsung2013AVService) service;
                        if (atvService != null) {
                            // Playback is asked for only after the display command succeeded; the
                            // argument 1 is passed as is, and either reply to it closes the wait
                            // dialog.
                            atvService.sendPlay(1, dismissListener);
                        }
                    }
                }
            }
        }
    };

    /**
     * Ends the wait for any reply, success or error, to the stop or play command sent from
     * playbackListener.
     */
    ResponseListener<Object> dismissListener = new ResponseListener<Object>() {

        @Override
        public void onError(ServiceCommandError error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(Object object) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Views and the adapter are set up before the server is started, so the error dialog shown on
     * failure appears over a complete layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_beam);
        initialized = true;
        emptyText = (TextView) findViewById(R.id.empty_text);
        // The empty hint stays visible until addMediaItem adds the first item.
        emptyText.setVisibility(View.VISIBLE);

        findViewById(R.id.btn_exit).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add_media);
        fab.setOnClickListener(this);
        mediaAdapter = new BeamContentsAdapter(getApplicationContext(), R.layout.fragment_beam_contents_item);
        GridView thumbGrid = (GridView) findViewById(R.id.media_grid);
        thumbGrid.setOnItemClickListener(this);
        thumbGrid.setAdapter(mediaAdapter);

        // A failed start leaves the activity usable only through the error dialog, whose OK button
        // finishes it.
        if (!startBeamServer()) {
            showServiceErrorDialog();
        }
    }


    /**
     * Shown when a picked item resolves to a null or empty path; nothing is shown if the layout
     * view is missing.
     */
    private void showImportFailedSnackbar() {
        View parentLayout = findViewById(R.id.beam_activity_layout);
        if (parentLayout != null) {
            Snackbar.make(parentLayout, R.string.failed_to_import_format, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Not cancelable, so OK, which finishes the activity, is the only way out; used for server
     * start failure and for failed grid taps.
     */
    private void showServiceErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setTitle(R.string.error);
        alert.setMessage(R.string.failed_to_beam_service);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                BeamActivity.this.finish();
            }
        });
        alert.create().show();
    }

    /**
     * Returns true only if the address conversion and the server start both complete without
     * IOException.
     */
    private boolean startBeamServer() {
        boolean started = false;
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // WifiInfo reports the IPv4 address as a little-endian int
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(wifiInfo.getIpAddress());
        try {
            // The null host name with a 4-byte array yields an IPv4 address without a name lookup;
            // getHostAddress gives the dotted string passed to the server.
            InetAddress myaddr = InetAddress.getByAddress(null, byteBuffer.array());
            String ip = myaddr.getHostAddress();
            // nextInt(1000) gives 0 to 999, so the port falls in 3252 to 4251; a port already in
            // use makes start throw, and the method returns false.
            int port = new Random().nextInt(1000) + 3252;
            // Only the cache dir, where the picked files are copied, is served.
            webServer = new BeamServer(ip, port, getCacheDir(), false);
            webServer.start();
            started = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return started;
    }

    /**
     * The server is stopped before the cache directory is emptied, and then the map and adapter
     * are cleared.
     */
    @Override
    public void onDestroy() {
        Log.d("RT.BeamFragment", "onDestroy");
        super.onDestroy();
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }

        clearCache();
        sourcePaths.clear();
        mediaAdapter.clear();
        mediaAdapter = null;
    }

    /**
     * Deletes only the direct entries of the cache directory; File.delete fails on a non-empty
     * subdirectory and its false result is ignored.
     */
    private void clearCache() {
        File cacheDir = getCacheDir();
        File[] files = null;
        if (cacheDir != null && cacheDir.exists()) {
            // listFiles returns null when the path is not a directory or cannot be read, which the
            // next check covers.
            files = cacheDir.listFiles();
        }
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Exit and OK forward remote keys through the provider's KeyControl with no response listener,
     * so their results are ignored; a null KeyControl sends nothing.
     */
    @Override
    public void onClick(View v) {
        KeyControl keyControl;
        switch (v.getId()) {
            case R.id.btn_exit:
                keyControl = getTvProvider().getKeyControl();
                if (keyControl != null) {
                    keyControl.sendKeyCode(Keycode.KEY_EXIT, null);
                }
                break;
            case R.id.btn_ok:
                keyControl = getTvProvider().getKeyControl();
                if (keyControl != null) {
                    keyControl.ok(null);
                }
                break;
            case R.id.fab_add_media:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The rationale check is false on the first request, so the system prompt is
                    // shown directly; after an earlier denial it is true and the snackbar explains
                    // first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_READ_MEDIA);
                    } else {
                        // Denied before: say why it is needed, and ask again from the action.
                        Snackbar.make(findViewById(R.id.beam_activity_layout),
                                R.string.media_perm_required, Snackbar.LENGTH_INDEFINITE)
                                .setAction(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ActivityCompat.requestPermissions(BeamActivity.this,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                REQUEST_READ_MEDIA);
                                    }
                                }).show();
                    }
                } else {
                    // With the permission already granted, the picker opens at once.
                    pickMedia();
                }
                break;
            default:
                break;
        }
    }

    private void pickMedia() {
        launchMediaPicker();
    }

    /**
     * Multiple selection is allowed, so results may come back as ClipData instead of a single data
     * URI; onActivityResult handles both.
     */
    private void launchMediaPicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.setType("image/*");

        Intent choose = Intent.createChooser(photoPickerIntent, getString(R.string.select));
        startActivityForResult(choose, REQUEST_PICK_IMAGE);
    }


    /**
     * Casts the Application, so a ClassCastException follows if the application class does not
     * implement ISmartTvProvider.
     */
    private ISmartTvProvider getTvProvider() {
        return (ISmartTvProvider)getApplication();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_MEDIA: {
                // An empty result array, as when the prompt is interrupted, counts as a denial and
                // shows the indefinite snackbar.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickMedia();
                } else {
                    Snackbar.make(findViewById(R.id.beam_activity_layout),
                            R.string.media_perm_required, Snackbar.LENGTH_INDEFINITE).show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The lint warning is suppressed because getClipData, added in API 18, is called only behind
     * the JELLY_BEAN_MR2 check below.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // A cancelled pick or a null intent leaves the list unchanged.
        if (resultCode == RESULT_OK && returnedIntent != null) {
            ContentResolver cr = getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    returnedIntent.getClipData() != null) {
                switch (requestCode) {
                    case REQUEST_PICK_IMAGE:
                        ClipData clipdata = returnedIntent.getClipData();
                        for (int i = 0; i < clipdata.getItemCount(); i++) {
                            Uri imageUri = clipdata.getItemAt(i).getUri();
                            // The MIME type from the ContentResolver is turned into an extension,
                            // for example image/jpeg into jpg, which PathUtil takes with the URI.
                            String extension = mime.getExtensionFromMimeType(cr.getType(imageUri));
                            String imagePath = PathUtil.getRealPath(getApplicationContext(), imageUri, extension, false);
                            addMediaItem(imagePath, imagePath);
                        }
                        break;
                    case REQUEST_PICK_VIDEO:
                        clipdata = returnedIntent.getClipData();
                        for (int i = 0; i < clipdata.getItemCount(); i++) {
                            Uri videoUri = clipdata.getItemAt(i).getUri();
                            String extension = mime.getExtensionFromMimeType(cr.getType(videoUri));
                            String videoPath = PathUtil.getRealPath(getApplicationContext(), videoUri, extension, true);
                            addMediaItem(videoPath, videoPath);
                        }
                        break;

                }
                // The grid is refreshed once after the whole batch instead of once per item.
                mediaAdapter.notifyDataSetChanged();
            } else {
                // Taken on older platforms, or when a single item comes back through getData
                // without ClipData.
                switch (requestCode) {
                    case REQUEST_PICK_IMAGE:
                        Uri imageUri = returnedIntent.getData();
                        String extension = mime.getExtensionFromMimeType(cr.getType(imageUri));
                        String imagePath = PathUtil.getRealPath(getApplicationContext(),
                                imageUri, extension, false);
                        addMediaItem(imagePath, imagePath);
                        break;
                    case REQUEST_PICK_VIDEO:
                        Uri videoUri = returnedIntent.getData();
                        String videoExtension = mime.getExtensionFromMimeType(cr.getType(videoUri));
                        String videoPath = PathUtil.getRealPath(getApplicationContext(), videoUri, videoExtension, true);
                        addMediaItem(videoPath, videoPath);
                        break;
                }
                mediaAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A null or empty path adds nothing and shows the import snackbar instead.
     */
    private void addMediaItem(String sourcePath, String mediaPath) {
        if (Strings.isNullOrEmpty(mediaPath) || Strings.isNullOrEmpty(sourcePath)) {
            showImportFailedSnackbar();
        } else {
            // remove is called with the same path before addItem, and sourcePaths.put replaces any
            // earlier value for that key.
            mediaAdapter.remove(mediaPath);
            mediaAdapter.addItem(mediaPath);
            if (mediaAdapter.getCount() > 0) {
                emptyText.setVisibility(View.GONE);
            }
            sourcePaths.put(mediaPath, sourcePath);
        }
    }

    /**
     * A tap plays only while the server exists and is alive; every other case shows the error
     * dialog, which finishes the activity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (webServer != null) {
            if (webServer.isAlive()) {
                ISmartTvProvider tvProvider = getTvProvider();
                ConnectableDevice tv = tvProvider.getConnectedDevice();


                String filePath = mediaAdapter.getPath(position);
                if (Strings.isNullOrEmpty(filePath)) {
                    showServiceErrorDialog();
                } else {
                    // Example: /storage/emulated/0/DCIM/a.jpg gives the index of the last slash,
                    // and substring from it yields /a.jpg, slash included; a path with no slash is
                    // used whole.
                    int start = filePath.lastIndexOf("/");
                    String name = filePath;
                    if (start != -1)
                        name = filePath.substring(start);

                    playOnTv(filePath, name);
                }
            } else {
                showServiceErrorDialog();
            }
        } else {
            showServiceErrorDialog();
        }
    }


    /**
     * Does nothing when there is no provider, no connected device or no service of that type; the
     * wait dialog is created only after the service is found.
     */
    public void playOnTv(String filePath, String name) {
        ISmartTvProvider provider = getTvProvider();
        if (provider != null) {
            ConnectableDevice tv = provider.getConnectedDevice();
            if (tv != null) {
                DeviceService service = tv.getServiceByName("Samsung2013AVService");
                if (service instanceof Samsung2013AVService) {
                    Samsung2013AVService atvService = (Samsung2013AVService) service;
                    if (atvService != null) {
                        // Indeterminate and not cancelable, so it stays up until one of the
                        // listeners dismisses it.
                        progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_response), true, false);
                        progressDialog.show();

                        // The play reply closes the wait dialog, not the stop reply.
                        atvService.sendStop(null);

                        // The host and port come from the running server, and backslashes are
                        // stripped from the name, so /a\b.jpg is sent as /ab.jpg; the reply goes
                        // to playbackListener.
                        atvService.displayImage(webServer.getHostname(), webServer.getListeningPort(),
                                name.replace("\\", ""), playbackListener);
                    }
                }
            }
        }
    }
}
