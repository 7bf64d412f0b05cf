// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.DeviceCallback;

/** A processor that other devices call back; its address is known once its server started. */
public interface WPCallback extends WPProcessor {
    DeviceCallback getRegisteredCallback();
}
