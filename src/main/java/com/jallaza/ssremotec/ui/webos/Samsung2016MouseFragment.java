/*
 * Drives a Samsung TV pointer from a touch pad and a set of navigation buttons, with what is
 * enabled depending on billing state. onCreateView reads the billing item and expiry time from the
 * application and binds the buttons one of two ways. It builds a gesture detector that turns drags
 * into relative mouse moves and taps into clicks. Only then does it either set up the live touch
 * pad or replace it with a prompt. setupTouchPad obtains the shared mouseControl and connects it,
 * and onDestroyView disconnects it. The billing test is repeated on every tap, so a period that
 * expires while the view is open stops clicks.
 */
package com.jallaza.ssremotec.ui.webos;

import com.connectsdk.service.Samsung2013TVRemoteService;
import com.jallaza.ssremotec.IActivityInterface;
import com.jallaza.ssremotec.ui.common.MouseFragment;

public class Samsung2016MouseFragment extends MouseFragment<Samsung2013TVRemoteService> {

    @Override
    protected float getSensitivity() {
        // Multiplier applied to scroll distances in onScroll: a 10-pixel drag becomes a 21-unit
        // mouse move.
        return 2.1f;
    }

    @Override
    public void openKeyboard() {
        Samsung2013TVRemoteService tv = getService();
        if (tv != null) {
            tv.reportKeyboardShow("");
        }
    }

    @Override
    protected void handleIdleHome(com.connectsdk.service.capability.KeyControl keyControl) {
        if (keyControl != null) {
            // Unlike SamsungMouseFragment, which sends KEY_AV3, idle home here sends the home key;
            // a null capability sends nothing.
            keyControl.sendKeyCode(com.connectsdk.service.samsung.Keycode.KEY_HOME, null);
        }
    }

