/*
 * Exposes a CustomMediaPlayer as a remotely callable Thrift SimplePlayer service: each Iface
 * method forwards to mProxy and converts the player's status and info types into their Thrift
 * counterparts. Remote status callbacks arrive through addStatusCallback and are kept in the
 * framework's callback registry under the StatusListener key. While any are registered, one shared
 * StatusListener sits on mProxy, and each status change it receives is fanned out through
 * invokeCallback, one executor task per callback. mCallbackCountMap tracks consecutive connection
 * failures per callback and drops a callback after too many. play and setMediaSource also try to
 * wake the TV over HDMI-CEC.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

import android.content.Context;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerCondition;
import com.amazon.whisperlink.service.fling.media.SimplePlayerError;
import com.amazon.whisperlink.service.fling.media.SimplePlayerException;
import com.amazon.whisperlink.service.fling.media.SimplePlayerMediaInfo;
import com.amazon.whisperlink.service.fling.media.SimplePlayerSeekMode;
import com.amazon.whisperlink.service.fling.media.SimplePlayerState;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatusCb;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransportException;

/**
 * A service facade that allows remote control of an underlying simple player.
 * 
 * Every call is forwarded to mProxy, and every exception it throws leaves as a
 * SimplePlayerException. IllegalArgumentException becomes ILLEGAL_ARGUMENT and
 * IllegalStateException becomes ILLEGAL_STATE where a method catches them. Anything else
 * becomes UNKNOWN with the original message.
 */

