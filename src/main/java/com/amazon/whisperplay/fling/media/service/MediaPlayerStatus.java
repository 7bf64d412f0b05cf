package com.amazon.whisperplay.fling.media.service;

/**
 * Player status information. Includes information about state of the player, a
 * condition the player is in, and a current volume and mute states.
 */
public class MediaPlayerStatus {
    /**
     * Indicates internal state of MediaPlayer.
     */
    public enum MediaState {
        /**
         * Initial state of MediaPlayer. MediaPlayer does not have media loaded
         */
        NoSource,

        /**
         * Transitive state between {@link #NoSource} and {@link #ReadyToPlay}.
         * MediaPlayer is loading media.
         */
        PreparingMedia,

        /**
         * MediaPlayer has media loaded and ready to play.
         */
        ReadyToPlay,

        /**
         * Playing state.
         */
        Playing,

        /**
         * Paused state.
         */
        Paused,

        /**
         * MediaPlayer is seeking in the media in which case playback is not
         * possible.
         */
        Seeking,

        /**
         * MediaPlayer has finished playing the media.
         */
        Finished,

        /**
         * Error state.
         */
        Error;
    }

    /**
     * Indicates MediaPlayer specific descriptive condition. Does not include
     * player state, volume or mute which are provided by
     * {@link MediaPlayerStatus#getState()}, {@link MediaPlayerStatus#getVolume()},
     * or {@link MediaPlayerStatus#isMute()} values.
     */
    public enum MediaCondition {
        // Been playing fine, no problems.
        Good,

        /**
         * Been playing but protocol/sequence/segment problems.
         */
        WarningContent,

        /**
         * Been playing but channel has very low bandwidth, especially for live
         * video.
         */
        WarningBandwidth,

        /**
         * Could not decode something.
         */
        ErrorContent,

        /**
         * Channel dropped, could not connect, or it would break for live video
         * if you reconnect.
         */
        ErrorChannel,

        /**
         * Default for any other problem.
         */
        ErrorUnknown;
    }

    // Immutable
    private MediaState mState;

    // Immutable
    private MediaCondition mCondition;

    /**
     * Holds false until setMute is called. Read it only when mMuteSet is true.
     */
    private boolean mMute;

    /**
     * Holds 0.0 until setVolume is called. Read it only when mVolumeSet is true.
     */
    private double mVolume;

    /**
     * Once set to true, no method resets it. A later setMute(false) still counts as set.
     */
    private boolean mMuteSet = false;

    private boolean mVolumeSet = false;

    /**
     * State and condition are fixed at construction since there are no setters. Null is not
     * rejected here.
     */
    public MediaPlayerStatus(MediaState state,
            MediaCondition condition) {
        mState = state;
        mCondition = condition;
    }

    /**
     * Returns media state.
     */
    public MediaState getState() {
        return mState;
    }

    /**
     * Returns media condition.
     */
    public MediaCondition getCondition() {
        return mCondition;
    }

    /**
     * Changes mute status of MediaPlayer. Set return of {@link #isMuteSet()} to
     * true.
     */
    public void setMute(boolean mute) {
        mMute = mute;
        // The flag marks that a value was supplied, so a reader can tell an explicit false from a
        // value that was never provided.
        mMuteSet = true;
    }

    /**
     * Changes volume level of MediaPlayer. Set return of {@link #isVolumeSet()}
     * to true.
     */
    public void setVolume(double volume) {
        // The value is stored unchanged with no range check. Any clamping is left to the caller.
        mVolume = volume;
        mVolumeSet = true;
    }

    /**
     * Indicates if MediaPlayer is muted. Should be considered only if
     * {@link #isMuteSet} returns true.
     */
    public boolean isMute() {
        return mMute;
    }

    /**
     * Provides volume level of the MediaPlayer. Should be considered only if
     * {@link #isVolumeSet()} returns true.
     */
    public double getVolume() {
        return mVolume;
    }

    /**
     * Indicates if MediaPlayer's mute status is set.
     */
    public boolean isMuteSet() {
        return mMuteSet;
    }

    /**
     * Indicates if MediaPlayer's volume level is set.
     */
    public boolean isVolumeSet() {
        return mVolumeSet;
    }
}
