/*
 * Touchpad and navigation remote that runs either in live mode or in a prompt mode. The mode is
 * picked when the view is built: live when the billing item is billable or the billing expiry time
 * is still ahead. The same check is repeated when OK, an arrow or a long press is handled. In live
 * mode the touch view feeds a GestureDetectorCompat, and its callbacks share the down point, tap
 * flag and cursor origin with the touch listener; moves, clicks and lifts go to the provider's
 * MouseControl. In prompt mode the controls call notifyActivity on the hosting IActivityInterface.
 * Idle home, keyboard and pointer sensitivity come from the subclass.
 */
package com.jallaza.ssremotec.ui.common;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.samsung.Keycode;
import com.jallaza.ssremotec.IActivityInterface;
import com.jallaza.ssremotec.IBillingManager;
import com.jallaza.ssremotec.ISmartTvProvider;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.util.tinacbilling.IItemInfo;

public abstract class MouseFragment<T> extends BaseRemoteFragment<T> implements View.OnClickListener {

    /**
     * Unscaled view coordinates of the most recent down, set in onDown.
     */
    private int downX;
    private int downY;
    /**
     * Wall-clock milliseconds of the most recent down.
     */
    private long downTime;
    private View.OnClickListener noopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //do nothing
        }
    };
    /**
     * Cursor origin that scaled touch positions are added to. It starts at 1920*10 by 1080*10,
     * which is 19200 by 10800, moves back by the scaled down position on each down and forward by
     * the scaled lift position on each ACTION_UP, so each gesture moves it by its scaled drag.
     */
    private int cursorX = 1920 * 10;
    private int cursorY = 1080 * 10;
    /**
     * Assigned only in setupTouchPad; stays null in prompt mode and when the provider offers no
     * mouse control.
     */
    protected MouseControl mouseControl;

    protected View.OnTouchListener touchListener;
    /**
     * One thirteenth of the screen width in pixels; for a 1080 px wide screen that is 1080 / 13 =
     * 83.
     */
    protected int tapSlop;
    protected GestureDetectorCompat gestureDetector;

    /**
     * Set on every down and cleared in onScroll once the movement exceeds tapSlop.
     */
    private boolean isTapCandidate = false;
    /**
     * Set in onCreateView only after a device is found; the click and long-press paths dereference
     * it and depend on that.
     */
    protected IItemInfo purchasedItem;

    public MouseFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mouse, container, false);

        ISmartTvProvider provider = getTvProvider();
        // The early return below leaves every button unbound and the pad without a listener, and
        // it also leaves purchasedItem and gestureDetector unset.
        ConnectableDevice tv = provider.getConnectedDevice();

        if (tv == null)
            return root;

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        tapSlop = metrics.widthPixels / 13;

        // The Application must also implement IBillingManager, or this cast throws
        // ClassCastException.
        IBillingManager billingManager =
                (IBillingManager)this.getActivity().getApplication();
        purchasedItem = billingManager.getItemInfo();

        // Controls work only with a purchase or before the expiry time; otherwise they show the prompt
        if(purchasedItem.isBillable() ||
                billingManager.getExpiryTime() > System.currentTimeMillis()) {
            bindButton(root, R.id.btn_back, true, this);
            bindButton(root, R.id.btn_exit, true, this);
            bindButton(root, R.id.btn_idlehome, true, this);
            bindButton(root, R.id.btn_home, true, this);
            bindButton(root, R.id.btn_keyboard, true, this);
            bindButton(root, R.id.btn_arrow_up, true, this);
            bindButton(root, R.id.btn_arrow_down, true, this);
            bindButton(root, R.id.btn_arrow_left, true, this);
            bindButton(root, R.id.btn_arrow_right, true, this);
            bindButton(root, R.id.btn_ok, true, this);

            setupLongPress(root, R.id.btn_arrow_up);
            setupLongPress(root, R.id.btn_arrow_down);
            setupLongPress(root, R.id.btn_arrow_left);
            setupLongPress(root, R.id.btn_arrow_right);
        } else {
            // bindTouchButton ignores the listener passed in and attaches promptListener. The
            // keyboard, arrow and OK buttons are shown only when the device reports the
            // "MouseControl.Any" capability.
            bindTouchButton(root, R.id.btn_back, true, this);
            bindTouchButton(root, R.id.btn_exit, true, this);
            bindTouchButton(root, R.id.btn_home, true, this);
            bindTouchButton(root, R.id.btn_idlehome, true, this);
            bindTouchButton(root, R.id.btn_keyboard, tv.hasCapability("MouseControl.Any"), this);
            bindTouchButton(root, R.id.btn_arrow_up, tv.hasCapability("MouseControl.Any"), this);
            bindTouchButton(root, R.id.btn_arrow_down, tv.hasCapability("MouseControl.Any"), this);
            bindTouchButton(root, R.id.btn_arrow_left, tv.hasCapability("MouseControl.Any"), this);
            bindTouchButton(root, R.id.btn_arrow_right, tv.hasCapability("MouseControl.Any"), this);
            bindTouchButton(root, R.id.btn_ok, tv.hasCapability("MouseControl.Any"), this);
        }

        // Captured once for the gesture callbacks, whereas the touch listener calls getSensitivity
        // on every lift; the two scalings agree only while it keeps returning the same value.
        final float sensitivity = getSensitivity();

        gestureDetector =
                new GestureDetectorCompat(this.getActivity().getApplicationContext(),
                        new GestureDetector.OnGestureListener() {
                            @Override
                            public boolean onDown(MotionEvent event) {
                                downTime = System.currentTimeMillis();
                                isTapCandidate = true;
                                downX = (int) event.getX();
                                downY = (int) event.getY();
                                // Subtracting the scaled down point makes origin plus scaled
                                // current point move by the drag alone. With sensitivity 2 and
                                // origin 19200, a down at x = 100 leaves 19000, and a scroll to x
                                // = 150 moves to 19000 + 300 = 19300, that is 100 past the old
                                // origin.
                                cursorX -= (int) (downX * sensitivity);
                                cursorY -= (int) (downY * sensitivity);

                                // The touch listener ignores the detector's return value, so
                                // returning false here does not stop scroll or tap detection.
                                return false;
                            }

                            @Override
                            public void onShowPress(MotionEvent motionEvent) {

                            }

                            @Override
                            public boolean onSingleTapUp(MotionEvent motionEvent) {
                                mouseControl.click();

                                return true;
                            }

                            @Override
                            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                                // e2 is the latest event; the incremental distance arguments are
                                // ignored, and the absolute position is rebuilt from the origin
                                // each time.
                                int x = (int) (e2.getX() * sensitivity);
                                int y = (int) (e2.getY() * sensitivity);
                                mouseControl.move(cursorX + x, cursorY + y);

                                if (isTapCandidate) {
                                    if (Math.abs(downX - x) > tapSlop ||
                                            Math.abs(downY - y) > tapSlop) {
                                        isTapCandidate = false;
                                    }
                                }
                                return true;
                            }

                            @Override
                            public void onLongPress(MotionEvent motionEvent) {

                            }

                            @Override
                            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                return false;
                            }
                        });
        // With long press enabled, a finger held still past the timeout would put the detector in
        // long-press state and suppress onScroll for the rest of that gesture.
        gestureDetector.setIsLongpressEnabled(false);

        if (purchasedItem.isBillable() ||
                billingManager.getExpiryTime() > System.currentTimeMillis()) {
            setupTouchPad(root, provider);
        } else {
            // In prompt mode this listener only swallows events and is never attached; the pad
            // gets promptListener as its click listener instead.
            touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            };
            View touchPad = root.findViewById(R.id.touch_view);
            touchPad.setOnClickListener(promptListener);
        }

        return root;
    }

    /**
     * Must run after gestureDetector is created, because the listener forwards every event to it.
     * connectMouse is called once for each view creation.
     */
    protected void setupTouchPad(View root, ISmartTvProvider provider) {
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                // On lift, the origin moves by the scaled lift point so the next gesture continues
                // from there: with sensitivity 2, an origin of 19200 lifted at x = 300 becomes 19800.
                if (action == MotionEvent.ACTION_UP) {
                    int x = (int) (event.getX() * getSensitivity());
                    int y = (int) (event.getY() * getSensitivity());

                    // The lift is sent at the final position, which then becomes the origin for
                    // the next gesture.
                    mouseControl.up(cursorX + x, cursorY + y);
                    cursorX = cursorX + x;
                    cursorY = cursorY + y;

                    if (isTapCandidate) {
                        long currTime = SystemClock.currentThreadTimeMillis();
                        if (currTime - downTime < 100) {
                        }
                    }
                }

                // The up event is handled above before it reaches the detector, so the origin is
                // already updated when onSingleTapUp sends its click. Returning true keeps the
                // view receiving the rest of each gesture.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        };

        View touchPad = root.findViewById(R.id.touch_view);
        touchPad.setOnTouchListener(touchListener);


        mouseControl = provider.getMouseControl();
        if (mouseControl != null) {
            mouseControl.connectMouse();
            touchPad.setVisibility(View.VISIBLE);
        } else {
            // An INVISIBLE view gets no touches, so the gesture callbacks that use mouseControl
            // are not reached through the pad when it is null.
            touchPad.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the same visibility rule as bindButton, but always attaches promptListener instead
     * of the given listener.
     */
    public void bindTouchButton(View root, int id, boolean enable, View.OnClickListener onClickListener) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            view.setOnClickListener(promptListener);
        }
    }

    protected View.OnClickListener promptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The hosting activity must implement IActivityInterface, or this cast throws.
            IActivityInterface activityInterface = (IActivityInterface)getActivity();
            activityInterface.notifyActivity();
        }
    };

    @Override
    public void onClick(View v) {
        ConnectableDevice tv = getTvProvider().getConnectedDevice();
        if (tv == null)
            return;

        // This device KeyControl only gates the click and is handed to handleIdleHome; the other
        // key senders fetch their own from the provider.
        KeyControl keyControl = tv.getCapability(KeyControl.class);
        if (keyControl == null)
            return;

        switch(v.getId()) {
            case R.id.btn_exit:
                sendExitKey();
                break;
            case R.id.btn_back:
                sendBackKey();
                break;
            case R.id.btn_idlehome:
                handleIdleHome(keyControl);
                break;
            case R.id.btn_ok:
                IBillingManager billingManager = (IBillingManager)this.getActivity().getApplication();
                // Checking again at click time means that once the expiry time passes while the
                // view is open, OK shows the prompt instead of sending the key.
                if(purchasedItem.isBillable() ||
                        billingManager.getExpiryTime() > System.currentTimeMillis()) {
                    sendOkKey();
                } else {
                    IActivityInterface activityInterface = (IActivityInterface)getActivity();
                    activityInterface.notifyActivity();
                }
                break;
            case R.id.btn_keyboard:
                openKeyboard();
                break;
            case R.id.btn_arrow_up:
            case R.id.btn_arrow_down:
            case R.id.btn_arrow_left:
            case R.id.btn_arrow_right:
                handleArrowKey(v.getId());
                break;
        }
    }

    private void handleArrowKey(int id) {
        IBillingManager billingManager = (IBillingManager)this.getActivity().getApplication();
        // The arrows repeat the purchase or expiry check on every call, including the repeated
        // clicks from setupLongPress.
        if (purchasedItem.isBillable() ||
                billingManager.getExpiryTime() > System.currentTimeMillis()) {
            KeyControl keyControl = getTvProvider().getKeyControl();
            switch (id) {
                case R.id.btn_arrow_up:
                    keyControl.up(null);
                    break;
                case R.id.btn_arrow_down:
                    keyControl.down(null);
                    break;
                case R.id.btn_arrow_left:
                    keyControl.left(null);
                    break;
                case R.id.btn_arrow_right:
                    keyControl.right(null);
                    break;
            }
        } else {
            IActivityInterface activityInterface = (IActivityInterface)getActivity();
            activityInterface.notifyActivity();
        }
    }

    protected abstract void handleIdleHome(KeyControl keyControl);

    /**
     * In live mode a long press on an arrow starts a repeat. Returning true consumes the long
     * click, so no extra click fires on release. The runnable clicks at once and then every 700 ms
     * while the button stays pressed, and redraws it once it is released.
     */
    protected void setupLongPress(View root, int id) {
        final ImageButton button = (ImageButton) root.findViewById(id);
        final IBillingManager billingManager = (IBillingManager)this.getActivity().getApplication();

        if(purchasedItem.isBillable() ||
                billingManager.getExpiryTime() > System.currentTimeMillis()) {
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if(purchasedItem.isBillable() ||
                            billingManager.getExpiryTime() > System.currentTimeMillis()) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                if (button.isPressed()) {
                                    // The next run is scheduled before the click is performed, so
                                    // the repeat interval does not include the time the click
                                    // takes.
                                    button.postDelayed(this, 700);
                                    button.performClick();
                                } else {
                                    button.postInvalidate();
                                    button.invalidate();
                                }
                            }
                        };
                        button.post(r);
                    }
                    return true;
                }
            });
        }


    }

    private void sendExitKey() {
        KeyControl keyControl = getTvProvider().getKeyControl();
        if (keyControl != null) {
            keyControl.sendKeyCode(Keycode.KEY_EXIT, null);
        }
    }

    private void sendBackKey() {
        KeyControl keyControl = getTvProvider().getKeyControl();
        if (keyControl != null) {
            keyControl.back(null);
        }
    }

    private void sendOkKey() {
        KeyControl keyControl = getTvProvider().getKeyControl();
        if (keyControl != null) {
            keyControl.ok(null);
        }
    }

    /**
     * The factor that maps view pixels to mouse coordinates; with 2, a 100 px drag moves the
     * pointer 200 units.
     */
    protected abstract float getSensitivity();

    /**
     * Invoked from onClick when the keyboard button is pressed.
     */
    public abstract void openKeyboard();
}
