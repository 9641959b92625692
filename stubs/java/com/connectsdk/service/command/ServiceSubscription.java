// Stand-in for Connect SDK's ServiceSubscription: a handle for a subscription.
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {
}
