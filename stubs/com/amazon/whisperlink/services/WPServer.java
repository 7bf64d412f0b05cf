// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Serves its processors over Thrift on a loopback port, each under its own name (a service's id,
 * else its class name). Started services are known to the local registrar until stopped.
 */
public class WPServer {
    private static final String TAG = "WPServer";

    private final WPProcessor[] mProcessors;
    private final int mThreads;
    private final int mPort;
    private TServer mServer;
    private int mBoundPort;
    private ExecutorService mWorkers;

    /** port 0 takes any free port. */
    public WPServer(WPProcessor[] processors, int threads, int port) {
        mProcessors = processors;
        mThreads = threads;
        mPort = port;
    }

    /** The name a processor is served under. */
    public static String serviceName(WPProcessor processor) {
        return processor instanceof DefaultService
                ? ((DefaultService) processor).getDescription().getSid()
                : processor.getClass().getName();
    }

    /** Listens, then publishes the services; returns the port. */
    public synchronized int start() throws TTransportException {
        if (mServer != null) {
            return mBoundPort;
        }
        TServerSocket socket = new TServerSocket(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
        int port = socket.getServerSocket().getLocalPort();
        mBoundPort = port;
        TMultiplexedProcessor mux = new TMultiplexedProcessor();
        for (WPProcessor processor : mProcessors) {
            mux.registerProcessor(serviceName(processor), processor.createProcessor());
        }
        mServer = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(mux)
                .minWorkerThreads(1).maxWorkerThreads(mThreads));
        final TServer server = mServer;
        Thread serving = new Thread(server::serve, "WPServer-" + port);
        serving.setDaemon(true);
        serving.start();
        for (WPProcessor processor : mProcessors) {
            Description where = new Description(serviceName(processor)).setPort(port);
            if (processor instanceof DefaultService) {
                ((DefaultService) processor).getDescription().setPort(port);
                WhisperLinkPlatform.registerService(where);
            } else if (processor instanceof DefaultCallback) {
                Device self = new Device(WhisperLinkPlatform.localDevice());
                ((DefaultCallback) processor).registered = new DeviceCallback(self, where);
            }
        }
        Log.debug(TAG, "serving on port " + port);
        return port;
    }

    /** Withdraws the services and closes the port; harmless when not running. */
    public synchronized void stop() {
        if (mServer == null) {
            return;
        }
        mServer.stop();
        mServer = null;
        for (WPProcessor processor : mProcessors) {
            if (processor instanceof DefaultService) {
                WhisperLinkPlatform.deregisterService(new Description(serviceName(processor)).setPort(mBoundPort));
            }
        }
    }

    /** Runs work on this server's threads. */
    public synchronized void execute(Runnable command) throws TTransportException {
        if (mWorkers == null) {
            mWorkers = Executors.newFixedThreadPool(mThreads, ThreadUtils.DAEMONS);
        } else if (mWorkers.isShutdown()) {
            throw new TTransportException("server shut down");
        }
        mWorkers.execute(command);
    }

    /** Ends the work threads. */
    public synchronized void shutdown() {
        if (mWorkers != null) {
            mWorkers.shutdown();
        }
    }

    public WPProcessor findProcessor(Class<?> type) {
        for (WPProcessor processor : mProcessors) {
            if (type.isInstance(processor)) {
                return processor;
            }
        }
        return null;
    }
}
