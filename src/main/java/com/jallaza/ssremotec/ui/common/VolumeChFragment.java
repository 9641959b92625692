/*
 * Base for volume and channel pads. It provides key senders for back, channel step and mute, and a
 * long-press repeat for buttons. Subclasses handle the color, power and exit keys and call
 * setupLongPress on the buttons they want repeated.
 */
package com.jallaza.ssremotec.ui.common;

import android.view.View;
import android.widget.ImageButton;

import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.samsung.Keycode;

public abstract class VolumeChFragment<T> extends BaseRemoteFragment<T> implements View.OnClickListener {

    /**
     * The long press clicks at once and then every 250 ms while the button stays pressed, then
     * redraws it once released. Returning true consumes the long click, so no extra click fires on
     * release. The id must name an ImageButton in root.
     */
    protected void setupLongPress(View root, int id) {
        final ImageButton button = (ImageButton) root.findViewById(id);
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (button.isPressed()) {
                            button.postDelayed(this, 250);
                            button.performClick();
                        } else {
                            button.postInvalidate();
                            button.invalidate();
                        }
                    }
                };
                button.post(r);
                return true;
            }
        });
    }

    protected void sendBack(KeyControl keyControl) {
        keyControl.back(null);
    }

    /**
     * true sends channel up and false sends channel down, one step per call.
     */
    protected void sendChannelStep(KeyControl tvControl, boolean isUp) {
        if (isUp) {
            tvControl.sendKeyCode(Keycode.KEY_CHUP, null);
        } else {
            tvControl.sendKeyCode(Keycode.KEY_CHDOWN, null);
        }
    }

    protected void sendMute(KeyControl keyControl) {
        keyControl.sendKeyCode(Keycode.KEY_MUTE, null);
    }

    /**
     * This takes only the root view, so it does not override Fragment.onViewCreated(View, Bundle)
     * and runs only when a subclass calls it.
     */
    protected void onViewCreated(View root) {
    }

    protected abstract void handleColorKey(int id);

    protected abstract void handlePowerKey(KeyControl keyControl);

    protected abstract void handleExit();
}
