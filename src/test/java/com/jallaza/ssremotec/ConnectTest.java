/*
 * Checks connecting to fixture TVs of several model years. A 2013 model connects over TCP with no
 * PIN, and 2014 and 2015 models connect with the PIN the TV shows. Split replies still connect,
 * while hang-ups, silence, refusal, a garbled DUID reply or a wrong PIN fail. A blank PIN is
 * ignored, model-year parsing is checked, and a refused reconnect at launch clears the saved
 * device. A failure is detected by a snackbar appearing on the connect screen. Looping tests stop
 * and clear f for each model, so tearDown, which stops any f left set, does not stop a finished
 * fixture again.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.connectsdk.service.samsung.SamsungService;
import com.jallaza.ssremotec.util.GlobalSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TvFixture f;

    @After
    public void tearDown() {
        if (f != null) f.stop();
    }

    /**
     * The PIN saved after pairing, under latest_device_pin in the preferences file named by
     * pref_device. It is null when none was saved.
     */
    private String savedPin() {
        return app.getSharedPreferences(app.getString(R.string.pref_device), Context.MODE_PRIVATE).getString("latest_device_pin", null);
    }

    /**
     * Null until a snackbar is shown, which the tests use as the failure signal.
     */
    static TextView snackbar(Activity a) {
        return a.findViewById(android.support.design.R.id.snackbar_text);
    }

    /** The highest pool number of the running Netty event loops; a pool made after the stand-ins has a higher one. */
    static int nettyPool() {
        // Names look like nioEventLoopGroup-P-T, and P is parsed, so nioEventLoopGroup-3-1 gives
        // 3. The result is 0 when no such thread is alive.
        int max = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getName().startsWith("nioEventLoopGroup-")) max = Math.max(max, Integer.parseInt(t.getName().split("-")[1]));
        return max;
    }

    @Test
    public void tapping2013TvConnectsOverTcpSavesItAndOpensRemote() throws Exception {
        f = new TvFixture("UE40F6400");
        RemoteCtrlActivity remote = f.openRemote().get();
        // The 2013 model logs a connect line and stores no PIN, and the saved id and IP are both
        // the loopback address.
        assertNotNull(f.tv.await("connect ", 1000));
        assertEquals("127.0.0.1", GlobalSetting.getDeviceId(app));
        assertEquals("127.0.0.1", GlobalSetting.getDeviceIp(app));
        assertNull(savedPin());
        assertTrue(((ISmartTvProvider) remote.getApplication()).getConnectedDevice().isConnected());
    }

    @Test
    public void tv2014And2015ConnectWithTheShownPin() throws Exception {
        for (String model : new String[]{"UE40H6400", "UE40J6200"}) {
            f = new TvFixture(model);
            try {
                // Opening and closing the remote completes pairing, and the saved PIN must equal
                // the one the TV showed.
                f.openRemote().pause().stop().destroy();
                assertNotNull(f.tv.await("connect companion", 1000));
                assertEquals(f.tv.getPin(), savedPin());
            } finally {
                f.stop();
                f = null;
            }
        }
    }

    /** Replies split in two still connect; a TV that hangs up or falls silent after allowing the app fails the connect. */
    @Test
    public void tv2013SplitRepliesConnectAndHangUpOrSilenceFails() throws Exception {
        for (String mode : new String[]{"split", "hang up", "mute"}) {
            f = new TvFixture("UE40F6400");
            try {
                // Exactly one of the three faults is switched on in each round.
                f.tv.setSplit(mode.equals("split"));
                f.tv.setHangUp(mode.equals("hang up"));
                f.tv.setMute(mode.equals("mute"));
                ConnectActivity c = TvFixture.tapFirstRow(f.discover()).get();
                if (mode.equals("split")) {
                    f.awaitConnected(c);
                } else {
                    // Hang-up and silence must show a snackbar within 20 s while the connect
                    // screen stays open.
                    TvFixture.waitFor(mode + " failing", () -> snackbar(c) != null, 20000);
                    assertFalse(c.isFinishing());
                }
            } finally {
                f.stop();
                f = null;
            }
        }
    }

    /** A 2015 TV that refuses or hangs up on the socket fails pairing; the socket's threads end then and on disconnect. */
    @Test
    public void tv2015SocketRefusedOrHungUpFailsPairingAndItsThreadsEnd() throws Exception {
        for (String mode : new String[]{"connect", "refuse", "hang up"}) {
            f = new TvFixture("UE40J6200");
            try {
                // Records the highest Netty pool before the attempt. The attempt's pools get
                // higher numbers, so a return to this value means their threads have ended.
                int pool = nettyPool();
                if (mode.equals("connect")) {
                    f.openRemote().pause().stop().destroy();
                } else {
                    ConnectActivity c = TvFixture.tapFirstRow(f.discover()).get();
                    f.awaitPinPanel(c);
                    // The fault is switched on only after the PIN panel shows, so discovery and
                    // the PIN prompt succeed first.
                    f.tv.setRefuse(mode.equals("refuse"));
                    f.tv.setHangUp(mode.equals("hang up"));
                    TvFixture.enterPin(c, f.tv.getPin());
                    TvFixture.waitFor(mode + " failing", () -> snackbar(c) != null, 20000);
                }
                // In connect mode the remote was already destroyed, so this waits for the threads
                // to end after disconnecting.
                TvFixture.waitFor("the socket's threads to end after " + mode, () -> nettyPool() == pool, 10000);
            } finally {
                f.stop();
                f = null;
            }
        }
    }

    @Test
    public void fiveCharacterModelEndingInDigitIsOld() {
        assertEquals(SamsungService.ModelYear.MODEL_OLD, SamsungService.parseModelYear("UE405"));
        assertEquals(8, SamsungService.toYear("UE405"));
    }

    @Test
    public void tv2015DuidReplyThatDoesNotDecryptFailsPairing() throws Exception {
        f = new TvFixture("UE40J6200");
        // The TV answers the DUID step with a reply that does not decrypt, and pairing must fail
        // without closing the screen.
        f.tv.setGarbledDuid(true);
        ConnectActivity c = TvFixture.tapFirstRow(f.discover()).get();
        f.awaitPinPanel(c);
        TvFixture.enterPin(c, f.tv.getPin());
        TvFixture.waitFor("pairing failing", () -> snackbar(c) != null, 20000);
        assertFalse(c.isFinishing());
    }

    @Test
    public void emptyPinDoesNothingAndWrongPinFailsPairing() throws Exception {
        f = new TvFixture("UE40J6200");
        ConnectActivity c = TvFixture.tapFirstRow(f.discover()).get();
        View ok = c.findViewById(R.id.btn_pairing_pin_ok);
        f.awaitPinPanel(c);
        // A blank PIN is ignored: the OK button stays visible and the field stays enabled.
        TvFixture.enterPin(c, " ");
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertTrue(c.findViewById(R.id.edit_pairing_pin).isEnabled());
        // Chooses a PIN that always differs from the TV's: 1111 when it shows 0000, else 0000.
        TvFixture.enterPin(c, "0000".equals(f.tv.getPin()) ? "1111" : "0000");
        TvFixture.waitFor("the failure snackbar", () -> snackbar(c) != null, 20000);
        // With no paired line in the log, the wrong PIN never completed pairing on the TV.
        assertFalse(f.tv.getLog().toString().contains("paired"));
        assertFalse(c.isFinishing());
    }

    @Test
    public void tvThatStopsAnsweringAfterTheRightPinFailsPairing() throws Exception {
        f = new TvFixture("UE40H6400");
        ConnectActivity c = TvFixture.tapFirstRow(f.discover()).get();
        f.awaitPinPanel(c);
        // Refusal is switched on after the PIN panel shows, so the TV still logs paired, yet the
        // app fails once later answers stop.
        f.tv.setRefuse(true);
        TvFixture.enterPin(c, f.tv.getPin());
        TvFixture.waitFor("the failure snackbar", () -> snackbar(c) != null, 20000);
        assertNotNull(f.tv.await("paired", 1000));
    }

    /** Each family's refusal on a launch reconnect; the 2017 TV is gone, so its port refuses the socket. */
    @Test
    public void refusingTvShowsFailureWithCodeAndClearsSavedDevice() throws Exception {
        for (String model : new String[]{"UE40F6400", "UE40H6400", "UE55KS7000", "UE55MU7000"}) {
            f = new TvFixture(model);
            try {
                f.tv.setRefuse(true);
                // Saves the loopback TV, so the launcher tries to reconnect on start.
                GlobalSetting.setDeviceId(app, "127.0.0.1");
                GlobalSetting.setDeviceIp(app, "127.0.0.1");
                ActivityController<AutoConnectActivity> auto = Robolectric.buildActivity(AutoConnectActivity.class).setup();
                // getLastDevice turning non-null marks the reconnect attempt.
                TvFixture.waitFor("the reconnect", () -> ((ISmartTvProvider) app).getLastDevice() != null, 20000);
                Intent i = shadowOf(auto.get()).getNextStartedActivityForResult().intent;
                assertEquals(ConnectActivity.class.getName(), i.getComponent().getClassName());
                // The 2017 model is stopped before the connect screen runs, so its port refuses
                // the socket.
                if (f.tv.year == 17) f.stop();
                ConnectActivity c = Robolectric.buildActivity(ConnectActivity.class, i).setup().get();
                TvFixture.waitFor(model + " failing", () -> snackbar(c) != null, 20000);
                // Every model ends the message in " : 0", and the saved id and IP are reset to
                // empty.
                assertEquals(c.getString(R.string.pairing_disconnected) + " : 0", snackbar(c).getText().toString());
                assertEquals("", GlobalSetting.getDeviceId(app));
                assertEquals("", GlobalSetting.getDeviceIp(app));
                // The snackbar action finishes the connect screen, and passing its result back
                // makes the launcher start discovery.
                c.findViewById(android.support.design.R.id.snackbar_action).performClick();
                assertTrue(c.isFinishing());
                shadowOf(auto.get()).receiveResult(i, shadowOf(c).getResultCode(), null);
                assertEquals(DiscoveryActivity.class.getName(), shadowOf(auto.get()).getNextStartedActivity().getComponent().getClassName());
                auto.pause().stop().destroy();
                // Waits for discovery's scan to end before the next model's fixture starts.
                TvFixture.waitFor("the scan to end", DiscoveryTest::scanEnded, 5000);
            } finally {
                f.stop();
                f = null;
            }
        }
    }
}
