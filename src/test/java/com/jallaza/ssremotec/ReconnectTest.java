package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jallaza.ssremotec.util.GlobalSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    /**
     * The application context, cast to the app's provider interface where the test needs the last
     * device.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private TvFixture f;

    @After
    public void tearDown() {
        if (f != null) f.stop();
    }

    /** 2016+: the token the TV sent on the first connect is kept and sent again when the launcher reconnects. */
    @Test
    public void launchReconnectsSavedTvWithItsTokenAndOpensRemote() throws Exception {
        f = new TvFixture("UE55KS7000");
        // A full remote session, torn down before the launcher runs, so that settings hold the
        // TV's token.
        f.openRemote().pause().stop().destroy();
        String token = GlobalSetting.getToken(app);
        assertFalse(token.isEmpty());

        ActivityController<AutoConnectActivity> auto = Robolectric.buildActivity(AutoConnectActivity.class).setup();
        // Polls until the app's provider reports a last device, meaning the launcher has
        // reconnected.
        TvFixture.waitFor("the reconnect", () -> ((ISmartTvProvider) app).getLastDevice() != null, 20000);
        Intent i = shadowOf(auto.get()).getNextStartedActivityForResult().intent;
        assertEquals(ConnectActivity.class.getName(), i.getComponent().getClassName());
        ConnectActivity c = Robolectric.buildActivity(ConnectActivity.class, i).setup().get();
        TvFixture.waitFor("the connect screen to finish", c::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // Hands the connect screen's OK result back to the launcher, as the framework would when
        // that screen finishes.
        shadowOf(auto.get()).receiveResult(i, Activity.RESULT_OK, null);
        assertEquals(RemoteCtrlActivity.class.getName(), shadowOf(auto.get()).getNextStartedActivity().getComponent().getClassName());
        // Drains the remaining started activities; none of them may be discovery.
        for (Intent s; (s = shadowOf(auto.get()).getNextStartedActivity()) != null; )
            assertNotEquals(DiscoveryActivity.class.getName(), s.getComponent().getClassName());
        assertEquals(token, GlobalSetting.getToken(app));
        // One connect comes from the first session and one from the launcher's reconnect.
        assertEquals(2, f.tv.getLog().stream().filter(s -> s.startsWith("connect ")).count());
        auto.pause().stop().destroy();
    }

    @Test
    public void savedTvThatDoesNotAnswerOpensDiscovery() {
        GlobalSetting.setDeviceId(app, "127.0.0.1");
        ActivityController<AutoConnectActivity> auto = Robolectric.buildActivity(AutoConnectActivity.class).setup();
        // Nothing starts at once; discovery must be started within 10 s of fake main-looper time.
        assertNull(shadowOf(auto.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(DiscoveryActivity.class.getName(), shadowOf(auto.get()).getNextStartedActivity().getComponent().getClassName());
        auto.pause().stop().destroy();
    }
}
