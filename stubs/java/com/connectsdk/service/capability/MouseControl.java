// Stand-in for Connect SDK's MouseControl: pointer on the TV screen.
package com.connectsdk.service.capability;

import android.graphics.PointF;

public interface MouseControl extends CapabilityMethods {
    String Any = "MouseControl.Any";
    /**
     * Lists only Any, unlike Connect SDK, which also names connect, move, click and scroll.
     */
    String[] Capabilities = { Any };

    MouseControl getMouseControl();
    CapabilityPriorityLevel getMouseControlCapabilityLevel();
    void connectMouse();
    void disconnectMouse();
    void click();
    void move(int dx, int dy);
    void up(int dx, int dy);
    void move(PointF distance);
    void scroll(double dx, double dy);
    void scroll(PointF distance);
}
