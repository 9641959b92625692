// Stand-in for Connect SDK's CapabilityMethods: base of the capability interfaces.
package com.connectsdk.service.capability;

public interface CapabilityMethods {
    enum CapabilityPriorityLevel { NOT_SUPPORTED, HIGH }

    CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz);
}
