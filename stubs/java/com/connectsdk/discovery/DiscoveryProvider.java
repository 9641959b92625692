// Stand-in for Connect SDK's DiscoveryProvider: finds services for the filters given to it and
// hands each to DiscoveryManager.onServiceFound. Made with a (DiscoveryManager) constructor.
package com.connectsdk.discovery;

public interface DiscoveryProvider {
    void addDeviceFilter(DiscoveryFilter filter);

    void start();

    void stop();
}
