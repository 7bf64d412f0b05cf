package com.amazon.whisperplay.fling.media.service;

/**
 * The media a player holds: its source, the metadata it came with, and any extra data.
 */
public class MediaPlayerInfo {
    private final String mSource;
    private final String mMetadata;
    private final String mExtra;

    public MediaPlayerInfo(String source, String metadata, String extra) {
        mSource = source;
        mMetadata = metadata;
        mExtra = extra;
    }

    public String getSource() {
        return mSource;
    }

    public String getMetadata() {
        return mMetadata;
    }

    public String getExtra() {
        return mExtra;
    }
}
