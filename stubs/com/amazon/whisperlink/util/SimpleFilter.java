// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;

/** Ready-made filters for registrar look-ups. */
public final class SimpleFilter {
    private SimpleFilter() {
    }

    /** Services with this id, on any device. */
    public static class ServiceIdFilter extends DescriptionFilter {
        public ServiceIdFilter(String serviceId) {
            super(serviceId);
        }
    }

    /** The service with this id on one device. */
    public static class ServiceIdDeviceFilter extends DescriptionFilter {
        public ServiceIdDeviceFilter(String serviceId, Device device) {
            super(serviceId);
            setDeviceUuid(device.getUuid());
        }
    }
}
