/*
 * Drives the app from start to finish as a console run: launcher, discovery, connect, then the
 * remote. It prints each screen's visible texts and, at the end, what the TV received. Screens
 * hand over through the intents and results Robolectric records. The connect screen's result is
 * delivered back to discovery, and the remote is built from the next intent discovery has started.
 * The fixture is stopped in the finally block even when a step throws.
 */
package com.jallaza.ssremotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallaza.ssremotec.tvstub.FakeStore;
import com.jallaza.ssremotec.util.GlobalSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start command here: starts a TV stand-in (model from -Dtv.model, default UE40F6400) and registers
 * the store stand-in as a phone's store would, runs the manifest's launcher activity in Robolectric and prints
 * what each screen shows as the app goes. -Dlaunch.count sets the stored launch count first (6 shows the
 * 7th-launch rate prompt). Run with: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        TvFixture f = new TvFixture(System.getProperty("tv.model", "UE40F6400"));
        Application app = RuntimeEnvironment.getApplication();
        FakeStore.install(app, new FakeStore());
        // Integer.getInteger reads the same property as a number. The count is stored before the
        // launcher is built, and only when the property is set.
        if (System.getProperty("launch.count") != null) GlobalSetting.setLaunchCount(app, Integer.getInteger("launch.count"));
        try {
            Activity launcher = Robolectric.buildActivity(AutoConnectActivity.class).setup().get();
            // Robolectric only records the launcher's next activity without starting it, so just
            // its class name is printed.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            print("launcher -> " + next.getComponent().getShortClassName(), launcher);
            ActivityController<DiscoveryActivity> d = f.discover();
            print("discovery", d.get());
            ActivityController<ConnectActivity> c = TvFixture.tapFirstRow(d);
            print("connect", c.get());
            f.awaitConnected(c.get());
            print("connect, done", c.get());
            // Hands the connect screen's result code and intent back to discovery, as the platform
            // would when that screen finishes.
            shadowOf(d.get()).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            Activity remote = Robolectric.buildActivity(RemoteCtrlActivity.class, shadowOf(d.get()).getNextStartedActivity()).setup().get();
            // The remote counts as ready once R.id.bottomBar exists, waited on for up to 10 s.
            TvFixture.waitFor("the remote's main view", () -> remote.findViewById(R.id.bottomBar) != null, 10000);
            print("remote control", remote);
            // The rate prompt, if one was made, is the latest dialog Robolectric recorded, and it
            // is printed only while showing.
            Dialog rate = ShadowDialog.getLatestDialog();
            if (rate != null && rate.isShowing()) print("rate prompt", rate.getWindow().getDecorView());
            System.out.println("TV received: " + f.tv.getLog());
        } finally {
            f.stop();
        }
    }

    /**
     * Labels the screen with the activity's simple class name and prints its whole window,
     * starting from the decor view.
     */
    private static void print(String screen, Activity a) {
        print(screen + " (" + a.getClass().getSimpleName() + ")", a.getWindow().getDecorView());
    }

    private static void print(String screen, View root) {
        StringBuilder sb = new StringBuilder("== " + screen + "\n");
        texts(root, sb);
        System.out.println(sb);
    }

    /**
     * Depth-first walk. An invisible view skips its whole subtree, and each TextView with text,
     * buttons included, adds one indented line in child order.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
