// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.services;

import org.apache.thrift.TProcessor;

/** Something a WPServer serves over Thrift. */
public interface WPProcessor {
    TProcessor createProcessor();

    Object getProcessorImpl();
}
