/*
 * Reuses the 2013 remote service unchanged and only supplies a discovery filter. The filter
 * matches devices of the IPControlServer type under the "Samsung TV" service id.
 */
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

public class Samsung2018TVRemoteService extends Samsung2013TVRemoteService {

    public Samsung2018TVRemoteService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public Samsung2018TVRemoteService(ServiceConfig serviceConfig) {
        super(serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("Samsung TV", "urn:samsung.com:device:IPControlServer:1");
    }

}
