package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.connectsdk.service.Samsung2013TVRemoteService;
import com.jallaza.ssremotec.tvstub.FakePairingServer;
import com.jallaza.ssremotec.tvstub.FakeTv;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** Test helper: a TV stand-in and pairing server on loopback, and the app driven to it through its own screens. */
public class TvFixture {
    public final FakeTv tv;
    public final FakePairingServer pairing;

    public TvFixture(String model) throws Exception {
        pairing = FakePairingServer.start(0);
        Samsung2013TVRemoteService.PAIRING_SERVER = pairing.url();
        HttpsURLConnection.setDefaultSSLSocketFactory(FakePairingServer.clientSockets());
        tv = FakeTv.start(model);
    }

    public void stop() {
        tv.stop();
        pairing.stop();
    }

    /** Runs the main looper until cond holds; fails after timeoutMs. */
    public static void waitFor(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens the discovery screen and waits until it lists the TV. */
    public ActivityController<DiscoveryActivity> discover() {
        ActivityController<DiscoveryActivity> c = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        ListView list = c.get().findViewById(R.id.discovery_list);
        waitFor("the TV in the discovery list", () -> list.getAdapter().getCount() > 0, 20000);
        return c;
    }

    /** Taps the first row of the discovery list; returns the connect screen it starts, with its request code. */
    public static ActivityController<ConnectActivity> tapFirstRow(ActivityController<DiscoveryActivity> d) {
        ListView list = d.get().findViewById(R.id.discovery_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(d.get()).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(ConnectActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConnectActivity.class, started.intent).setup();
    }

    /** Enters the PIN on the connect screen's PIN panel and presses OK. */
    public static void enterPin(ConnectActivity connect, String pin) {
        EditText input = connect.findViewById(R.id.edit_pairing_pin);
        input.setText(pin);
        connect.onPairingPinOk(connect.findViewById(R.id.btn_pairing_pin_ok));
    }

    /** Waits until the connect screen shows the PIN panel and the TV its PIN. */
    public void awaitPinPanel(ConnectActivity connect) {
        waitFor("the PIN panel", () -> connect.findViewById(R.id.bottom_pairing_pin).getVisibility() == View.VISIBLE
                && tv.getPin() != null, 20000);
    }

    /** Waits until the connect screen finishes, answering the PIN panel from the TV's console for 2014/2015. */
    public void awaitConnected(ConnectActivity connect) {
        if (tv.year == 14 || tv.year == 15) {
            awaitPinPanel(connect);
            enterPin(connect, tv.getPin());
        }
        waitFor("the connect screen to finish", connect::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
    }

    /** Finds, pairs and connects the TV as a user does, and returns the remote control screen that opens. */
    public ActivityController<RemoteCtrlActivity> openRemote() {
        ActivityController<DiscoveryActivity> d = discover();
        ActivityController<ConnectActivity> c = tapFirstRow(d);
        awaitConnected(c.get());
        shadowOf(d.get()).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        Intent next = shadowOf(d.get()).getNextStartedActivity();
        assertEquals(RemoteCtrlActivity.class.getName(), next.getComponent().getClassName());
        c.pause().stop().destroy();
        d.pause().stop().destroy();
        ActivityController<RemoteCtrlActivity> r = Robolectric.buildActivity(RemoteCtrlActivity.class, next).setup();
        // The main view is built once billing has answered, which may come after setup.
        waitFor("the remote's main view", () -> r.get().findViewById(R.id.bottomBar) != null, 10000);
        return r;
    }
}
