/*
 * Reuses the 2013 remote service unchanged and only supplies a discovery filter. The filter
 * matches UPnP MediaRenderer devices under the "Samsung TV" service id.
 */
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

public class SamsungDLNARemoteService extends Samsung2013TVRemoteService {

    public SamsungDLNARemoteService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public SamsungDLNARemoteService(ServiceConfig serviceConfig) {
        super(serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("Samsung TV", "urn:schemas-upnp-org:device:MediaRenderer:1");
    }

}
