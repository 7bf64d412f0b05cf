// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.DeviceCallback;

/** A callback processor; its WPServer fills in where it is reached when it starts. */
public abstract class DefaultCallback implements WPCallback {
    volatile DeviceCallback registered;

    @Override
    public DeviceCallback getRegisteredCallback() {
        return registered;
    }
}
