package com.amazon.awvflingreceiver;

import com.amazon.android.webkit.AmazonWebView;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;

import java.util.List;

/**
 * Interface used by Activity to control media rendering and user interactions
 * defined by the Media Service.
 */
public interface IMediaViewControl extends CustomMediaPlayer {
    enum MediaType {
        VIDEO,
        AUDIO,
        IMAGE,
        UNKNOWN
    };

    /**
     * Inject the WebView created by Activity to Service controller
     * @param webView WebView to be injected
     */
    void setWebView(AmazonWebView webView);

    /**
     * Get selected tracks in List of return value by getSubtitleTracks() call
     * @return selected tracks
     */
    int getSelectedTracks();

    /**
     * Set selected tracks in List of return value by getSubtitleTracks() call
     * @param tracks selected tracks
     */
    void setSelectedTracks(int tracks);

    /**
     * Return true if current page should finish immediately when media reaches finished state. Don't ask user to replay.
     * @return true if media should finish immediately when finished, false ask user to replay or cancel.
     */
    boolean isReplayDialogDisabled();

    /**
     * Tell video controller that host page of video has been loaded, if new session starts
     */
    void baseUrlReady();

    /**
     * Replay current video if necessary
     */
    void replay();

    /**
     * Get available subtitle track list to send back to Activity
     * @return available subtitle track list, if no subtitle return null
     */
    List<SubtitleTrack> getSubtitleTracks();

    /**
     * Terminate current playing session due to receiving new URL, errors or finished
     */
    void stopCurrentSession();

    /**
     * Return title used by current content
     * @return title of current multimedia content
     */
    String getTitle();

    /**
     * Return MediaType
     * @return media type of current multimedia content
     */
    MediaType getMediaType();
}
