/*
 * Walks one whole cast session in a single test and prints each step. The receiver is started and
 * discovered as a sender would find it, a status listener is registered, a source is flung, and
 * the screen the player started is built from its recorded intent. The test then stands in for the
 * page, feeding status reports through the StyledMediaPlayer bridge while the sender pauses and
 * seeks. drain runs main-thread work and prints each new page call, and senderStatuses prints what
 * the listener has queued. drain reads the fields web and shown, so web must be set before drain
 * is first called.
 */
package com.amazon.awvflingreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the receiver in its host (Robolectric) and flings to it as a sender, printing
 * what comes back. Run with {@code mvn -q test -Dtest=FlingExample}; settings media.url and
 * media.metadata.
 */
@RunWith(RobolectricTestRunner.class)
public class FlingExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the sender's listener and emptied by senderStatuses; it holds up to 100 unread
     * statuses.
     */
    private final BlockingQueue<String> statuses = new ArrayBlockingQueue<>(100);
    private WebView web;
    /**
     * The last URL printed, so that each load is printed only once.
     */
    private String shown;

    /** Runs what the main thread has, printing each call the screen's web view receives. */
    private void drain() {
        // Runs one task at a time, so a URL that a later task replaces is still printed. The URL
        // is checked once more after the last task, before returning.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !Objects.equals(url, shown)) {
                System.out.println("page <- " + url);
                shown = url;
            }
            if (looper.isIdle()) {
                return;
            }
            looper.runOneTask();
        }
    }

    /** Prints the statuses the sender's listener has got by now, waiting for at least one. */
    private void senderStatuses() throws InterruptedException {
        // The first poll waits up to ten seconds; after that, printing stops once 300 ms pass with
        // nothing new.
        String status = statuses.poll(10, TimeUnit.SECONDS);
        while (status != null) {
            System.out.println("sender status: " + status);
            status = statuses.poll(300, TimeUnit.MILLISECONDS);
        }
    }

    private void pageReports(StyledMediaPlayer page, String state, long position) throws InterruptedException {
        System.out.println("page reports: " + state + " @ " + position + " ms");
        // Builds the JSON the page sends. For Playing at 2000 it reads position 2000 of a 60000 ms
        // duration, with volume 1 and condition Good.
        page.update("{\"volume\":1,\"mute\":false,\"position\":" + position + ",\"duration\":60000,"
                + "\"status\":\"" + state + "\",\"condition\":\"Good\"}");
        drain();
        senderStatuses();
    }

    @Test
    public void fling() throws Exception {
        // The defaults apply when the settings are not given.
        String url = System.getProperty("media.url", "https://media.example/sample.mp4");
        String metadata = System.getProperty("media.metadata", "{\"title\":\"Sample clip\",\"type\":\"video\"}");

        ServiceController<StyledMediaPlayerService> receiver = TestHost.startReceiver();
        System.out.println("receiver: player " + TestHost.PLAYER_ID + " published");

        DiscoveryController discovery = new DiscoveryController(app);
        RemoteMediaPlayer player = TestHost.discover(discovery);
        System.out.println("found: " + player.getName() + " (" + player.getUniqueIdentifier() + ")");
        CustomMediaPlayer.StatusListener listener =
                (status, position) -> statuses.add(status.getState() + " @ " + position + " ms");
        // get() waits until the listener is registered, so statuses caused by the fling are
        // caught.
        player.addStatusListener(listener).get();

        System.out.println("sender flings: " + url + " " + metadata);
        // autoPlay is true and playInBg is false; the player then starts the screen, which the
        // test host only records.
        player.setMediaSource(url, metadata, true, false).get();
        senderStatuses();
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, started).create();
        // web is set before the lifecycle runs so that drain can read its loads.
        web = TestHost.webView(screen.get());
        screen.start().postCreate(null).resume().visible();
        drain();
        System.out.println("page: finished loading");
        // The shadow web view loads nothing, so the page's finished load is played by hand; the
        // player then sends the source to the page.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        drain();

        StyledMediaPlayer page = (StyledMediaPlayer) shadowOf(web).getJavascriptInterface("jsInterfaceCallback");
        pageReports(page, "Playing", 2000);
        System.out.println("sender pauses");
        player.pause().get();
        drain();
        pageReports(page, "Paused", 2000);
        System.out.println("sender seeks to 30000 ms");
        player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, 30000).get();
        drain();
        pageReports(page, "Playing", 30000);
        pageReports(page, "Finished", 60000);

        // With replay allowed the screen asks Replay or Exit. With noreplay in the metadata it
        // closes three seconds after Finished, so the clock is run for that long.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("screen: " + (screen.get().isFinishing() ? "closed" : "still open"));
        } else {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " ["
                    + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + ", "
                    + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        }

        // Tears down in the reverse order of setup.
        player.removeStatusListener(listener).get();
        discovery.stop();
        screen.pause().stop().destroy();
        TestHost.stopReceiver(receiver);
    }
}
