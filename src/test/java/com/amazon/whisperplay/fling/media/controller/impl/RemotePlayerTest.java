/*
 * Starts a host service in this process, finds its player through DiscoveryController, and drives
 * it with RemoteMediaPlayer calls that return futures. The tests check that calls reach the
 * receiver's StyledMediaPlayer, that exceptions thrown by a player come back as the futures'
 * causes, and that several status listeners share one remote callback. Each test stores its host
 * in the shared field so tearDown can stop discovery and then wait until the host's server and
 * publication are gone. The callback count is read reflectively from the registry of the
 * receiver's DefaultService.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.awvflingreceiver.StyledMediaPlayer;
import com.amazon.awvflingreceiver.TestHost;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerHostService;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** A sender driving a discovered player, published by a host service in this process. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DiscoveryController discovery = new DiscoveryController(app);
    /**
     * Set by each test; tearDown destroys it and waits for its server to go.
     */
    private ServiceController<?> host;

    /** A host whose player fails each call in one of the ways a player can. */
    public static class FailingHost extends MediaPlayerHostService {
        @Override
        public String getPlayerId() {
            // Publishes under the receiver's player id, so discovery finds it the same way.
            return TestHost.PLAYER_ID;
        }

        @Override
        public CustomMediaPlayer createServiceImplementation() {
            // A dynamic proxy: setVolume throws IllegalArgumentException, pause throws
            // IllegalStateException, and every other method throws IOException.
            return (CustomMediaPlayer) Proxy.newProxyInstance(getClassLoader(),
                    new Class<?>[] { CustomMediaPlayer.class }, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "setVolume": throw new IllegalArgumentException("volume out of range");
                            case "pause": throw new IllegalStateException("nothing playing");
                            default: throw new IOException("player broken");
                        }
                    });
        }

        @Override
        public IBinder onBind(Intent intent) {
            // No binder for local clients; the player is reached over the platform only.
            return null;
        }
    }

    @After
    public void tearDown() throws Exception {
        discovery.stop();
        TestHost.stopReceiver(host);
    }

    private RemoteMediaPlayer discover() throws Exception {
        RemoteMediaPlayer player = TestHost.discover(discovery);
        // The discovered player must live on this device, since the host runs in this process.
        assertEquals(WhisperLinkUtil.getLocalDevice(false).getUuid(), player.getUniqueIdentifier());
        return player;
    }

    /** The status callbacks the receiver's player service holds. */
    private static Set<DeviceCallback> remoteCallbacks() throws Exception {
        // Looks up the DefaultService processor in the receiver's server and reads its private
        // callback registry by reflection.
        DefaultService service = (DefaultService) TestHost.receiverServer().findProcessor(DefaultService.class);
        Field registry = DefaultService.class.getDeclaredField("deviceCallbackRegistry");
        registry.setAccessible(true);
        return ((DefaultService.DeviceCallbackRegistry) registry.get(service))
                .getDeviceCallbacks(CustomMediaPlayer.StatusListener.class);
    }

    /**
     * Gives the cause unwrapped from ExecutionException; a future that completes normally fails
     * the test.
     */
    private static <T> Throwable failureOf(Future<T> future) throws InterruptedException {
        try {
            future.get();
        } catch (ExecutionException e) {
            return e.getCause();
        }
        fail("call succeeded");
        return null;
    }

    @Test
    public void callsReachTheReceiversPlayer() throws Exception {
        host = TestHost.startReceiver();
        RemoteMediaPlayer player = discover();
        player.setMediaSource("http://media.test/a.mp4", "{\"type\":\"video\"}", true, false).get();
        // Right after a new source is set the state reads PreparingMedia, since the page has not
        // reported yet.
        assertEquals(MediaState.PreparingMedia, player.getStatus().get().getState());
        assertEquals("http://media.test/a.mp4", player.getMediaInfo().get().getSource());
        assertEquals("{\"type\":\"video\"}", player.getMediaInfo().get().getMetadata());
        assertTrue(player.isMimeTypeSupported("application/vnd.apple.x-mpegurl").get());

        // Simulates the page's JSON status report; the raw ServiceController cast is needed
        // because the field is typed with a wildcard.
        TestHost.player((ServiceController) host).update("{\"volume\":0.75,\"mute\":true,\"position\":4000,"
                + "\"duration\":9000,\"status\":\"Playing\",\"condition\":\"Good\"}");
        assertEquals(0.75, player.getVolume().get(), 0);
        assertTrue(player.isMute().get());
        assertEquals(4000L, (long) player.getPosition().get());
        assertEquals(9000L, (long) player.getDuration().get());
        // Every control call is expected to complete with a null result.
        for (Future<Void> call : new Future[] { player.play(), player.pause(), player.stop(),
                player.seek(CustomMediaPlayer.PlayerSeekMode.Relative, 1000), player.setVolume(0.5),
                player.setMute(false), player.setPositionUpdateInterval(500), player.sendCommand("{}"),
                player.setPlayerStyle("{}") }) {
            assertEquals(null, call.get());
        }

        BlockingQueue<MediaPlayerStatus> async = new ArrayBlockingQueue<>(1);
        // The async callback adds to the queue; a failed future becomes an AssertionError, and the
        // state read is Playing from the report above.
        player.getStatus().getAsync(future -> {
            try {
                async.add(future.get());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(MediaState.Playing, async.poll(10, TimeUnit.SECONDS).getState());
    }

    @Test
    public void remoteErrorsComeBackAsTheirExceptions() throws Exception {
        host = TestHost.startHost(FailingHost.class);
        RemoteMediaPlayer player = discover();
        // 2 is outside the accepted volume range, so the player's IllegalArgumentException comes
        // back with its own message.
        Throwable argument = failureOf(player.setVolume(2));
        assertTrue(argument instanceof IllegalArgumentException);
        assertEquals("volume out of range", argument.getMessage());
        assertTrue(failureOf(player.pause()) instanceof IllegalStateException);
        Throwable other = failureOf(player.play());
        assertTrue(other instanceof IOException);
        // An IOException comes back with a generic message in place of the player's own "player
        // broken".
        assertEquals("Cannot play media device", other.getMessage());
    }

    @Test
    public void everyStatusListenerGetsTheReceiversStatusUntilRemoved() throws Exception {
        ServiceController receiver = TestHost.startReceiver();
        host = receiver;
        RemoteMediaPlayer player = discover();
        BlockingQueue<String> first = new ArrayBlockingQueue<>(10);
        BlockingQueue<String> second = new ArrayBlockingQueue<>(10);
        CustomMediaPlayer.StatusListener one = (status, position) -> first.add(status.getState() + "@" + position);
        CustomMediaPlayer.StatusListener two = (status, position) -> second.add(status.getState() + "@" + position);
        // Clearing the log first makes the metric count below cover only these two adds.
        ShadowLog.clear();
        player.addStatusListener(one).get();
        player.addStatusListener(two).get();
        // Two listeners share one remote callback, and the sender's device-type metric is logged
        // once.
        assertEquals(1, remoteCallbacks().size());
        assertEquals(1, ShadowLog.getLogsForTag("Metrics").stream()
                .filter(l -> l.msg.contains(" Device_Type:_")).count());

        StyledMediaPlayer page = TestHost.player(receiver);
        // One report reaches both listeners as state@position, here Playing@1500.
        page.update("{\"volume\":1,\"mute\":false,\"position\":1500,\"status\":\"Playing\",\"condition\":\"Good\"}");
        assertEquals("Playing@1500", first.poll(10, TimeUnit.SECONDS));
        assertEquals("Playing@1500", second.poll(10, TimeUnit.SECONDS));

        // The remote callback stays while the second listener still needs it; the next report
        // reaches only that listener.
        player.removeStatusListener(one).get();
        assertEquals(1, remoteCallbacks().size());
        page.update("{\"volume\":1,\"mute\":false,\"position\":2500,\"status\":\"Paused\",\"condition\":\"Good\"}");
        assertEquals("Paused@2500", second.poll(10, TimeUnit.SECONDS));
        assertTrue(first.isEmpty());

        player.removeStatusListener(two).get();
        // Removing the last listener removes the remote callback too.
        assertTrue(remoteCallbacks().isEmpty());
    }
}