    @Override
    public String getServiceName() {
        return "Samsung TV";
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        android.view.View v = inflater.inflate(com.jallaza.ssremotec.R.layout.fragment_mouse, container, false);
        com.jallaza.ssremotec.ISmartTvProvider provider = getTvProvider();
        com.connectsdk.device.ConnectableDevice tv = provider.getConnectedDevice();
        if (tv != null) {
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Integer division of the screen width: a 1080-pixel-wide screen gives a tap slop of
            // 83 pixels.
            tapSlop = metrics.widthPixels / 13;

            final com.jallaza.ssremotec.IBillingManager billingManager = (com.jallaza.ssremotec.IBillingManager)getActivity().getApplication();
            purchasedItem = billingManager.getItemInfo();
            // This branch runs when the item is not billable and the expiry time is now or past;
            // the keyboard, arrow and OK touch buttons are enabled only when the device reports
            // the MouseControl.Any capability.
            if (!purchasedItem.isBillable() && (billingManager.getExpiryTime() <= System.currentTimeMillis())) {
                bindTouchButton(v, com.jallaza.ssremotec.R.id.btn_back, true, this);
                bindTouchButton(v, com.jallaza.ssremotec.R.id.btn_exit, true, this);
                bindTouchButton(v, com.jallaza.ssremotec.R.id.btn_home, true, this);
                bindTouchButton(v, com.jallaza.ssremotec.R.id.btn_idlehome, true, this);

                bindTouchButton(v, com.jallaza.ssremotec.R.id.btn_keyboard, tv.hasCapability("MouseControl.Any"), this);
                bindTouchButton(v, com.jallaza.ssremotec.R.id.btn_arrow_up, tv.hasCapability("MouseControl.Any"), this);
                bindTouchButton(v, com.jallaza.ssremotec.R.id.btn_arrow_down, tv.hasCapability("MouseControl.Any"), this);
                bindTouchButton(v, com.jallaza.ssremotec.R.id.btn_arrow_left, tv.hasCapability("MouseControl.Any"), this);
                bindTouchButton(v, com.jallaza.ssremotec.R.id.btn_arrow_right, tv.hasCapability("MouseControl.Any"), this);
                bindTouchButton(v, com.jallaza.ssremotec.R.id.btn_ok, tv.hasCapability("MouseControl.Any"), this);
            } else {
                // Otherwise every button is enabled as a plain button, and the four arrows also
                // get long-press handling.
                bindButton(v, com.jallaza.ssremotec.R.id.btn_back, true, this);
                bindButton(v, com.jallaza.ssremotec.R.id.btn_exit, true, this);
                bindButton(v, com.jallaza.ssremotec.R.id.btn_idlehome, true, this);
                bindButton(v, com.jallaza.ssremotec.R.id.btn_home, true, this);

                bindButton(v, com.jallaza.ssremotec.R.id.btn_keyboard, true, this);
                bindButton(v, com.jallaza.ssremotec.R.id.btn_arrow_up, true, this);
                bindButton(v, com.jallaza.ssremotec.R.id.btn_arrow_down, true, this);
                bindButton(v, com.jallaza.ssremotec.R.id.btn_arrow_left, true, this);
                bindButton(v, com.jallaza.ssremotec.R.id.btn_arrow_right, true, this);
                bindButton(v, com.jallaza.ssremotec.R.id.btn_ok, true, this);
                setupLongPress(v, com.jallaza.ssremotec.R.id.btn_arrow_up);
                setupLongPress(v, com.jallaza.ssremotec.R.id.btn_arrow_down);
                setupLongPress(v, com.jallaza.ssremotec.R.id.btn_arrow_left);
                setupLongPress(v, com.jallaza.ssremotec.R.id.btn_arrow_right);
            }

            // Copied into a final local so the anonymous listener can read it; the value stays
            // fixed for the life of this view.
            final float sensitivity = getSensitivity();
            gestureDetector = new android.support.v4.view.GestureDetectorCompat(getActivity()
                    .getApplicationContext(), new android.view.GestureDetector.OnGestureListener() {

                @Override
                public boolean onDown(android.view.MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(android.view.MotionEvent e) {
                }

                @Override
                public boolean onSingleTapUp(android.view.MotionEvent e) {
                    // Billing is checked again on each tap, not only when the view was built; when
                    // the check fails the tap notifies the activity instead of clicking.
                    if (purchasedItem.isBillable() || (billingManager.getExpiryTime() > System.currentTimeMillis())) {
                        mouseControl.click();
                    } else {
                        IActivityInterface activityInterface = (IActivityInterface)Samsung2016MouseFragment.this.getActivity();
                        activityInterface.notifyActivity();
                    }
                    return true;
                }

                @Override
                public boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2,
                                        float distanceX, float distanceY) {
                    // Android reports distance as previous minus current position, so negating
                    // gives the finger's direction; the cast truncates toward zero, so a 0.4-pixel
                    // step times 2.1 gives 0.84 and moves nothing.
                    int deltaX = (int) (-distanceX * sensitivity);
                    int deltaY = (int) (-distanceY * sensitivity);
                    mouseControl.move(deltaX, deltaY);
                    return true;
                }

                @Override
                public void onLongPress(android.view.MotionEvent e) {
                }

                @Override
                public boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2,
                                       float velocityX, float velocityY) {
                    return false;
                }
            });
            // Without this, holding a finger still would become a long press, after which the
            // detector stops reporting scrolls for the rest of that gesture.
            gestureDetector.setIsLongpressEnabled(false);
            // Same billing test as onSingleTapUp; on failure the stored touchListener consumes
            // every event and taps on the pad go to promptListener instead of the mouse.
            if (purchasedItem.isBillable() || (billingManager.getExpiryTime() > System.currentTimeMillis())) {
                setupTouchPad(v, provider);
            } else {
                touchListener = new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(android.view.View view, android.view.MotionEvent motionEvent) {
                        return true;
                    }
                };
                android.view.View pad = v.findViewById(com.jallaza.ssremotec.R.id.touch_view);
                pad.setOnClickListener(promptListener);
            }

        }
        return v;
    }

    @Override
    protected void setupTouchPad(android.view.View v, com.jallaza.ssremotec.ISmartTvProvider provider) {
        // A release ends the pointer press; taps and moves go through the gesture detector
        touchListener = new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View view, android.view.MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // getAction is compared unmasked, so only the last finger lifting matches, not
                // ACTION_POINTER_UP; the release is sent before the event reaches the gesture
                // detector.
                if (action == android.view.MotionEvent.ACTION_UP) {
                    int cur_x = (int) motionEvent.getX();
                    int cur_y = (int) motionEvent.getY();

                    mouseControl.up(0, 0);
                }
                gestureDetector.onTouchEvent(motionEvent);
                // Returning true keeps this view receiving the rest of the gesture whatever the
                // detector returns, even though onDown returns false.
                return true;
            }
        };
        android.view.View touchPad = v.findViewById(com.jallaza.ssremotec.R.id.touch_view);
        touchPad.setOnTouchListener(touchListener);

        // mouseControl is shared with the gesture callbacks and onDestroyView; without one the pad
        // is hidden with INVISIBLE, which keeps its layout space.
        mouseControl = provider.getMouseControl();
        if (mouseControl != null) {
            mouseControl.connectMouse();
            touchPad.setVisibility(android.view.View.VISIBLE);
        } else {
            touchPad.setVisibility(android.view.View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the connection opened in setupTouchPad; this is skipped when no mouse control was
        // obtained.
        super.onDestroyView();
        if (mouseControl != null) {
            mouseControl.disconnectMouse();
        }
    }
}
