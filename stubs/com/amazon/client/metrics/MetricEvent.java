// Stand-in for the device metrics service (written from its callers in this project, not the real one).
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Counters of one program and source, recorded together. */
public class MetricEvent {
    final String mProgram;
    final String mSource;
    final Map<String, Double> mCounters = new LinkedHashMap<>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public void addCounter(String name, double value) {
        mCounters.merge(name, value, Double::sum);
    }
}