class ProxyPlayerService extends DefaultService implements
        SimplePlayer.Iface {

    private static final String TAG = "ProxySimplePlayerService";
    /**
     * A callback is dropped once its counted failures exceed this, so on the 11th consecutive one:
     * the count reaches 11, and 11 > 10.
     */
    private static final int MAX_CALLBACK_FAILURE_COUNT = 10;
    private final CustomMediaPlayer mProxy;

    /**
     * The one listener shared by all remote callbacks. It is created and attached on the first
     * addStatusCallback while null, then detached and nulled by removeStatusCallback once the
     * registry holds no status callbacks.
     */
    private CustomMediaPlayer.StatusListener mListener;
    /**
     * Builds the Thrift status-callback client for each connection made during fan-out.
     */
    private final SimplePlayerStatusCb.Client.Factory mFactory = new SimplePlayerStatusCb.Client.Factory();
    /**
     * Keys are the callbacks added through addStatusCallback, and each value is that callback's
     * consecutive counted failures. It is concurrent because executor tasks update it while add
     * and remove calls also change it.
     */
    private Map<DeviceCallback, Integer> mCallbackCountMap = new ConcurrentHashMap<DeviceCallback, Integer>();
    /**
     * May be null, in which case addStatusCallback skips metrics recording.
     */
    private Context mContext;

    ProxyPlayerService(Context ctx, String serviceId, CustomMediaPlayer proxy) {
        super(serviceId);
        mContext = ctx;
        mProxy = proxy;
    }

    @Override
    public Object getProcessorImpl() {
        // The service object itself is the implementation handed to the framework.
        return this;
    }

    @Override
    public TProcessor createProcessor() {
        // The processor dispatches each incoming SimplePlayer request to the Iface methods of this
        // object.
        return new SimplePlayer.Processor<SimplePlayer.Iface>(this);
    }

    @Override
    protected Class<?>[] getCallbackInterfaces() {
        // StatusListener.class is the key used consistently by addListener, removeListener, the
        // registry lookups and invokeCallback.
        return new Class<?>[] { CustomMediaPlayer.StatusListener.class };
    }

    @Override
    public double getVolume() throws SimplePlayerException, TException {
        try {
            return mProxy.getVolume();
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public void setVolume(double volume) throws SimplePlayerException,
            TException {
        try {
            mProxy.setVolume(volume);
        } catch (IllegalArgumentException iae) {
            // The more specific catch must precede the Exception clause; Java rejects a subclass
            // catch placed after its superclass.
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT,
                    iae.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public boolean isMute() throws SimplePlayerException, TException {
        try {
            return mProxy.isMute();
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public void setMute(boolean mute) throws SimplePlayerException, TException {
        try {
            mProxy.setMute(mute);
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public long getPosition() throws SimplePlayerException, TException {
        try {
            return mProxy.getPosition();
        } catch (IllegalStateException ise) {
            throw new SimplePlayerException(
                    SimplePlayerError.ILLEGAL_STATE, ise.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public long getDuration() throws SimplePlayerException, TException {
        try {
            return mProxy.getDuration();
        } catch (IllegalStateException ise) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE,
                    ise.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public SimplePlayerStatus getStatus() throws SimplePlayerException,
            TException {
        try {

            // A null status, or a null state or condition in the switch statements, throws a
            // NullPointerException, which the catch below reports as UNKNOWN.
            final MediaPlayerStatus ms = mProxy.getStatus();
            // Example: a Playing status with WarningBandwidth becomes PLAYING with WARN_BANDWIDTH.
            SimplePlayerStatus sps = new SimplePlayerStatus(
                    convertMediaState(ms.getState()),
                    convertMediaCond(ms.getCondition()));

            // Mute and volume are copied only when the player reports them as set; otherwise they
            // stay as the two-argument constructor left them.
            if (ms.isMuteSet()) {
                sps.setMute(ms.isMute());
            }

            if (ms.isVolumeSet()) {
                sps.setVolume(ms.getVolume());
            }

            return sps;

        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    /**
     * Starts from GOOD, so any condition not listed in the switch maps to GOOD.
     */
    private SimplePlayerCondition convertMediaCond(MediaPlayerStatus.MediaCondition cond) {

        SimplePlayerCondition spc = SimplePlayerCondition.GOOD;
        switch (cond) {
        case ErrorContent:
            spc = SimplePlayerCondition.ERROR_CONTENT;
            break;
        case WarningContent:
            spc = SimplePlayerCondition.WARN_CONTENT;
            break;
        case WarningBandwidth:
            spc = SimplePlayerCondition.WARN_BANDWIDTH;
            break;
        case ErrorChannel:
            spc = SimplePlayerCondition.ERROR_CHANNEL;
            break;
        case ErrorUnknown:
            spc = SimplePlayerCondition.ERROR_UNKNOWN;
            break;
        default:
            break;
        }

        return spc;
    }

    /**
     * Finished maps to DONE, and Error or any unlisted state maps to ERROR.
     */
    private SimplePlayerState convertMediaState(MediaPlayerStatus.MediaState state) {
        SimplePlayerState spc = SimplePlayerState.ERROR;

        switch (state) {
        case NoSource:
            spc = SimplePlayerState.NO_MEDIA;
            break;
        case PreparingMedia:
            spc = SimplePlayerState.PREPARING_MEDIA;
            break;
        case ReadyToPlay:
            spc = SimplePlayerState.READY_TO_PLAY;
            break;
        case Playing:
            spc = SimplePlayerState.PLAYING;
            break;
        case Paused:
            spc = SimplePlayerState.PAUSED;
            break;
        case Seeking:
            spc = SimplePlayerState.SEEKING;
            break;
        case Finished:
            spc = SimplePlayerState.DONE;
            break;
        case Error:
        default:
            spc = SimplePlayerState.ERROR;
        }

        return spc;
    }

    @Override
    public boolean isMimeTypeSupported(String mimeType)
            throws SimplePlayerException, TException {
        try {
            return mProxy.isMimeTypeSupported(mimeType);
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public void pause() throws SimplePlayerException, TException {
        try {
            mProxy.pause();
        } catch (IllegalStateException ise) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE,
                    ise.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public void play() throws SimplePlayerException, TException {
        try {
            mProxy.play();
            // The TV wake-up runs only after play returned without throwing. HDMIUtil catches its
            // own failures, so it cannot turn a successful play into an error.
            HDMIUtil.turnOnTVIfSupported();
        } catch (IllegalStateException ise) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE,
                    ise.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public void stop() throws SimplePlayerException, TException {
        try {
            mProxy.stop();
        } catch (IllegalStateException ise) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE,
                    ise.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public void seek(SimplePlayerSeekMode mode, long position_msec)
            throws SimplePlayerException, TException {
        try {
            // Any mode other than ABSOLUTE, including null, is sent as Relative. For example,
            // RELATIVE with 5000 becomes Relative with 5000 ms.
            mProxy.seek(
                    (mode == SimplePlayerSeekMode.ABSOLUTE ? CustomMediaPlayer.PlayerSeekMode.Absolute
                            : CustomMediaPlayer.PlayerSeekMode.Relative), position_msec);
        } catch (IllegalArgumentException iae) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT,
                    iae.getMessage());
        } catch (IllegalStateException ise) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE,
                    ise.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public void setMediaSource(String source_uri, String json_metadata,
            boolean auto_play, boolean keep_playing)
            throws SimplePlayerException, TException {
        try {
            mProxy.setMediaSource(source_uri, json_metadata, auto_play,
                    keep_playing);
            // As in play, the TV wake-up runs only once the source was accepted.
            HDMIUtil.turnOnTVIfSupported();
        } catch (IllegalArgumentException iae) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT,
                    iae.getMessage());
        } catch (IllegalStateException ise) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE,
                    ise.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public void setPlayerStyle(String json_style) throws SimplePlayerException,
            TException {
        try {
            mProxy.setPlayerStyle(json_style);
        } catch (IllegalArgumentException iae) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT,
                    iae.getMessage());
        } catch (IllegalStateException ise) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE,
                    ise.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public void addStatusCallback(DeviceCallback status_cb) {
        Log.debug(TAG, "adding callback");
        if (mCallbackCountMap.containsKey(status_cb)) {
            Log.debug(TAG, "addStatusCallback - already included. cb="
                    + status_cb.toString());
        } else {

            Log.debug(TAG, "addStatusCallback - mCallbackCountMap added. cb="
                    + status_cb.toString());
            // The callback is tracked in the count map before it is registered, so the earliest
            // deliveries already count failures for it.
            mCallbackCountMap.put(status_cb, 0);

            // Records which kind of device subscribed; it is skipped when there is no context or
            // the callback carries no device.
            if ((mContext != null) && (status_cb.device != null)) {
                Log.debug(TAG, "from " + status_cb.device.toString());
                MetricsClient mc = new MetricsClient(mContext,
                        description.getSid());
                mc.recordDeviceType(status_cb.device);
            }

            // The listener is attached to mProxy only once, however many callbacks are added, and
            // every status change fans out to all of them.
            if (mListener == null) {
                mListener = new CustomMediaPlayer.StatusListener() {

                    @Override
                    public void onStatusChange(MediaPlayerStatus status,
                            long position_msec) {
                        Log.debug(TAG,
                                "status change - invoking callbacks");
                        // Each player status change is delivered to every callback currently
                        // registered under the StatusListener key.
                        invokeCallback(
                                CustomMediaPlayer.StatusListener.class,
                                mFactory,
                                new Connection.ConnectCompleteHandler<SimplePlayerStatusCb.Iface>() {

                                    @Override
                                    public void connectSuccess(
                                            SimplePlayerStatusCb.Iface client)
                                            throws TException {
                                        Log.debug(TAG,
                                                "calliung client status change callback");

                                        // Uses the same conversion as getStatus, so polled and
                                        // pushed statuses match.
                                        SimplePlayerStatus sps = new SimplePlayerStatus(
                                                convertMediaState(status
                                                        .getState()),
                                                convertMediaCond(status
                                                        .getCondition()));

                                        if (status.isMuteSet()) {
                                            sps.setMute(status.isMute());
                                        }

                                        if (status.isVolumeSet()) {
                                            sps.setVolume(status.getVolume());
                                        }

                                        // Passes the local device's UUID along with the status and
                                        // position, so the receiver can tell which player
                                        // reported.
                                        client.onStatusChanged(
                                                WhisperLinkUtil
                                                        .getLocalDevice(false)
                                                        .getUuid(), sps,
                                                position_msec);
                                    }

                                    @Override
                                    public void connectFail(int reason)
                                            throws TException {
                                        // Only logs; failure counting happens on WPTException in
                                        // invokeCallbackForFlingDevice.
                                        Log.error(TAG,
                                                "Error calling status callback");
                                    }
                                });
                    }
                };

                mProxy.addStatusListener(mListener);
            }

            this.addListener(CustomMediaPlayer.StatusListener.class,
                    status_cb);
        }
    }

    @Override
    public void removeStatusCallback(DeviceCallback status_cb) {
        // The callback leaves both the registry and the failure-count map.
        this.removeListener(CustomMediaPlayer.StatusListener.class,
                status_cb);
        mCallbackCountMap.remove(status_cb);

        Set<DeviceCallback> callbacks = deviceCallbackRegistry
                .getDeviceCallbacks(CustomMediaPlayer.StatusListener.class);
        // When no status callbacks remain, the shared listener is detached and cleared, so the
        // next addStatusCallback builds and attaches a fresh one.
        if ((callbacks == null) || callbacks.isEmpty()) {
            mProxy.removeStatusListener(mListener);
            mListener = null;
        }
    }

    @Override
    public void setPositionUpdateInterval(long interval_msec)
            throws SimplePlayerException, TException {
        try {
            mProxy.setPositionUpdateInterval(interval_msec);
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public void sendCommand(String command) throws SimplePlayerException,
            TException {
        try {
            mProxy.sendCommand(command);
        } catch (IllegalArgumentException iae) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_ARGUMENT,
                    iae.getMessage());
        } catch (IllegalStateException ise) {
            throw new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE,
                    ise.getMessage());
        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    @Override
    public SimplePlayerMediaInfo getMediaInfo() throws SimplePlayerException,
            TException {
        try {
            MediaPlayerInfo mi = mProxy.getMediaInfo();
            return new SimplePlayerMediaInfo(mi.getSource(),
                    mi.getMetadata(), mi.getExtra());

        } catch (Exception e) {
            throw new SimplePlayerException(SimplePlayerError.UNKNOWN,
                    e.getMessage());
        }
    }

    /**
     * Submits one delivery task per registered callback. It is synchronized, so concurrent status
     * changes queue their submissions one whole pass at a time.
     */
    protected synchronized <N, T extends TServiceClient> void invokeCallback(
            @NotNull Class<?> callbackInterface,
            @NotNull TServiceClientFactory<T> factory,
            @NotNull Connection.ConnectCompleteHandler<N> cch) {

        // The executor is created on first use.
        if (executor == null) {
            initExecutor();
        }

        // All callbacks registered for this interface.
        Set<DeviceCallback> callbackSet = deviceCallbackRegistry
                .getDeviceCallbacks(callbackInterface);
        Log.debug(TAG,
                "Invoke callback, number of callbacks=" + callbackSet.size());

        // Each callback gets its own task, so a slow or unreachable receiver does not hold up
        // delivery to the others.
        for (DeviceCallback deviceCallback : callbackSet) {
            invokeCallbackForFlingDevice(callbackInterface, deviceCallback,
                    factory, cch);
        }
    }

    /**
     * Delivers one status change to one callback on the executor, and updates that callback's
     * failure count from the outcome.
     */
    protected final <N, T extends TServiceClient> void invokeCallbackForFlingDevice(
            @NotNull Class<?> callbackInterface,
            @NotNull DeviceCallback deviceCallback,
            @NotNull TServiceClientFactory<T> factory,
            @NotNull Connection.ConnectCompleteHandler<N> cch) {
        if (executor == null) {
            initExecutor();
        }

        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Delivery proceeds if the callback is still registered, or if it was never
                    // tracked in the count map. A tracked callback that has since been
                    // unregistered is skipped.
                    if (deviceCallbackRegistry.hasDeviceCallback(
                            callbackInterface, deviceCallback)
                            || !mCallbackCountMap
                                    .containsKey(deviceCallback)) {
                        // Each delivery opens its own connection, and the finally block closes it.
                        Connection<N, T> conn = new Connection<N, T>(
                                deviceCallback, factory);
                        try {
                            cch.connectSuccess(conn.connect());
                            // Any successful delivery resets the failure count to zero. A callback
                            // removed meanwhile is not tracked again.
                            if (mCallbackCountMap.containsKey(deviceCallback)) {
                                mCallbackCountMap.put(deviceCallback, 0);
                            }
                        } catch (WPTException e) {
                            Log.error(
                                    TAG,
                                    "Exception, when attempting to connect to callback:"
                                            + WhisperLinkUtil
                                                    .getFormattedDeviceCallback(deviceCallback)
                                            + ", reason=" + e.getType()
                                            + ", message=" + e.getMessage());

                            // Only these failure types count towards dropping the callback, and
                            // only while it is still tracked.
                            if (((e.getType() == WPTException.SERVICE_NOT_FOUND)
                                    || (e.getType() == WPTException.NO_ROUTE)
                                    || (e.getType() == WPTException.SERVICE_UNREACHABLE))
                                    && mCallbackCountMap.containsKey(deviceCallback)) {
                                // Worked example: after ten counted failures the count is 10 and
                                // the callback stays; an eleventh makes it 11, which exceeds
                                // MAX_CALLBACK_FAILURE_COUNT, so the callback is dropped from both
                                // the registry and the map.
                                mCallbackCountMap
                                        .put(deviceCallback,
                                                mCallbackCountMap.get(deviceCallback) + 1);
                                if (mCallbackCountMap.get(deviceCallback) > MAX_CALLBACK_FAILURE_COUNT) {
                                    Log.error(TAG,
                                            "Remove callback from deviceCallbackRegistry.");
                                    deviceCallbackRegistry
                                            .removeDeviceCallback(
                                                    callbackInterface,
                                                    deviceCallback);
                                    mCallbackCountMap.remove(deviceCallback);
                                }
                            }

                        } catch (TTransportException e) {
                            // Transport failures are logged only and do not add to the failure
                            // count.
                            Log.error(
                                    TAG,
                                    "Exception, when attempting to connect to callback:"
                                            + WhisperLinkUtil
                                                    .getFormattedDeviceCallback(deviceCallback)
                                            + ", reason=" + e.getType()
                                            + ", message=" + e.getMessage());
                        } catch (Exception e) {
                            // Anything else, including exceptions thrown from connectSuccess
                            // itself, is logged without changing the count.
                            Log.error(TAG, "Failed to notify listener", e);
                        } finally {
                            if (conn != null) {
                                // The connection is closed after every attempt, whether it
                                // succeeded or failed.
                                conn.close();
                            }
                        }
                    }
                }
            });
        } catch (TTransportException e) {
            // If the task cannot be submitted, the error is logged and this delivery is lost; the
            // failure count is not changed.
            Log.error(TAG, "executor failed: " + e.getMessage());
        }
    }
}
