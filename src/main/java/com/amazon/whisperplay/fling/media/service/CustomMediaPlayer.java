package com.amazon.whisperplay.fling.media.service;

import java.io.IOException;

/**
 * A media player that receives cast requests. Implementations are published by a
 * {@link MediaPlayerHostService} and driven by remote senders.
 */
public interface CustomMediaPlayer {

    /**
     * Notified of every change of the player's status.
     */
    interface StatusListener {
        /**
         * @param status the new status
         * @param position the playback position in milliseconds, or -1 when unknown
         */
        void onStatusChange(MediaPlayerStatus status, long position);
    }

    /**
     * How a seek position is read.
     */
    enum PlayerSeekMode {
        /** From the start of the media. */
        Absolute,
        /** From the current position. */
        Relative
    }

    MediaPlayerStatus getStatus() throws IOException;

    double getVolume() throws IOException;

    void setVolume(double volume) throws IOException;

    boolean isMute() throws IOException;

    void setMute(boolean mute) throws IOException;

    long getPosition() throws IOException;

    long getDuration() throws IOException;

    boolean isMimeTypeSupported(String mimeType) throws IOException;

    void pause() throws IOException;

    void play() throws IOException;

    void stop() throws IOException;

    void seek(PlayerSeekMode mode, long positionMs) throws IOException;

    void setMediaSource(String source, String metadataJson, boolean autoPlay, boolean playInBg)
            throws IOException;

    void setPlayerStyle(String styleJson);

    void addStatusListener(StatusListener listener);

    void removeStatusListener(StatusListener listener);

    void setPositionUpdateInterval(long intervalMs) throws IOException;

    void sendCommand(String command) throws IOException;

    MediaPlayerInfo getMediaInfo() throws IOException;
}
