// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.exception;

import org.apache.thrift.transport.TTransportException;

/** A connection to a device's service that could not be made; getType() says why. */
public class WPTException extends TTransportException {
    /** The service's server does not answer on its port. */
    public static final int SERVICE_UNREACHABLE = 1;
    /** The device has no "inet" route. */
    public static final int NO_ROUTE = 1003;
    /** The service is not known on the device. */
    public static final int SERVICE_NOT_FOUND = 1006;

    public WPTException(int type, String message) {
        super(type, message);
    }
}
