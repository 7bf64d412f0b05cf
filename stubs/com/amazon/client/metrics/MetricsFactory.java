// Stand-in for the device metrics service (written from its callers in this project, not the real one).
package com.amazon.client.metrics;

/** Makes and records metric events. */
public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
