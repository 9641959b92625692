/*
 * Builds a Samsung TV touch-pad screen that turns drags on the pad into pointer moves, taps into
 * clicks and button presses into keys. onCreateView decides access from the billing item's
 * billable flag or an expiry time still ahead. With access, controls are bound through bindButton
 * with long-press arrows and the pad is wired by setupTouchPad; without it, controls go through
 * bindTouchButton and a pad click runs promptListener. The gesture callbacks share lastX, lastY
 * and lastScrollTime, sending drags in 7 px steps no more often than once per 66 ms.
 * gestureDetector must exist before setupTouchPad runs, and the mouse it connects is disconnected
 * in onDestroyView.
 */
package com.jallaza.ssremotec.ui.webos;

import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.samsung.Keycode;
import com.jallaza.ssremotec.IActivityInterface;
import com.jallaza.ssremotec.IBillingManager;
import com.jallaza.ssremotec.ISmartTvProvider;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.ui.common.MouseFragment;

public class Samsung2015MouseFragment extends MouseFragment<Samsung2013TVRemoteService> {

    /**
     * Finger position the next step is measured from. onDown sets it, and onScroll advances it
     * only by the pixels already turned into moves.
     */
    float lastX, lastY;
    /**
     * Throttle clock for onScroll. Starting it at construction means scrolls in the first 66 ms
     * after the fragment is built send no move.
     */
    private long lastScrollTime;

    public Samsung2015MouseFragment() {
        lastScrollTime = System.currentTimeMillis();
    }

    @Override
    protected float getSensitivity() {
        // onScroll does not read this value; its step size is the fixed divisor 7.
        return 2.1f;
    }

    @Override
    public void openKeyboard() {
        Samsung2013TVRemoteService service = getService();
        if (service != null) {
            // Skipped when getService returns null.
            service.reportKeyboardShow("");
        }
    }

    @Override
    protected void handleIdleHome(KeyControl keycontrol) {
        if (keycontrol != null) {
            // On this model idle home sends KEY_HOME, while Samsung2014MouseFragment sends
            // KEY_CONTENTS here. A null key control is ignored.
            keycontrol.sendKeyCode(Keycode.KEY_HOME, null);
        }
    }

    @Override
    public String getServiceName() {
        return "Samsung TV";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Uses the same layout as Samsung2014MouseFragment. When no device is connected, the
        // layout is returned without this method binding anything.
        View root = inflater.inflate(R.layout.fragment_mouse_2014, container, false);

        ISmartTvProvider tvProvider = getTvProvider();
        ConnectableDevice tv = tvProvider.getConnectedDevice();
        if (tv != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();

            // The slop is a thirteenth of the screen width in whole pixels: 720 px gives 55 (720 /
            // 13 = 55.38, truncated).
            tapSlop = dm.widthPixels / 13;

            // The cast requires the Application object to implement IBillingManager and throws
            // ClassCastException otherwise.
            IBillingManager billingManager = (IBillingManager) getActivity().getApplication();

            purchasedItem = billingManager.getItemInfo();
            // Full controls when purchased or while the expiry time has not passed
            if (purchasedItem.isBillable() || (billingManager.getExpiryTime() > System.currentTimeMillis())) {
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
                // Back, exit, home and idle home are passed true here. Keyboard, arrows and OK are
                // passed the device's MouseControl.Any capability.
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

            getSensitivity();

            // Kept in the inherited field, where the listener built in setupTouchPad finds it.
            gestureDetector = new GestureDetectorCompat(getActivity().getApplicationContext(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Resetting the anchor on every touch-down keeps a new drag from jumping by
                    // the offset left from the last one.
                    lastX = e.getX();
                    lastY = e.getY();
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    // Re-checked per tap, so once the expiry time passes a tap calls
                    // notifyActivity instead of clicking, even on a pad set up with access.
                    if (purchasedItem.isBillable() || (billingManager.getExpiryTime() > System.currentTimeMillis())) {
                        mouseControl.click();
                    } else {
                        IActivityInterface activityInterface = (IActivityInterface) getActivity();
                        activityInterface.notifyActivity();
                    }
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    long now = System.currentTimeMillis();


                    // Events closer than 66 ms to the last accepted move are skipped without
                    // moving the anchor, so their distance carries into the next move. Example:
                    // anchor 50, finger at 31 after the gap gives deltaX -19, which moves -2; the
                    // anchor becomes 36, leaving -5 px for later.
                    if (now - lastScrollTime > 66){
                        int deltaX = (int) ( (e2.getX() - lastX) );
                        int deltaY = (int) ( (e2.getY() - lastY) );
                        // Integer division by 7 truncates toward zero: a 20 px drag moves 2 and a
                        // 6 px drag moves 0. The anchor advances only by the pixels moved, so the
                        // leftover pixels are carried over to the next move.
                        mouseControl.move( deltaX/7, deltaY /7);

                        lastScrollTime = now;

                        lastX += deltaX / 7 * 7;
                        lastY += deltaY / 7 * 7;

                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            // With long press enabled, GestureDetector stops sending scrolls after a press is held
            // still long enough; disabling it keeps slow drags moving the pointer.
            gestureDetector.setIsLongpressEnabled(false);

            if (purchasedItem.isBillable() || (billingManager.getExpiryTime() > System.currentTimeMillis())) {
                setupTouchPad(root, tvProvider);
            } else {
                // Without access the touch pad ignores touches and only prompts on click
                touchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                };

                View touchPad = root.findViewById(R.id.touch_view);
                touchPad.setOnClickListener(promptListener);


            }
        }

        return root;
    }

    @Override
    protected void setupTouchPad(View view, ISmartTvProvider tvProvider) {
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The up goes to the TV before the detector handles the same event, so on a tap
                // up(0, 0) is sent before click().
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    mouseControl.up(0, 0);
                }
                // The detector's return value is not used; returning true keeps the rest of the
                // gesture coming to this listener.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        };

        View touchPad = view.findViewById(R.id.touch_view);
        touchPad.setOnTouchListener(touchListener);

        // Fetched after the listener is installed, which is fine because the listener reads the
        // field per event. With no mouse control the pad is hidden and receives no touches.
        mouseControl = tvProvider.getMouseControl();
        if (mouseControl != null) {
            mouseControl.connectMouse();
            touchPad.setVisibility(View.VISIBLE);
        } else {
            touchPad.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes connectMouse from setupTouchPad. The null check covers views where setupTouchPad
        // did not run or found no mouse control.
        if (mouseControl != null) {
            mouseControl.disconnectMouse();
        }
    }
}
