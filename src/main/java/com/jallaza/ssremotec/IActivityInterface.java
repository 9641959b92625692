/*
 * Declares a single no-argument callback for notifying an activity.
 */
package com.jallaza.ssremotec;

public interface IActivityInterface {
    void notifyActivity();
}
