// Stand-in for Connect SDK's URLServiceSubscription: a subscription kept at a URL.
package com.connectsdk.service.command;

public interface URLServiceSubscription<T> extends ServiceSubscription<T> {
}
