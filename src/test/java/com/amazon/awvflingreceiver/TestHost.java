package com.amazon.awvflingreceiver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.receiver.impl.WhisperplayReceiverAdaptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Does the host's part for tests: starts the receiver service as the platform would. */
public final class TestHost {
    public static final String PLAYER_ID = "amzn.thin.pl";

    private TestHost() {
    }

    /** Polls until the condition gives a value other than null or false. */
    public static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    /** Where the player is published now, or null. */
    public static Description published() {
        return WhisperLinkUtil.quickDescriptionLookup(new SimpleFilter.ServiceIdFilter(PLAYER_ID));
    }

    /** Starts a player's host service and waits until its player is published. */
    public static <S extends Service> ServiceController<S> startHost(Class<S> host) throws Exception {
        ServiceController<S> controller = Robolectric.buildService(host).create();
        await(TestHost::published);
        return controller;
    }

    /** Starts the receiver service, waits until its player is published, and lets screens bind it. */
    public static ServiceController<StyledMediaPlayerService> startReceiver() throws Exception {
        ServiceController<StyledMediaPlayerService> controller = startHost(StyledMediaPlayerService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StyledMediaPlayerService.class), controller.get().onBind(new Intent()));
        return controller;
    }

    /** The server the receiver's adaptor holds now. */
    public static WPServer receiverServer() throws Exception {
        Field server = WhisperplayReceiverAdaptor.class.getDeclaredField("mServiceHandler");
        server.setAccessible(true);
        return (WPServer) server.get(null);
    }

    /** Destroys the receiver service and waits until its server is gone. */
    public static void stopReceiver(ServiceController<? extends Service> controller) throws Exception {
        controller.destroy();
        await(() -> published() == null && receiverServer() == null);
    }

    /** The player the started service created, as the page would reach it. */
    public static StyledMediaPlayer player(ServiceController<StyledMediaPlayerService> controller) throws Exception {
        Field player = StyledMediaPlayerService.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        return (StyledMediaPlayer) player.get(controller.get());
    }

    /** Starts the sender's discovery and gives the first player it reports. */
    public static RemoteMediaPlayer discover(DiscoveryController discovery) throws InterruptedException {
        BlockingQueue<RemoteMediaPlayer> found = new ArrayBlockingQueue<>(10);
        discovery.start(new DiscoveryController.IDiscoveryListener() {
            @Override
            public void playerDiscovered(RemoteMediaPlayer player) {
                found.add(player);
            }

            @Override
            public void playerLost(RemoteMediaPlayer player) {
            }

            @Override
            public void discoveryFailure() {
            }
        });
        return found.poll(15, TimeUnit.SECONDS);
    }

    /** The Android WebView inside the screen's web view. */
    public static WebView webView(MainActivity activity) {
        return (WebView) activity.mWebView.getChildAt(0);
    }
}
