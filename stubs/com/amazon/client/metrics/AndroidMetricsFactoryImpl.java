// Stand-in for the device metrics service (written from its callers in this project, not the real one).
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Records each event to android.util.Log: program, source, each counter and its value. */
public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "Metrics";
    private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();

    public static MetricsFactory getInstance(Context context) {
        return INSTANCE;
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        for (Map.Entry<String, Double> counter : event.mCounters.entrySet()) {
            Log.i(TAG, event.mProgram + " " + event.mSource + " " + counter.getKey() + "=" + counter.getValue());
        }
    }
}
