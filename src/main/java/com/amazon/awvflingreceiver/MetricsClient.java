package com.amazon.awvflingreceiver;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

/**
 * Class to facilitate sending metrics
 */
public class MetricsClient {
    private static final String PROGRAM_NAME = "FireTVDefaultMediaReceiver";
    private static final String TAG = "FireTVDefaultMediaReceiver::MetricsClient";
    private static final String SOURCE_NAME = PROGRAM_NAME + "Metrics";
    private static final String SESSION_EVENT = "Session";

    private final MetricsFactory mMetricsFactory;

    /**
     * Create a new metrics client
     * @param context Instance of Context
     */
    public MetricsClient(Context context) {
        mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
    }

    /**
     * Record that a new session has been created due to receiving
     * a load command
     */
    public void recordNewSession() {
        increaseEventCounterAndRecord(SESSION_EVENT);
        Log.i(TAG, "Session one more counter.");
    }

    /**
     * Record that an error has occurred
     * @param errorType Type of error to record
     */
    public void recordError(String errorType) {
        String eventName = "Error: " + errorType;
        eventName = eventName.replaceAll("\\s", "_");
        increaseEventCounterAndRecord(eventName);
        Log.i(TAG, eventName);
    }

    /**
     * Record that media has been received
     * @param mediaType Type of media received
     */
    public void recordMediaType(String mediaType) {
        String eventName = "Media Type: " + mediaType;
        eventName = eventName.replaceAll("\\s", "_");
        increaseEventCounterAndRecord(eventName);
        Log.i(TAG, eventName);
    }

    /**
     * Convenience method to facilitate adding one counter to stats log.
     *
     * @param eventName
     *            The event name of the MetricEvent this metric belongs to.
     */
    private void increaseEventCounterAndRecord(String eventName) {
        if (mMetricsFactory == null) {
            Log.e(TAG, "no Metrics services in this device!");
            return;
        }

        MetricEvent event = mMetricsFactory.createMetricEvent(PROGRAM_NAME, SOURCE_NAME);
        // Record event on metrics
        event.addCounter(eventName, 1.0);
        mMetricsFactory.record(event);
    }
}
