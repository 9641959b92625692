package com.jallaza.fabprogress.listeners;

public interface FABProgressListener {
    void onFABProgressAnimationEnd();
}
