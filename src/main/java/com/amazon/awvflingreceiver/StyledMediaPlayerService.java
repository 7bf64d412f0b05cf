/*
 * Hosts one styled media player as a bound service and gives local clients a Binder that forwards
 * both view-control and player calls to it. The base host service calls
 * createServiceImplementation to build the player, and the player is stored in mPlayer, which
 * every Binder method reads. Until that has happened, each Binder method does nothing and returns
 * a placeholder (null, -1, false, an empty string or UNKNOWN). The Binder exists only between
 * onCreate and onDestroy, so onBind returns null outside that span.
 */
package com.amazon.awvflingreceiver;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.amazon.android.webkit.AmazonWebView;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerHostService;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.io.IOException;
import java.util.List;

public class StyledMediaPlayerService extends MediaPlayerHostService {
    private static final String TAG = "AwvFlingReceiver:StyledMediaPlayerService";
    private StyledMediaPlayer mPlayer;
    private Binder mBinder;

    private CustomMediaPlayer.StatusListener mStatusListener;

    @Override
    public final CustomMediaPlayer createServiceImplementation() {
        Log.i(TAG, "createServiceImplementation");
        // Each call replaces any earlier player, and from then on Binder calls reach the new
        // instance.
        mPlayer = new StyledMediaPlayer(this);
        // A listener held in mStatusListener is attached right away, so it hears status from the
        // first change of the new player.
        if (mStatusListener != null) {
            mPlayer.addStatusListener(mStatusListener);
        }
        return mPlayer;
    }

    @Override
    public String getPlayerId() {
        Log.i(TAG, "getPlayerId");
        // A fixed id that the host service reports for this player.
        return "amzn.thin.pl";
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // Created before super.onCreate, so the Binder already exists while the base class sets
        // itself up.
        mBinder = new Binder();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Cleared here, so a bind after destruction gets null instead of the old Binder.
        mBinder = null;
        super.onDestroy();
    }
    
    @Override
    public final IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Hands out the Binder for every intent; the intent's contents are not checked.
        return mBinder;
    }

    /**
     * Methods down to isReplayDialogDisabled are synchronized on this Binder, so those
     * view-control calls run one at a time; the player methods after them are not synchronized.
     */
    protected class Binder extends android.os.Binder implements IMediaViewControl {
        @Override
        public synchronized void setWebView(AmazonWebView awv) {
            if (mPlayer != null) {
                mPlayer.setWebView(awv);
            }
        }

        @Override
        public synchronized void baseUrlReady() {
            if (mPlayer != null) {
                mPlayer.injectJavascriptMediaSource();
            }
        }

        @Override
        public synchronized void stopCurrentSession() {
            if (mPlayer != null) {
                mPlayer.stopCurrentSession();
            }
        }

        @Override
        public synchronized void replay() {
            if (mPlayer != null) {
                mPlayer.replay();
            }
        }

        @Override
        public synchronized List<SubtitleTrack> getSubtitleTracks() {
            // Null, not an empty list, when no player exists yet, so callers must check for null.
            return (mPlayer != null) ? mPlayer.getSubtitleTracks() : null;
        }

        @Override
        public synchronized void setSelectedTracks(int selectedTracks) {
            if (mPlayer != null) {
                mPlayer.setSelectedTracks(selectedTracks);
            }
        }

        @Override
        public synchronized int getSelectedTracks() {
            // -1 means there is no player to ask, so no selection is known.
            return (mPlayer != null) ? mPlayer.getSelectedTracks() : -1;
        }

        @Override
        public synchronized String getTitle() {
            return (mPlayer != null) ? mPlayer.getTitle() : "";
        }

        @Override
        public synchronized IMediaViewControl.MediaType getMediaType() {
            return (mPlayer != null) ? mPlayer.getMediaType() : IMediaViewControl.MediaType.UNKNOWN;
        }

        @Override
        public synchronized boolean isReplayDialogDisabled() {
            return (mPlayer != null) ? mPlayer.isReplayDialogDisabled() : false;
        }

    // ---------------- CustomMediaPlayer ----------------

        @Override
        public MediaPlayerStatus getStatus() {
            // From here the calls follow the player interface and hold no lock, so they can run at
            // the same time as the synchronized calls above.
            return (mPlayer != null) ? mPlayer.getStatus() : null;
        }

        @Override
        public double getVolume() throws IOException {
            // -1 is the no-player value here, as in getPosition and getDuration.
            return (mPlayer != null) ? mPlayer.getVolume() : -1;
        }

        @Override
        public void setVolume(double newValue) throws IOException {
            if (mPlayer != null) {
                mPlayer.setVolume(newValue);
            }
        }

        @Override
        public boolean isMute() throws IOException {
            return (mPlayer != null) ? mPlayer.isMute() : false;
        }

        @Override
        public void setMute(boolean mute) throws IOException {
            if (mPlayer != null) {
                mPlayer.setMute(mute);
            }
        }

        @Override
        public long getPosition() throws IOException {
            return (mPlayer != null) ? mPlayer.getPosition() : -1;
        }

        @Override
        public long getDuration() throws IOException {
            return (mPlayer != null) ? mPlayer.getDuration() : -1;
        }

        @Override
        public boolean isMimeTypeSupported(String mimeType) throws IOException {
            return (mPlayer != null) ? mPlayer.isMimeTypeSupported(mimeType) : false;
        }

        @Override
        public void pause() throws IOException {
            if (mPlayer != null) {
                mPlayer.pause();
            }
        }

        @Override
        public void play() throws IOException {
            if (mPlayer != null) {
                mPlayer.play();
            }
        }

        @Override
        public void stop() throws IOException {
            if (mPlayer != null) {
                mPlayer.stop();
            }
        }

        @Override
        public void seek(CustomMediaPlayer.PlayerSeekMode seekMode, long newPosition) throws IOException {
            if (mPlayer != null) {
                mPlayer.seek(seekMode, newPosition);
            }
        }

        @Override
        public void setMediaSource(String source, String metadataJson, boolean autoPlay, boolean playInBg)
                throws IOException {
            if (mPlayer != null) {
                // Without a player the source is not stored, so a later player does not start it.
                mPlayer.setMediaSource(source, metadataJson, autoPlay, playInBg);
            }
        }

        @Override
        public void setPlayerStyle(String jsonSettings) {
            if (mPlayer != null) {
                mPlayer.setPlayerStyle(jsonSettings);
            }
        }

        @Override
        public void addStatusListener(CustomMediaPlayer.StatusListener statusListener) {
            // A listener added before the player exists is not kept, so it never receives status.
            if (mPlayer != null) {
                mPlayer.addStatusListener(statusListener);
            }
        }

        @Override
        public void removeStatusListener(CustomMediaPlayer.StatusListener statusListener) {
            if (mPlayer != null) {
                mPlayer.removeStatusListener(statusListener);
            }
        }

        @Override
        public void setPositionUpdateInterval(long updateIntervalMS) throws IOException {
            if (mPlayer != null) {
                mPlayer.setPositionUpdateInterval(updateIntervalMS);
            }
        }

        @Override
        public void sendCommand(String commandJson) throws IOException {
            if (mPlayer != null) {
                mPlayer.sendCommand(commandJson);
            }
        }

        @Override
        public MediaPlayerInfo getMediaInfo() throws IOException {
            return (mPlayer != null) ? mPlayer.getMediaInfo() : null;
        }
    }
}
