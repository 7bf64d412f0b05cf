/*
 * Asks the platform, through reflection, to send an HDMI-CEC one-touch-play command so the
 * connected TV turns on. It loads ServiceManager and the settings manager interface and Stub
 * classes, fetches a system service binder by name, wraps it with Stub.asInterface, and calls the
 * interface's no-argument send method on the result. Any missing class, missing method or failing
 * call is caught and logged as a warning, so callers never see an exception from here.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Utility for controlling the HDMI connection.
 * 
 */
final class HDMIUtil {

    private static final String TAG = "HDMIUtil";
    /**
     * Name passed to ServiceManager.getService; the binder it returns is what asInterface wraps.
     */
    private static final String DEVICE_AUDIO_VIDEO_SERVICE = "amazon_audio_video";
    
    /**
     * Try to turn on the connected TV via HDMI-CEC if it is supported on this device.
     */
    protected final static void turnOnTVIfSupported() {
        try {
            Class<?> serviceManagerClass = null, settingsManagerClass = null, stubClass = null;
            Method getService = null;
            Method sendOTP = null, asInterface = null;

            // loadClass throws ClassNotFoundException when the class is absent, which ends up in
            // the catch below.
            serviceManagerClass = ClassLoader.getSystemClassLoader().loadClass(
                    "android.os.ServiceManager");
            settingsManagerClass = ClassLoader.getSystemClassLoader().loadClass(
                    "com.amazon.device.settings.IAmazonSystemSettingsManager");
            stubClass = ClassLoader.getSystemClassLoader()
                    .loadClass("com.amazon.device.settings.IAmazonSystemSettingsManager$Stub");

            if ((serviceManagerClass != null) && (settingsManagerClass != null)
                    && (stubClass != null)) {

                getService = serviceManagerClass.getMethod("getService", new Class[] { String.class });
                // A null parameter-type array selects the overload that takes no arguments.
                sendOTP = settingsManagerClass.getMethod("sendAsynchronousCECOneTouchCmd",
                        (Class<?>[]) null);
                asInterface = stubClass.getMethod("asInterface",
                        new Class[] { android.os.IBinder.class });
            } else {
                return;
            }

            if ((getService != null) && (asInterface != null) && (sendOTP != null)) {

                IBinder ibinder = (IBinder) getService.invoke(null,
                        new Object[] { DEVICE_AUDIO_VIDEO_SERVICE });

                // asInterface is static, hence the null receiver; its result is the object the
                // send method is invoked on.
                Object iaudioVideoManager = asInterface.invoke(null,
                        new Object[] { ibinder });

                if (iaudioVideoManager != null) {

                    Log.d(TAG, "Sending One Touch Playback command to the TV");
                    sendOTP.invoke(iaudioVideoManager, (Object[]) null);
                }
            }
        } catch (Exception e) {
            // Catching everything here lets play and setMediaSource carry on unchanged on devices
            // without this service.
            Log.w(TAG, "Could not turn on TV using CEC OTP", e);
        }
    }
}
