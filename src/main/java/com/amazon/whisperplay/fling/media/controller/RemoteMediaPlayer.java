package com.amazon.whisperplay.fling.media.controller;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.concurrent.Future;

/**
 * A discovered media player. Every call runs on the remote player and returns at once; its result
 * comes through the returned future.
 */
public interface RemoteMediaPlayer {

    /**
     * A future whose completion can also be waited for without blocking.
     */
    interface AsyncFuture<T> extends Future<T> {
        /**
         * Calls the listener once the future is done, at once if it already is.
         */
        void getAsync(FutureListener<T> listener);
    }

    /**
     * Told when a future is done.
     */
    interface FutureListener<T> {
        void futureIsNow(Future<T> future);
    }

    String getName();

    String getUniqueIdentifier();

    AsyncFuture<Double> getVolume();

    AsyncFuture<Void> setVolume(double volume);

    AsyncFuture<Boolean> isMute();

    AsyncFuture<Void> setMute(boolean mute);

    AsyncFuture<Long> getPosition();

    AsyncFuture<Long> getDuration();

    AsyncFuture<MediaPlayerStatus> getStatus();

    AsyncFuture<Boolean> isMimeTypeSupported(String mimeType);

    AsyncFuture<Void> pause();

    AsyncFuture<Void> play();

    AsyncFuture<Void> stop();

    AsyncFuture<Void> seek(CustomMediaPlayer.PlayerSeekMode mode, long positionMilliseconds);

    AsyncFuture<Void> setMediaSource(String mediaLoc, String metadataJson, boolean autoPlay,
            boolean playInBg);

    AsyncFuture<Void> setPlayerStyle(String styleJson);

    AsyncFuture<Void> addStatusListener(CustomMediaPlayer.StatusListener listener);

    AsyncFuture<Void> removeStatusListener(CustomMediaPlayer.StatusListener listener);

    AsyncFuture<Void> setPositionUpdateInterval(long freqMs);

    AsyncFuture<Void> sendCommand(String command);

    AsyncFuture<MediaPlayerInfo> getMediaInfo();
}
