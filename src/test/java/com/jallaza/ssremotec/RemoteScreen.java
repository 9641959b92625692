package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Test base: a TV stand-in of one model, and the remote control screen opened to it through the app's screens. */
public abstract class RemoteScreen {
    /**
     * Set by open and null until it runs, which is why close checks each of them.
     */
    TvFixture f;
    ActivityController<RemoteCtrlActivity> c;
    RemoteCtrlActivity a;

    void open(String model, boolean paid) throws Exception {
        // The paid store has to be in place before the remote opens, because the app sets billing
        // up at that point.
        if (paid) PaidStore.install(RuntimeEnvironment.getApplication(), true);
        f = new TvFixture(model);
        c = f.openRemote();
        a = c.get();
        TvFixture.waitFor("the remote control view", () -> a.findViewById(R.id.remote_container) != null, 10000);
    }

    @After
    public void close() {
        try {
            if (c != null) c.pause().stop().destroy();
        } finally {
            if (f != null) f.stop();
        }
    }

    interface Action {
        void run() throws Exception;
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    List<String> since(int n) {
        // Returns a subList view of the entries after the first n, where n is a log size saved
        // before an action.
        List<String> log = f.tv.getLog();
        return log.subList(n, log.size());
    }

    /** Runs the action and waits until the TV logs an entry starting with want; returns that entry. */
    String expect(String want, Action action) throws Exception {
        int n = f.tv.getLog().size();
        action.run();
        // Polls every 20 ms for up to 5 s of real time, rereading every entry logged since the
        // action.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String s : since(n)) {
                if (s.startsWith(want)) {
                    Thread.sleep(150); // the app drops a key sent within 100 ms of the last one
                    return s;
                }
            }
        }
        // fail throws, so the return below is never reached.
        fail("the TV never got " + want + ": " + since(n));
        return null;
    }

    void nothingReachesTv(Action action) throws Exception {
        int n = f.tv.getLog().size();
        action.run();
        // Waits 600 ms of real time and then drains the looper, so a late send would show up
        // before the log is checked.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), since(n));
    }

    /** Shows page p of the remote control pager and returns its view. */
    View page(int p) {
        Fragment remocon = a.getSupportFragmentManager().findFragmentById(R.id.remote_container);
        ((ViewPager) remocon.getView().findViewById(R.id.container)).setCurrentItem(p);
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // and that tag is how page p's fragment is found.
        return remocon.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + p).getView();
    }

    View tab(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the view of whatever fragment the tab click put in the remote container.
        return a.getSupportFragmentManager().findFragmentById(R.id.remote_container).getView();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0, so each call is a single event
        // at (x, y).
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }
}
