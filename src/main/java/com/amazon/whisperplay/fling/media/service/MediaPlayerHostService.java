package com.amazon.whisperplay.fling.media.service;

import android.app.Service;

import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperplay.fling.media.receiver.impl.WhisperplayReceiverAdaptor;

/**
 * A base class for a service wrapping {@link CustomMediaPlayer} implementation.
 * A concrete subclass should be created if an implementation of
 * {@link CustomMediaPlayer} is to be made available for receiving media cast
 * requests via WhisperPlay.
 * 
 * A concrete implementation can override one more of the following methods
 * {@link #onConnectedToWhisperplay()},
 * {@link #onDisconnectedFromWhisperplay()},
 * {@link #onWhisperplayConnectFailed(int)},
 * {@link #onWhisperplayDisconnectFailed(int)} to get notified of the
 * corresponding events.
 * 
 * A concrete subclass needs to implement {@link #getPlayerId()} and
 * {@link #createServiceImplementation()} methods to complete the implementation
 * of the service.
 */
public abstract class MediaPlayerHostService extends Service {

    // An instance of the CustomMediaPlayer for receiving media cast requests.
    private CustomMediaPlayer mServiceImpl = null;

    /**
     * Adapts platform callbacks to the overridable methods below. An override of
     * onConnectedToWhisperplay that skips super leaves the adaptor without a receiver.
     */
    private final WhisperLinkPlatformListener mListener = new WhisperLinkPlatformListener() {
        @Override
        public void onConnected() {
            MediaPlayerHostService.this.onConnectedToWhisperplay();
        }

        @Override
        public void onDisconnected() {
            MediaPlayerHostService.this.onDisconnectedFromWhisperplay();
        }

        @Override
        public void onConnectFailed(int errorReason) {
            MediaPlayerHostService.this.onWhisperplayConnectFailed(errorReason);
        }

        @Override
        public void onDisconnectFailed(int errorReason) {
            MediaPlayerHostService.this.onWhisperplayDisconnectFailed(errorReason);
        }
    };

    /**
     * Initializes the WhisperPlay connection.
     * 
     * @see Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Binding starts the connection. Callbacks arrive later through mListener and never happen
        // inside onCreate itself.
        WhisperplayReceiverAdaptor.initialize(this, mListener);
    }

    /**
     * Tears down the WhisperPlay connection.
     * 
     * @see Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Teardown happens before super.onDestroy so the binding is released while the service is
        // still alive. The server stop itself completes asynchronously.
        WhisperplayReceiverAdaptor.teardown();
        super.onDestroy();
    }

    /**
     * Callback to indicate that the service has connected to WhisperPlay
     * framework.
     */
    protected void onConnectedToWhisperplay() {
        // Synchronized so concurrent connect callbacks create only one implementation. That
        // instance is kept and handed over again on every reconnect.
        synchronized (this) {
            if (mServiceImpl == null) {
                mServiceImpl = createServiceImplementation();
            }
            // getPlayerId becomes the service id of the hosted ProxyPlayerService. It is read on
            // each connect, so it must be stable across calls.
            WhisperplayReceiverAdaptor.setReceiver(getPlayerId(), mServiceImpl);
        }
    }

    /**
     * Callback to indicate that the service has disconnected to WhisperPlay
     * framework.
     */
    protected void onDisconnectedFromWhisperplay() {
    }

    /**
     * Callback to indicate that the service has failed to connect to WhisperPlay
     * framework.
     * 
     * @param reason
     *            failure reason.
     */
    protected void onWhisperplayConnectFailed(int reason) {
    }

    /**
     * Callback to indicate that the service has failed to disconnect to
     * WhisperPlay framework.
     * 
     * @param reason
     *            failure reason.
     */
    protected void onWhisperplayDisconnectFailed(int reason) {
    }

    /**
     * Gets an identifier that uniquely identifies the implementation of
     * {@link CustomMediaPlayer}.
     * 
     */
    public abstract String getPlayerId();

    /**
     * Creates an implementation of {@link CustomMediaPlayer} that will be used
     * to receiving media cast requests over WhisperPlay.
     * 
     * @return an instance of {@link CustomMediaPlayer}.
     */
    public abstract CustomMediaPlayer createServiceImplementation();
}
