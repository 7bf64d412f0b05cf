/*
 * Runs one WhisperLink server for one media player and builds it from platform connection events.
 * initialize binds a static listener that passes each event on to the caller's listener and, on
 * connect when no server exists, builds and starts the server from the service id and player
 * stored by setReceiver. All state is static and shared, so setReceiver must run before a connect
 * reaches initAdapter; teardown stops the server and unbinds. The executor hands service work to
 * whichever server is current.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

import android.content.Context;

import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;

import org.apache.thrift.transport.TTransportException;

public class WhisperplayReceiverAdaptor {

    private static final String TAG = "WhisperplayReceiverAdaptor";

    /**
     * onConnected calls the sub-listener first, so a host that calls setReceiver in its own
     * connect callback has stored the id and player before initAdapter reads them. A server is
     * built only while none exists, so a reconnect after a successful start keeps the running one.
     */
    private static final WhisperLinkPlatformListener mListener = new WhisperLinkPlatformListener() {
        @Override
        public void onConnected() {
            if (mSubListener != null) {
                mSubListener.onConnected();
            }
            if (mServiceHandler == null) {
                initAdapter();
            }
        }

        @Override
        public void onDisconnected() {
            if (mSubListener != null) {
                mSubListener.onDisconnected();
            }
        }

        @Override
        public void onConnectFailed(int errorReason) {
            if (mSubListener != null) {
                mSubListener.onConnectFailed(errorReason);
            }
        }

        @Override
        public void onDisconnectFailed(int errorReason) {
            if (mSubListener != null) {
                mSubListener.onDisconnectFailed(errorReason);
            }
        }
    };

    /**
     * Thread count handed to createDefaultServer for the server's pool.
     */
    private static final int MAX_SERVER_THREADS = 8;

    private static WhisperLinkPlatformListener mSubListener = null;

    private static Context mContext;

    private static WPServer mServiceHandler;

    private static String mServiceId;

    private static CustomMediaPlayer mProxyReceiver;

    /**
     * Lets each DefaultService run its work on the current server; execute throws
     * TTransportException whenever no server is set, such as before the first connect, after a
     * failed start or after teardown.
     */
    private static DefaultService.ThreadExecutor mExecutor = new DefaultService.ThreadExecutor() {
        public void execute(Runnable command) throws TTransportException {
            if (mServiceHandler == null) {
                throw new TTransportException("Service not started!");
            }
            mServiceHandler.execute(command);
        }

        public void shutdown() {
            if (mServiceHandler != null) {
                mServiceHandler.shutdown();
                mServiceHandler = null;
            }
        }
    };

    /**
     * The context and listener are stored before binding, so they are in place when the platform's
     * callbacks read them.
     */
    public static final void initialize(Context context, WhisperLinkPlatformListener listener) {
        mSubListener = listener;
        mContext = context;
        WhisperLinkPlatform.bind(context, mListener);
    }

    public static final void setReceiver(String serviceId,
            CustomMediaPlayer proxyReceiver) {
        mServiceId = serviceId;
        mProxyReceiver = proxyReceiver;
    }

    /**
     * The server is stopped on a worker thread, so it may still be running when unbind returns.
     * The destroyed service's listener, context and player are let go.
     */
    public static final void teardown() {
        shutdownAdapter();
        WhisperLinkPlatform.unbind(mListener);
        mSubListener = null;
        mContext = null;
        mProxyReceiver = null;
    }

    private static final void initAdapter() {

        // The single processor is built from the values setReceiver stored; if setReceiver never
        // ran, it gets null for both.
        WPProcessor[] processors = new WPProcessor[] { new ProxyPlayerService(mContext,
                mServiceId, mProxyReceiver) };

        // Route the services' work through the shared server executor
        for (WPProcessor wpProcObj : processors) {
            if (wpProcObj instanceof DefaultService) {
                ((DefaultService) wpProcObj).setExecutor(mExecutor);
            }
        }
        // The field is set before the worker calls start, so from here on execute hands work to
        // this server rather than throwing, even while start is still pending.
        mServiceHandler = WhisperLinkUtil.createDefaultServer(processors,
                MAX_SERVER_THREADS);

        // A start failure clears mServiceHandler, so the next connect builds a new server.
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.debug(TAG, "Starting callback handlers");
                    mServiceHandler.start();
                } catch (Exception e) {
                    Log.error(TAG, "Exception: ", e);
                    mServiceHandler = null;
                }
            }
        });

    }

    private static void shutdownAdapter() {
        // The field is cleared at once, so a connect that comes before the worker runs builds a
        // new server, and the worker stops only the old one.
        final WPServer server = mServiceHandler;
        mServiceHandler = null;
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                if (server != null) {
                    server.stop();
                }
            }
        });
    }

}
