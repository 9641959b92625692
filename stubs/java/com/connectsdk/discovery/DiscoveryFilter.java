// Stand-in for Connect SDK's DiscoveryFilter: a service ID and the SSDP search target (ST) that finds it.
package com.connectsdk.discovery;

public class DiscoveryFilter {
    final String serviceId, serviceFilter;

    public DiscoveryFilter(String serviceId, String serviceFilter) {
        this.serviceId = serviceId;
        this.serviceFilter = serviceFilter;
    }

    public String getServiceId() { return serviceId; }
    public String getServiceFilter() { return serviceFilter; }
}
