/*
 * Bridges a fling media-player service interface to an HTML5 player page in a web view. Each
 * control call becomes a "javascript:flingAdapter.*" URL that is posted to a handler on the
 * service's main looper and runs only while a web view is attached. The page reports back through
 * the update, error and updateMediaType methods, exposed as "jsInterfaceCallback". Those methods
 * fill volatile status fields that the getters read and that sendStatus pushes to registered
 * listeners. setMediaSource stores a pending script URL, and when no view is attached it launches
 * MainActivity; the URL is loaded once setWebView and injectJavascriptMediaSource have run.
 */
package com.amazon.awvflingreceiver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amazon.android.webkit.AmazonWebView;
import com.amazon.awvflingreceiver.IMediaViewControl.MediaType;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaCondition;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StyledMediaPlayer implements CustomMediaPlayer {

    private static final String TAG="AwvFlingReceiver:FlingPlayer";
    /**
     * Marks "no subtitle selected"; setSelectedTracks stores it but sends nothing to the page,
     * because it is out of range.
     */
    private static final int INVALID_INDEX = -1;

    /**
     * A copy-on-write list lets sendStatus iterate while listeners are added or removed on other
     * threads without a ConcurrentModificationException.
     */
    private List<CustomMediaPlayer.StatusListener> mListeners;
    /**
     * Volatile so that values written by update are visible to getters and sendStatus on other
     * threads.
     */
    private volatile MediaState mState = MediaState.NoSource;
    private volatile MediaCondition mCondition = MediaCondition.Good;
    private String mSource;
    private String mMetaDataJson;
    private volatile long durationInMs;
    private volatile long positionInMs;
    private volatile boolean isMute;
    private volatile double volume;

    private AmazonWebView mWebView;
    private Handler mHandler;
    private List<String> mMimeTypes;
    private StyledMediaPlayerService mPlayerService;
    /**
     * Pending setMediaSource script; injectJavascriptMediaSource loads it, copies it to
     * mRetryMediaSource, then clears it.
     */
    private String mInjectedJavascriptMediaSource;
    private String mRetryMediaSource;
    /**
     * When non-null and non-empty, index 0 is an added "off" entry, followed by one entry per
     * object in the metadata "tracks" array.
     */
    private List<SubtitleTrack> mCCTracks;
    private int mCCSelectedIndex = INVALID_INDEX;
    /**
     * Set by replay so that update re-sends the stored subtitle index once the page reports a
     * position above zero.
     */
    private boolean mNeedToSetInitialTrack;
    private MediaType mCurrentMediaType = MediaType.UNKNOWN;


    public StyledMediaPlayer(StyledMediaPlayerService playerService) {
        mListeners = new CopyOnWriteArrayList<CustomMediaPlayer.StatusListener>();
        mPlayerService = playerService;
        // Every web view call is posted through this handler, so it runs on the service's main
        // looper thread.
        mHandler = new Handler(mPlayerService.getMainLooper());
    }

    public void setWebView(AmazonWebView webView) {
        Log.d(TAG, "setWebView, url: " + mInjectedJavascriptMediaSource);
        // The identity check stops the same view from having the interface registered twice.
        if (mWebView != webView) {
            mWebView = webView;
            mWebView.addJavascriptInterface(this, "jsInterfaceCallback");
        }
    }

    /**
     * Does nothing if no view is attached or nothing is pending; because loading clears the
     * pending URL, a second call is a no-op until setMediaSource or replay sets it again.
     */
    public void injectJavascriptMediaSource() {
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if (mWebView != null && mInjectedJavascriptMediaSource != null) {
                    mWebView.loadUrl(mInjectedJavascriptMediaSource);
                    // backup the source for retry
                    mRetryMediaSource = mInjectedJavascriptMediaSource;
                    mInjectedJavascriptMediaSource = null;
                }
            }});
    }

    public void stopCurrentSession() {
        // call this to make sure media is stopped, so don't do the mHandler.post()
        if (mWebView != null) {
            mWebView.loadUrl("javascript:flingAdapter.stop()");
            // With the view dropped, every posted runnable becomes a no-op until setWebView is
            // called again; listeners still get Finished below.
            mWebView = null;
            mCCTracks = null;
        }
        mState = MediaState.Finished;
        sendStatus();
    }

    public void replay() {
        // The saved retry URL is restored only when nothing is pending, so a newer source set by
        // setMediaSource wins over the old one.
        if (mInjectedJavascriptMediaSource == null && mRetryMediaSource != null) {
            mInjectedJavascriptMediaSource = mRetryMediaSource;
            mRetryMediaSource = null;
        }
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                // The field is read when the runnable runs, not when replay is called, and it is
                // not cleared here.
                if (mWebView != null) {
                    mWebView.loadUrl(mInjectedJavascriptMediaSource);
                }
            }
        });
        // Listeners see PreparingMedia at once, before the page has reloaded anything.
        mState = MediaState.PreparingMedia;
        sendStatus();
        if (mCCTracks != null) {
            mNeedToSetInitialTrack = true;
        }
    }

    public List<SubtitleTrack> getSubtitleTracks() {
        return mCCTracks;
    }

    public void setSelectedTracks(int index) {
        // The index is stored even when out of range; only a valid index with tracks present is
        // sent to the page, quoted as a JavaScript string.
        mCCSelectedIndex = index;
        if (mCCTracks != null && index >= 0 && index < mCCTracks.size()) {
            final SubtitleTrack track = mCCTracks.get(index);
            Log.d(TAG, "select track: " + track.getTrack());
            mHandler.post(new Runnable(){

                @Override
                public void run() {
                    if (mWebView != null) {
                        mWebView.loadUrl("javascript:flingAdapter.selectSubtitleTrack("
                                + JSONObject.quote(String.valueOf(track.getTrack())) + ")");
                    }
                }
            });
        }
    }

    public int getSelectedTracks() {
        return mCCSelectedIndex;
    }

    /**
     * Returns "" when there is no metadata or no "title" key; for malformed JSON it returns the
     * raw metadata string, e.g. {"title":"Clip"} gives "Clip".
     */
    public String getTitle() {
        String title = "";
        if (mMetaDataJson != null) {
            try {
                title = (new JSONObject(mMetaDataJson)).optString("title");
            } catch (JSONException e) {
                Log.d(TAG, "Error while parsing json.", e);
                // use Json as 'title'
                title = mMetaDataJson;
            }
        }
        return title;
    }


    public MediaType getMediaType() {
        return mCurrentMediaType;
    }

    /**
     * A missing "noreplay" key or invalid metadata JSON both give false.
     */
    public boolean isReplayDialogDisabled() {
        if (mMetaDataJson != null) {
            try {
                return (new JSONObject(mMetaDataJson)).optBoolean("noreplay");
            } catch (JSONException e) {
                Log.d(TAG, "noreplay is not specified.", e);
            }
        }
        return false;
    }

    @Override
    public void addStatusListener(StatusListener listener) {
        Log.d(TAG, "addStatusListener");
        mListeners.add(listener);
    }

    @Override
    public void removeStatusListener(StatusListener listener) {
        Log.d(TAG, "removeStatusListener");
        mListeners.remove(listener);
    }

    @SuppressLint("NewApi")
    private synchronized void initMimeTypes() {
        if (mMimeTypes == null) {
            mMimeTypes = new LinkedList<String>();
            int numCodecs = MediaCodecList.getCodecCount();
            Log.d(TAG, "Generating mime-type list");
            for (int i=0; i < numCodecs; i++) {
                MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
                Log.d(TAG, "  Codec:"+codec.getName());

                String[] types = codec.getSupportedTypes();
                for (String type : types) {
                    Log.d(TAG, "  Mime:"+type);
                    mMimeTypes.add(type);
                }
            }
            // Add any specific mime-types that are missing
            mMimeTypes.add("application/x-mpegurl");
            mMimeTypes.add("application/vnd.apple.x-mpegurl");
            mMimeTypes.add("video/mp2t");
        }
    }

    @Override
    public boolean isMimeTypeSupported(String mimeType) throws IOException {
        initMimeTypes();
        // Lookup is an exact, case-sensitive string match against the collected types.
        return mMimeTypes.contains(mimeType);
    }

    @Override
    public synchronized MediaPlayerStatus getStatus() {
        // Returns a fresh snapshot; later updates do not change an already returned status.
        return new MediaPlayerStatus( mState, mCondition );
    }

    @Override
    public void setMute(final boolean mute) throws IOException {
        Log.d(TAG, "getVolume");
        // Only the page is told; the cached isMute changes only when the page reports back through
        // update.
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:flingAdapter.setMute(" + mute + ")");
                }
            }});
    }

    @Override
    public void setVolume(final double volume) throws IOException {
        Log.d(TAG, "setVolume: " + volume);
        // As with mute, the cached volume follows only the page's next update.
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:flingAdapter.setVolume(" + volume + ")");
                }
            }});
    }

    @Override
    public void play() throws IOException {
        Log.d(TAG, "play");
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:flingAdapter.play()");
                }
            }});
    }

    @Override
    public void pause() throws IOException {
        Log.d(TAG, "pause");
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:flingAdapter.pause()");
                }
            }});
    }

    @Override
    public void stop() throws IOException {
        Log.d(TAG, "stop");
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:flingAdapter.stop()");
                }
            }});
    }

    @Override
    public void seek(final PlayerSeekMode mode, final long timeMs) throws IOException {
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if (mWebView != null) {
                    // Relative mode adds a true second argument; for example, 5000 ms relative
                    // becomes flingAdapter.seek(5000, true), and every other mode sends the time
                    // alone.
                    if (mode == PlayerSeekMode.Relative) {
                        mWebView.loadUrl("javascript:flingAdapter.seek(" + timeMs + ", true)");
                    } else {
                        mWebView.loadUrl("javascript:flingAdapter.seek(" + timeMs + ")");
                    }
                }
            }});
    }

    @Override
    public void setMediaSource(final String source, final String metadataJson, final boolean autoPlay, final boolean playInBg) throws IOException {
        Log.d(TAG, "setMediaSource: " + source + ", metadataJson: " + metadataJson + ", autoPlay: " + autoPlay + ", playInBg: "+playInBg);

        recordMetricsForMediaSource(metadataJson);

        mInjectedJavascriptMediaSource = "javascript:flingAdapter.setMediaSource(" + JSONObject.quote(String.valueOf(source))
                + ", " + JSONObject.quote(metadataJson) + ", " + autoPlay + ", " + playInBg + ")";

        mSource = source;
        mMetaDataJson = metadataJson;

        if (mWebView != null) {
            // The runnable reads the pending field when it runs, so a later setMediaSource call
            // before it runs replaces what gets loaded.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mWebView != null) {
                        mWebView.loadUrl(mInjectedJavascriptMediaSource);
                    }
                }
            });
        } else {
            Intent intent = new Intent(mPlayerService, MainActivity.class);
            // NEW_TASK is needed to start an activity from a service context; the extra carries
            // the concrete service class name.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("actualServiceClassname", mPlayerService.getClass().getName());
            mPlayerService.startActivity(intent);
        }

        // Clears old tracks first, so setSelectedTracks(INVALID_INDEX) only stores -1 and posts
        // nothing.
        mCCTracks = null;
        setSelectedTracks(INVALID_INDEX);
        try {
            // A missing "tracks" key or bad JSON throws here and leaves the track list null; for
            // example, {"tracks":[{..},{..}]} yields three entries: off plus two.
            JSONArray jsonArray = new JSONObject(metadataJson).getJSONArray("tracks");
            if (jsonArray.length() > 0) {
                List<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
                for (int i =0; i< jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (obj != null) {
                        tracks.add(new SubtitleTrack(obj.toString()));
                    }
                }
                mCCTracks = tracks;
                if (mCCTracks.size() > 0) {
                    mCCTracks.add(0, new SubtitleTrack(null, mPlayerService.getResources().getString(R.string.cc_off)));
                    // Selects the "off" entry, which is sent to the page.
                    setSelectedTracks(0);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "Error while parsing tracks json.", e);
        }

        // PreparingMedia is announced before the page has reported anything.
        mState = MediaState.PreparingMedia;
        sendStatus();
    }

    @Override
    public void setPositionUpdateInterval(final long intervalMs) throws IOException {
        Log.d(TAG, "setPositionUpdateInterval");
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:flingAdapter.setPositionUpdateInterval(" + intervalMs + ")");
                }
            }});
    }

    @Override
    public void setPlayerStyle(final String playerStyle) {
        Log.d(TAG, "setPlayerStyle");
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:flingAdapter.setStyleSheet(" + JSONObject.quote(String.valueOf(playerStyle)) + ")");
                }
            }});
    }

    @Override
    public void sendCommand(final String command) throws IOException {
        Log.d(TAG, "sendCommand");

        mHandler.post(new Runnable(){

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:flingAdapter.sendCommand(" + JSONObject.quote(String.valueOf(command)) + ")");
                }
            }});
    }

    @Override
    public synchronized long getPosition() throws IOException {
        // Holds the value from the last page update, and 0 before the first one.
        return positionInMs;
    }

    @Override
    public synchronized long getDuration() throws IOException {
        return durationInMs;
    }

    @Override
    public synchronized boolean isMute() throws IOException {
        return isMute;
    }

    @Override
    public double getVolume() throws IOException {
        return volume;
    }

    @Override
    public MediaPlayerInfo getMediaInfo() throws IOException {
        return new MediaPlayerInfo(mSource, mMetaDataJson, null);
    }

    @JavascriptInterface
    public void update(String jsonString) {
        Log.d(TAG, "status update: " + jsonString);
        try {
            JSONObject json = new JSONObject(jsonString);
            volume = json.getDouble("volume");
            isMute = json.getBoolean("mute");
            positionInMs = json.getLong("position");
            durationInMs = json.optLong("duration");

            // The "status" and "condition" strings must match the enum constant names exactly,
            // e.g. {"status":"Playing","condition":"Good",...}.
            mState = MediaState.valueOf(json.getString("status"));
            mCondition = MediaCondition.valueOf(json.getString("condition"));

            sendStatus();
            // Re-sends the stored subtitle choice on the first update with real progress after a
            // replay, then clears the flag so it happens once.
            if (mNeedToSetInitialTrack && positionInMs > 0) {
                setSelectedTracks(mCCSelectedIndex);
                mNeedToSetInitialTrack = false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing json.", e);
        }
    }

    @JavascriptInterface
    public void error(String jsonString) {
        Log.d(TAG, "error, json: " + jsonString);
        try {
            JSONObject json = new JSONObject(jsonString);
            json.getString("msg");
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing json.", e);
        }
    }

    @JavascriptInterface
    public void updateMediaType(String mediaType) {
        Log.d(TAG, "mediaType: " + mediaType);
        try {
            // Upper-cases before matching, so "video" maps to VIDEO; any unmatched name falls back
            // to UNKNOWN.
            mCurrentMediaType = MediaType.valueOf(mediaType.toUpperCase());
        } catch (IllegalArgumentException e) {
            mCurrentMediaType = MediaType.UNKNOWN;
            Log.e(TAG, "error parsing media type from HTML5 player.", e);
        }
    }


    /**
     * Position is -1 in the Error state and the cached position otherwise; an exception from one
     * listener is logged and the rest are still called.
     */
    protected void sendStatus() {
        Log.d(TAG, "statusChange.  State=" + mState.name() + " Condition=" + mCondition.name());
        if (!mListeners.isEmpty()) {
            long pos = -1;
            MediaPlayerStatus status = new MediaPlayerStatus( mState, mCondition );
            try {
                if( status.getState() != MediaState.Error){
                    pos = getPosition();
                }
            }catch (Exception e) {}

            for(final CustomMediaPlayer.StatusListener listener : mListeners){
                try {
                    listener.onStatusChange(status, pos);
                } catch (Exception e) {
                    Log.w(TAG,"Exception in status change event", e);
                }
            }
        }
    }

    /**
     * Each setMediaSource call records a new session, plus the metadata "type" value, or "unknown
     * type" when it is missing or the JSON is invalid.
     */
    private void recordMetricsForMediaSource(String metadataJson) {
        MetricsClient mc = new MetricsClient(mPlayerService);
        // Record new session
        mc.recordNewSession();

        // Get descriptive name for this media type
        String mediaType;
        try {
            mediaType = new JSONObject(metadataJson).getString("type");
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing json.", e);
            mediaType = "unknown type";
        }

        // Record descriptive name for this media type
        mc.recordMediaType(mediaType);
    }


}
