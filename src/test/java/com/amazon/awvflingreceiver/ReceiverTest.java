/*
 * Exercises the published player end to end. setUp starts the receiver through TestHost and opens
 * a client connection to the published service, so each test drives the player through remote as a
 * sender would. Tests that need the screen build MainActivity from the intent the player starts.
 * They then stand in for the page by calling onPageFinished and the StyledMediaPlayer object
 * registered as jsInterfaceCallback. What reaches the page is read as the web view's last loaded
 * javascript: URL after the main looper idles; dialogs, broadcasts and logs are read through
 * Robolectric shadows.
 */
package com.amazon.awvflingreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerSeekMode;
import com.amazon.whisperlink.service.fling.media.SimplePlayerState;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The published player and its screen, driven as a sender and the page would. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * The asset page the screen loads first; fling checks it is loaded and then reports its load
     * as finished.
     */
    static final String PAGE = "file:///android_asset/index.html";
    static final String URL = "http://media.test/clip.mp4";
    /**
     * Metadata with a title and two subtitle tracks; the tests expect the track list Off, English,
     * French and the title Clip.
     */
    static final String META = "{\"title\":\"Clip\",\"type\":\"video\","
            + "\"tracks\":[{\"label\":\"English\",\"src\":\"en.vtt\"},{\"label\":\"French\",\"src\":\"fr.vtt\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<StyledMediaPlayerService> receiver;
    /**
     * Kept so that tearDown and the republish test can close it; remote is the client it returned.
     */
    private Connection<SimplePlayer.Iface, SimplePlayer.Client> connection;
    private SimplePlayer.Iface remote;
    /**
     * Null until a test builds a screen. The leaving test destroys its screen itself and sets this
     * back to null, so tearDown does not tear it down twice.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        receiver = TestHost.startReceiver();
        connect();
    }

    /**
     * Connects from the local device to whichever service TestHost reports as published, so
     * calling this again after a republish reaches the new port.
     */
    private void connect() throws Exception {
        connection = new Connection<>(WhisperLinkUtil.getLocalDevice(true), TestHost.published(),
                new SimplePlayer.Client.Factory());
        remote = connection.connect();
    }

    @After
    public void tearDown() throws Exception {
        // The client connection is closed first and the receiver stopped last; a screen is only
        // torn down when a test built one.
        connection.close();
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        TestHost.stopReceiver(receiver);
    }

    static String lastUrl(MainActivity activity) {
        // Runs the queued main-thread tasks first, so a load still waiting on the main looper is
        // counted before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(TestHost.webView(activity)).getLastLoadedUrl();
    }

    /** Flings, opens the screen the player starts, and plays the page's finished load. */
    private MainActivity fling(String url, String meta) throws Exception {
        // autoPlay is true and playInBg is false. The player starts MainActivity, which
        // Robolectric only records, so the recorded intent is replayed into buildActivity.
        remote.setMediaSource(url, meta, true, false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(MainActivity.class, started).setup();
        MainActivity activity = screen.get();
        // The screen shows only the page at first; the source reaches it after onPageFinished, as
        // the next test checks.
        assertEquals(PAGE, lastUrl(activity));
        WebView web = TestHost.webView(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        return activity;
    }

    @Test
    public void publishedPlayerAnswersARemoteCall() throws Exception {
        // A freshly published player with nothing flung reports NO_MEDIA.
        assertEquals(SimplePlayerState.NO_MEDIA, remote.getStatus().getState());
    }

    @Test
    public void aReceiverCreatedAgainBeforeItsOldServerStopsIsPublishedAgain() throws Exception {
        // The old server and port are remembered so the waits below can tell when a different
        // server has taken over.
        WPServer old = TestHost.receiverServer();
        int oldPort = TestHost.published().getPort();
        // Holding the old server's lock keeps its stop waiting until the new service has connected.
        synchronized (old) {
            // Destroying and creating again rebuilds the service while the old server is still
            // stopping.
            receiver.destroy();
            receiver = Robolectric.buildService(StyledMediaPlayerService.class).create();
            TestHost.await(() -> TestHost.receiverServer() != null && TestHost.receiverServer() != old);
        }
        // Outside the lock the old stop can finish. The test waits until the player is published
        // on a new port, then reconnects, since connect reads the published service afresh.
        TestHost.await(() -> TestHost.published() != null && TestHost.published().getPort() != oldPort);
        connection.close();
        connect();
        assertEquals(SimplePlayerState.NO_MEDIA, remote.getStatus().getState());
    }

    @Test
    public void flingOpensTheScreenWhichLoadsThePageAndThenTheSource() throws Exception {
        // Clearing the log first means the metric checks below see only this test's flings.
        ShadowLog.clear();
        MainActivity activity = fling(URL, META);
        // The source reaches the page as flingAdapter.setMediaSource, with the URL and metadata
        // quoted as JSON strings, followed by the two flags.
        assertEquals("javascript:flingAdapter.setMediaSource(" + JSONObject.quote(URL) + ", "
                + JSONObject.quote(META) + ", true, false)", lastUrl(activity));

        // onBind hands back the control interface. Its tracks list Off ahead of the metadata's two
        // tracks, and the selection 0 is Off.
        IMediaViewControl control = (IMediaViewControl) receiver.get().onBind(new Intent());
        List<String> labels = new ArrayList<>();
        for (SubtitleTrack track : control.getSubtitleTracks()) {
            labels.add(track.getLabel());
        }
        assertEquals(List.of("Off", "English", "French"), labels);
        assertEquals(0, control.getSelectedTracks());
        assertEquals("Clip", control.getTitle());
        assertFalse(control.isReplayDialogDisabled());

        // JSONObject.quote escapes each slash as \/, hence the literal below. Metadata without
        // tracks leaves the track list null.
        remote.setMediaSource("http://media.test/next.mp3", "{\"type\":\"audio\"}", false, true);
        assertEquals("javascript:flingAdapter.setMediaSource(\"http:\\/\\/media.test\\/next.mp3\", "
                + JSONObject.quote("{\"type\":\"audio\"}") + ", false, true)", lastUrl(activity));
        assertEquals(null, control.getSubtitleTracks());

        // Each fling logs a Session counter and a Media Type counter named after its type, with
        // whitespace turned into underscores.
        List<ShadowLog.LogItem> metrics = ShadowLog.getLogsForTag("Metrics");
        assertTrue(metrics.stream().anyMatch(l -> l.msg.endsWith(" Session=1.0")));
        assertTrue(metrics.stream().anyMatch(l -> l.msg.endsWith(" Media_Type:_video=1.0")));
        assertTrue(metrics.stream().anyMatch(l -> l.msg.endsWith(" Media_Type:_audio=1.0")));
    }

    @Test
    public void remoteControlReachesThePage() throws Exception {
        MainActivity activity = fling(URL, META);
        remote.play();
        assertEquals("javascript:flingAdapter.play()", lastUrl(activity));
        remote.pause();
        assertEquals("javascript:flingAdapter.pause()", lastUrl(activity));
        remote.stop();
        assertEquals("javascript:flingAdapter.stop()", lastUrl(activity));
        // An absolute seek passes only the position.
        remote.seek(SimplePlayerSeekMode.ABSOLUTE, 5000);
        assertEquals("javascript:flingAdapter.seek(5000)", lastUrl(activity));
        // A relative seek adds true as a second argument and keeps the sign of the offset.
        remote.seek(SimplePlayerSeekMode.RELATIVE, -2000);
        assertEquals("javascript:flingAdapter.seek(-2000, true)", lastUrl(activity));
        remote.setVolume(0.25);
        assertEquals("javascript:flingAdapter.setVolume(0.25)", lastUrl(activity));
        remote.setMute(true);
        assertEquals("javascript:flingAdapter.setMute(true)", lastUrl(activity));
        remote.setPositionUpdateInterval(750);
        assertEquals("javascript:flingAdapter.setPositionUpdateInterval(750)", lastUrl(activity));
        // The style is sent to the page's setStyleSheet as a quoted JSON string.
        remote.setPlayerStyle("video { color: red }");
        assertEquals("javascript:flingAdapter.setStyleSheet(\"video { color: red }\")", lastUrl(activity));
        // The command string is quoted again, so its inner quotes arrive escaped.
        remote.sendCommand("{\"cmd\":\"zoom\"}");
        assertEquals("javascript:flingAdapter.sendCommand(\"{\\\"cmd\\\":\\\"zoom\\\"}\")", lastUrl(activity));
    }

    @Test
    public void remoteQueriesAnswerFromThePagesLastReport() throws Exception {
        MainActivity activity = fling(URL, META);
        StyledMediaPlayer page = (StyledMediaPlayer) shadowOf(TestHost.webView(activity))
                .getJavascriptInterface("jsInterfaceCallback");
        // Stands in for the page's status report; the queries below are answered from it.
        page.update("{\"volume\":0.5,\"mute\":true,\"position\":1200,\"duration\":60000,"
                + "\"status\":\"Paused\",\"condition\":\"WarningBandwidth\"}");

        SimplePlayerStatus status = remote.getStatus();
        // Paused maps to PAUSED and WarningBandwidth to WARN_BANDWIDTH.
        assertEquals(SimplePlayerState.PAUSED, status.getState());
        assertEquals("WARN_BANDWIDTH", status.getCondition().name());
        assertEquals(1200, remote.getPosition());
        assertEquals(60000, remote.getDuration());
        assertEquals(0.5, remote.getVolume(), 0);
        assertTrue(remote.isMute());
        // The media info returns the flung source and metadata exactly as sent.
        assertEquals(URL, remote.getMediaInfo().getSource());
        assertEquals(META, remote.getMediaInfo().getMetadata());
        // Two streaming MIME types are supported and an unknown one is not.
        assertTrue(remote.isMimeTypeSupported("application/x-mpegurl"));
        assertTrue(remote.isMimeTypeSupported("video/mp2t"));
        assertFalse(remote.isMimeTypeSupported("video/x-unknown"));
    }

    private static StyledMediaPlayer page(MainActivity activity) {
        return (StyledMediaPlayer) shadowOf(TestHost.webView(activity)).getJavascriptInterface("jsInterfaceCallback");
    }

    /**
     * Sends a report with position 0 and no duration, then idles so the screen's reaction runs on
     * the main thread.
     */
    private static void report(MainActivity activity, String status, String condition) {
        page(activity).update("{\"volume\":1,\"mute\":false,\"position\":0,\"status\":\"" + status
                + "\",\"condition\":\"" + condition + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shownDialog() {
        // Fails unless the latest dialog is showing once the looper is idle.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendNetworkMonitor(String action) {
        // The screen listens for broadcasts in the network monitor's action namespace; this stands
        // in for the monitor's reply.
        app.sendBroadcast(new Intent("com.amazon.tv.networkmonitor." + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressKey(MainActivity activity, int keyCode) {
        // Both the down and the up events go through the decor view, as a real key press would.
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishedMediaOffersReplayOrExit() throws Exception {
        MainActivity activity = fling(URL, META);
        String source = lastUrl(activity);
        // Finished shows a dialog titled from the metadata. Replay reloads the same source URL and
        // keeps the screen open.
        report(activity, "Finished", "Good");
        AlertDialog dialog = shownDialog();
        assertEquals("Clip", shadowOf(dialog).getTitle());
        assertEquals("Replay", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(source, lastUrl(activity));
        assertFalse(activity.isFinishing());

        // A second Finished shows a new dialog, and Exit finishes the activity.
        report(activity, "Finished", "Good");
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishedMediaWithNoReplayClosesAfterThreeSeconds() throws Exception {
        // With noreplay set there is no dialog; the screen finishes between 2900 and 3100 ms after
        // Finished.
        MainActivity activity = fling(URL, "{\"noreplay\":true}");
        report(activity, "Finished", "Good");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelErrorChecksConnectivityThenOffersRetryOrCancel() throws Exception {
        MainActivity activity = fling(URL, META);
        String source = lastUrl(activity);
        ShadowLog.clear();
        // An ErrorChannel report first broadcasts a connectivity check. Its success and failure
        // pending intents carry INTERNET_UP and INTERNET_DOWN, and no dialog is shown until one of
        // them arrives.
        report(activity, "Error", "ErrorChannel");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent check = sent.get(sent.size() - 1);
        assertEquals("com.amazon.tv.networkmonitor.CONNECTIVITY_CHECK", check.getAction());
        PendingIntent up = check.getParcelableExtra("com.amazon.tv.networkmonitor.ON_SUCCESS");
        assertEquals("com.amazon.tv.networkmonitor.INTERNET_UP", shadowOf(up).getSavedIntent().getAction());
        PendingIntent down = check.getParcelableExtra("com.amazon.tv.networkmonitor.ON_FAILURE");
        assertEquals("com.amazon.tv.networkmonitor.INTERNET_DOWN", shadowOf(down).getSavedIntent().getAction());

        // INTERNET_UP gives Connection problem and logs the Cannot Reach Server metric; the
        // positive button retries by reloading the source.
        sendNetworkMonitor("INTERNET_UP");
        AlertDialog dialog = shownDialog();
        assertEquals("Connection problem", shadowOf(dialog).getTitle());
        assertTrue(ShadowLog.getLogsForTag("Metrics").stream()
                .anyMatch(l -> l.msg.endsWith(" Error:_Cannot_Reach_Server=1.0")));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(source, lastUrl(activity));

        // The same error again, this time cancelled with the negative button, which closes the
        // screen.
        report(activity, "Error", "ErrorChannel");
        sendNetworkMonitor("INTERNET_UP");
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentErrorTellsAndCloses() throws Exception {
        MainActivity activity = fling(URL, META);
        // A content error still waits for the connectivity answer, then shows Unsupported media
        // with a single neutral button that closes the screen.
        report(activity, "Error", "ErrorContent");
        sendNetworkMonitor("INTERNET_UP");
        AlertDialog dialog = shownDialog();
        assertEquals("Unsupported media", shadowOf(dialog).getTitle());
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownErrorOnAnImageNamesTheImage() throws Exception {
        MainActivity activity = fling("http://media.test/p.jpg", "{\"type\":\"image\",\"title\":\"Photo\"}");
        // Once the page reports an image, an unknown error takes the metadata title and the
        // can't-load-image text.
        page(activity).updateMediaType("image");
        report(activity, "Error", "ErrorUnknown");
        sendNetworkMonitor("INTERNET_UP");
        AlertDialog dialog = shownDialog();
        assertEquals("Photo", shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.cant_load_image), shadowOf(dialog).getMessage());
    }

    @Test
    public void internetDownOffersWifiSettings() throws Exception {
        MainActivity activity = fling(URL, META);
        // INTERNET_DOWN shows its dialog without any earlier error report and logs the No Internet
        // Connection metric.
        sendNetworkMonitor("INTERNET_DOWN");
        AlertDialog dialog = shownDialog();
        assertEquals("No internet connection", shadowOf(dialog).getTitle());
        assertTrue(ShadowLog.getLogsForTag("Metrics").stream()
                .anyMatch(l -> l.msg.endsWith(" Error:_No_Internet_Connection=1.0")));
        // Earlier recorded starts are cleared, so the start read below is the one caused by the
        // click.
        shadowOf(app).clearNextStartedActivities();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void menuListsCaptionsOnlyWithMediaAndPickingOneSelectsIt() throws Exception {
        // Started without a fling, as from the launcher, so the menu has no track list to show and
        // no dialog opens.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        assertEquals(PAGE, lastUrl(activity));
        pressKey(activity, KeyEvent.KEYCODE_MENU);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The player sends the stored selection as the string null, which is Off, before any menu
        // opens.
        remote.setMediaSource(URL, META, true, false);
        assertEquals("javascript:flingAdapter.selectSubtitleTrack(\"null\")", lastUrl(activity));
        pressKey(activity, KeyEvent.KEYCODE_MENU);
        AlertDialog dialog = shownDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((SubtitleTrack) list.getAdapter().getItem(i)).getLabel());
        }
        assertEquals(List.of("Off", "English", "French"), labels);
        assertEquals(0, list.getCheckedItemPosition());

        // Picking English sends that track as JSON re-serialized by JSONObject and quoted, then
        // dismisses the dialog.
        list.performItemClick(null, 1, 1);
        assertEquals("javascript:flingAdapter.selectSubtitleTrack("
                + JSONObject.quote(new JSONObject("{\"label\":\"English\",\"src\":\"en.vtt\"}").toString()) + ")",
                lastUrl(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        MainActivity activity = fling(URL, META);
        // Only the key's up event is dispatched, and that alone is enough to ask for confirmation
        // before closing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.exit_confirmation), shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherStartBindsAndTheScreenFollowsItsPage() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        assertEquals(PAGE, lastUrl(activity));
        // A launcher start takes a wake lock.
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        WebView web = TestHost.webView(activity);

        Configuration larger = new Configuration(activity.getResources().getConfiguration());
        larger.fontScale = 1.5f;
        screen.configurationChange(larger);
        // Font scale 1.5 becomes text zoom 150, that is 1.5 times 100.
        assertEquals(150, web.getSettings().getTextZoom());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View fullScreen = new View(activity);
        chrome.onShowCustomView(fullScreen, () -> { });
        // A full-screen view is attached to the decor view and detached again on hide.
        assertSame(activity.getWindow().getDecorView(), fullScreen.getParent());
        chrome.onHideCustomView();
        assertNull(fullScreen.getParent());

        boolean[] cancelled = { false };
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("media.test", "issuer", "20260101", "20270101"), "https://media.test/");
        // An SSL error on the page cancels the load rather than proceeding.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
        assertTrue(cancelled[0]);

        // The page closing its window finishes the activity.
        chrome.onCloseWindow(web);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenStopsTheSessionAndClosesIt() throws Exception {
        MainActivity activity = fling(URL, META);
        // A source that arrives just before the screen leaves must not reach the released view.
        remote.setMediaSource("http://media.test/next.mp4", META, true, false);
        // Pausing sends stop to the page and makes the remote status DONE. The screen then
        // finishes between 900 and 1100 ms later.
        screen.pause();
        assertEquals("javascript:flingAdapter.stop()", lastUrl(activity));
        assertEquals(SimplePlayerState.DONE, remote.getStatus().getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        screen.stop().destroy();
        screen = null;
        // After destroy, exactly one service connection has been unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
