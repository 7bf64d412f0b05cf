// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

/** Helpers over this process's platform. */
public final class WhisperLinkUtil {
    private WhisperLinkUtil() {
    }

    /** A server for the processors on a free loopback port. */
    public static WPServer createDefaultServer(WPProcessor[] processors, int threads) {
        return new WPServer(processors, threads, 0);
    }

    /** This process's device; without its routes unless asked for. */
    public static Device getLocalDevice(boolean withRoutes) {
        Device device = new Device(WhisperLinkPlatform.localDevice());
        if (!withRoutes) {
            device.unsetRoutes();
        }
        return device;
    }

    public static boolean isLocalDevice(Device device) {
        return device != null && WhisperLinkPlatform.localDevice().getUuid().equals(device.getUuid());
    }

    /** The device as the registrar knows it now, or null. */
    public static Device getDevice(String uuid) {
        return WhisperLinkPlatform.knownDevice(uuid);
    }

    /** The first service the registrar knows that passes the filter, or null. */
    public static Description quickDescriptionLookup(DescriptionFilter filter) {
        return WhisperLinkPlatform.lookup(filter);
    }

    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection() {
        return new Connection<>(WhisperLinkPlatform.localDevice(),
                WhisperLinkPlatform.registrarDescription(), new Registrar.Client.Factory());
    }

    public static String getFormattedDeviceCallback(DeviceCallback callback) {
        Description service = callback.getCallbackService();
        return (callback.getDevice() == null ? "?" : callback.getDevice().getUuid()) + "/"
                + (service == null ? "?" : service.getSid() + ":" + service.getPort());
    }
}
