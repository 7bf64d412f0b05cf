/*
 * Counts which kinds of sender device reach a hosted service. The constructor looks up the
 * platform metrics factory once. Each recordDeviceType call turns the sender's extended info into
 * one event name and records a counter of 1 for it under the service id.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.ExtendedInfo;

/**
 * Records metrics of a hosted player service.
 */
class MetricsClient {
    private static final String TAG = "WhisperplayReceiver::MetricsClient";
    private static final String SOURCE_NAME = "SenderDevice";

    private final MetricsFactory mMetricsFactory;
    private final String mServiceId;

    MetricsClient(Context context, String serviceId) {
        mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
        mServiceId = serviceId;
    }

    /**
     * Counts one sender of the given device type, from the manufacturer and model in its
     * extended info.
     */
    void recordDeviceType(Device device) {
        ExtendedInfo info = device.getExInfo();
        // Without extended info the type is unknown; a null manufacturer or model is still
        // concatenated, as the text null.
        String deviceType = (info == null) ? "unknown"
                : info.getManufacturer() + " " + info.getModel();
        // Every whitespace becomes an underscore: manufacturer Foo and model TV 2 give
        // Device_Type:_Foo_TV_2.
        String eventName = ("Device Type: " + deviceType).replaceAll("\\s", "_");
        // The factory is null on devices without a metrics service, and then nothing is recorded.
        if (mMetricsFactory == null) {
            Log.e(TAG, "no Metrics services in this device!");
            return;
        }
        MetricEvent event = mMetricsFactory.createMetricEvent(mServiceId, SOURCE_NAME);
        event.addCounter(eventName, 1.0);
        mMetricsFactory.record(event);
        Log.i(TAG, eventName);
    }
}
