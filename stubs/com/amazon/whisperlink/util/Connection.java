// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Route;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/** A Thrift client connection to one service on one device, over the device's "inet" route. */
public class Connection<N, T extends TServiceClient> {
    private static final int TIMEOUT_MS = 10000;

    /** Told the outcome of a connect. */
    public interface ConnectCompleteHandler<N> {
        void connectSuccess(N client) throws TException;

        void connectFail(int reason) throws TException;
    }

    private final Device mDevice;
    private final Description mService;
    private final TServiceClientFactory<T> mFactory;
    private TSocket mSocket;

    public Connection(Device device, Description service, TServiceClientFactory<T> factory) {
        mDevice = device;
        mService = service;
        mFactory = factory;
    }

    public Connection(DeviceCallback callback, TServiceClientFactory<T> factory) {
        this(callback.getDevice(), callback.getCallbackService(), factory);
    }

    @SuppressWarnings("unchecked")
    public synchronized N connect() throws TException {
        Route route = (mDevice != null && mDevice.isSetRoutes()) ? mDevice.getRoutes().get("inet") : null;
        if (route == null) {
            throw new WPTException(WPTException.NO_ROUTE, "No inet route to the device");
        }
        if (mService == null || !mService.isSetPort()) {
            throw new WPTException(WPTException.SERVICE_NOT_FOUND, "Service not known on the device");
        }
        close();
        try {
            mSocket = new TSocket(route.getAddress(), mService.getPort(), TIMEOUT_MS);
            mSocket.open();
        } catch (TTransportException e) {
            close();
            throw new WPTException(WPTException.SERVICE_UNREACHABLE,
                    "Service " + mService.getSid() + " does not answer: " + e.getMessage());
        }
        return (N) mFactory.getClient(
                new TMultiplexedProtocol(new TBinaryProtocol(mSocket), mService.getSid()));
    }

    public synchronized void close() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }
}
