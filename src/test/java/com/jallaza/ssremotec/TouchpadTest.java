/*
 * Checks the remote's touchpad tab against FakeTvs of several model years. With the paid flag,
 * taps, drags, arrow buttons and OK must reach the TV in each model's protocol, and a 2013 drag
 * must lift where the cursor stopped. Without it, a tap or an arrow opens the upgrade reminder and
 * nothing reaches the TV. A last test calls the 2013 service's text and touchpad methods with no
 * connection and requires that no thread dies of an uncaught exception.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;

import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.config.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TouchpadTest extends RemoteScreen {

    /** Taps, drags, presses the arrows and OK on the paid touchpad; click is what a tap sends in the model's protocol. */
    void touchpadReachesTheTv(String model, String click) throws Exception {
        open(model, true);
        View mouse = tab(R.id.tab_mouse);
        View pad = mouse.findViewById(R.id.touch_view);
        expect(click, () -> {
            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pad, MotionEvent.ACTION_UP, 100, 100);
        });
        // Four moves 100 ms apart step the finger by (40, 20), from (100, 100) to (260, 180) where
        // it lifts, so the TV must report a nonzero move.
        String move = expect("mouse ", () -> {
            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            for (int i = 1; i <= 4; i++) {
                Thread.sleep(100);
                touch(pad, MotionEvent.ACTION_MOVE, 100 + 40 * i, 100 + 20 * i);
            }
            touch(pad, MotionEvent.ACTION_UP, 260, 180);
        });
        assertNotEquals("mouse 0,0", move);
        // ids and keys run in parallel: button i must send KEY_ plus keys[i], and OK sends ENTER.
        int[] ids = {R.id.btn_arrow_up, R.id.btn_arrow_down, R.id.btn_arrow_left, R.id.btn_arrow_right, R.id.btn_ok};
        String[] keys = {"UP", "DOWN", "LEFT", "RIGHT", "ENTER"};
        for (int i = 0; i < ids.length; i++) {
            expect("key KEY_" + keys[i], mouse.findViewById(ids[i])::performClick);
        }
    }

    @Test
    public void paidTouchpadOf2013() throws Exception {
        touchpadReachesTheTv("UE40F6400", "key KEY_ENTER");
    }

    @Test
    public void paidTouchpadOf2014() throws Exception {
        touchpadReachesTheTv("UE40H6400", "key KEY_ENTER");
    }

    @Test
    public void paidTouchpadOf2017() throws Exception {
        touchpadReachesTheTv("UE55MU7000", "click");
    }

    /** Drags along y = 100 from x0 to x1; returns the x of each position the TV got, the lift last. */
    List<Integer> drag(View pad, int x0, int x1) throws Exception {
        // The log length before the drag marks where this drag's entries begin.
        int n = f.tv.getLog().size();
        expect("mouse-up ", () -> {
            touch(pad, MotionEvent.ACTION_DOWN, x0, 100);
            for (int i = 1; i <= 4; i++) {
                Thread.sleep(100);
                // Steps are integer quarters: 100 to 200 gives 125, 150, 175, 200, and 300 to 200
                // gives 275, 250, 225, 200.
                touch(pad, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 100);
            }
            Thread.sleep(100);
            touch(pad, MotionEvent.ACTION_UP, x1, 100);
        });
        List<Integer> xs = new ArrayList<Integer>();
        // Takes the text between the first space and the first comma of each mouse or mouse-up
        // entry, so an entry such as mouse-up 200,100 gives 200.
        for (String s : since(n)) if (s.startsWith("mouse")) xs.add(Integer.parseInt(s.substring(s.indexOf(' ') + 1, s.indexOf(','))));
        return xs;
    }

    @Test
    public void dragsOf2013LiftWhereTheCursorIsAndANewDragCanGoBackLeft() throws Exception {
        open("UE40F6400", true);
        View pad = tab(R.id.tab_mouse).findViewById(R.id.touch_view);
        List<Integer> right = drag(pad, 100, 200);
        int lift = right.get(right.size() - 1);
        // The lift must report the x of the last move. Every x of a second drag that starts right
        // of the lift and runs left must stay below it, so reported positions follow the cursor
        // rather than where the finger lands.
        assertEquals(right.get(right.size() - 2).intValue(), lift);
        for (int x : drag(pad, 300, 200)) assertTrue(x + " after a lift at " + lift, x < lift);
    }

    @Test
    public void unpaidTapOpensTheUpgradeReminderAndNothingReachesTheTv() throws Exception {
        open("UE40J6200", false);
        View mouse = tab(R.id.tab_mouse);
        View pad = mouse.findViewById(R.id.touch_view);
        FragmentManager fm = a.getSupportFragmentManager();
        nothingReachesTv(() -> {
            touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pad, MotionEvent.ACTION_UP, 100, 100);
        });
        assertNotNull(fm.findFragmentByTag("fragment_upgrade_remind_alert"));
        // Removing the reminder with commitNow makes the next check prove that the arrow press
        // opens it again.
        fm.beginTransaction().remove(fm.findFragmentByTag("fragment_upgrade_remind_alert")).commitNow();
        nothingReachesTv(mouse.findViewById(R.id.btn_arrow_up)::performClick);
        assertNotNull(fm.findFragmentByTag("fragment_upgrade_remind_alert"));
    }

    /** Text and touchpad calls on a service with no connection (none yet, or after a disconnect) crash no thread. */
    @Test
    public void textAndTouchpadWithoutAConnectionCrashNothing() throws Exception {
        // The list is copy-on-write because the handler runs on whichever thread dies. The old
        // default handler is put back in finally so later tests keep it.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            Samsung2013TVRemoteService s = new Samsung2013TVRemoteService(new ServiceConfig("tv"));
            s.sendText("hello");
            s.click();
            s.move(10, 10);
            s.up(10, 10);
            s.move(new PointF(10, 10));
            // Half a second lets work these calls hand to other threads fail while the collecting
            // handler is still installed.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals(Collections.emptyList(), crashes);
    }
}
