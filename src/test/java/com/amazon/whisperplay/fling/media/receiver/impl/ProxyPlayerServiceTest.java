/*
 * Tests ProxyPlayerService directly, swapping its executor to control when status deliveries run:
 * one executor runs each delivery at once on the calling thread, the other queues them for the
 * test to run by hand. Deliveries are triggered by StyledMediaPlayer.update with a JSON status
 * report. Counts of log lines captured by ShadowLog show connection attempts, removals and the
 * sender metric, so the log is cleared before the counted steps.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.amazon.awvflingreceiver.StyledMediaPlayer;
import com.amazon.awvflingreceiver.StyledMediaPlayerService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatusCb;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;

import org.apache.thrift.TProcessor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProxyPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts the captured messages under a tag that contain the text; counts start from the last
     * ShadowLog.clear().
     */
    private static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /** A loopback port that nothing listens on. */
    private static int closedPort() throws Exception {
        // The socket is closed on return, so connections to this port are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void aSenderThatStopsAnsweringIsDroppedAfterElevenFailures() throws Exception {
        StyledMediaPlayer player = new StyledMediaPlayer(Robolectric.buildService(StyledMediaPlayerService.class).get());
        ProxyPlayerService service = new ProxyPlayerService(app, "amzn.thin.pl", player);
        // Runs each delivery on the calling thread, so it has finished before update returns.
        service.setExecutor(new DefaultService.ThreadExecutor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }

            @Override
            public void shutdown() {
            }
        });
        Device sender = new Device("sender-1", "Sender")
                .setRoutes(Map.of("inet", new Route("127.0.0.1")))
                .setExInfo(new ExtendedInfo().setManufacturer("Acme").setModel("Box 2"));
        // Points at a closed port, so every delivery to this callback fails.
        DeviceCallback callback = new DeviceCallback(sender, new Description("status.cb").setPort(closedPort()));

        ShadowLog.clear();
        service.addStatusCallback(callback);
        service.addStatusCallback(callback);
        // Adding the same callback twice logs the metric once; the device type joins manufacturer
        // and model with underscores, so Acme and Box 2 become Acme_Box_2.
        assertEquals(1, logged("Metrics", "amzn.thin.pl SenderDevice Device_Type:_Acme_Box_2=1.0"));

        String report = "{\"volume\":1,\"mute\":false,\"position\":0,\"status\":\"Playing\",\"condition\":\"Good\"}";
        // Ten failed deliveries leave the callback in place; the eleventh removes it after 11
        // connection attempts, and a later report makes no new attempt.
        for (int i = 0; i < 10; i++) {
            player.update(report);
        }
        assertEquals(0, logged("ProxySimplePlayerService", "Remove callback"));
        player.update(report);
        assertEquals(11, logged("ProxySimplePlayerService", "attempting to connect to callback"));
        assertEquals(1, logged("ProxySimplePlayerService", "Remove callback"));
        player.update(report);
        assertEquals(11, logged("ProxySimplePlayerService", "attempting to connect to callback"));
    }

    @Test
    public void aCallbackRemovedWhileItsDeliveryIsQueuedCanBeAddedAgain() throws Exception {
        StyledMediaPlayer player = new StyledMediaPlayer(Robolectric.buildService(StyledMediaPlayerService.class).get());
        ProxyPlayerService service = new ProxyPlayerService(app, "amzn.thin.pl", player);
        List<Runnable> queued = new ArrayList<>();
        // Queues deliveries so the test can remove callbacks between a report and its delivery.
        service.setExecutor(new DefaultService.ThreadExecutor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }

            @Override
            public void shutdown() {
            }
        });
        BlockingQueue<Long> positions = new ArrayBlockingQueue<>(10);
        DefaultCallback sender = new DefaultCallback() {
            @Override
            public TProcessor createProcessor() {
                return new SimplePlayerStatusCb.Processor<SimplePlayerStatusCb.Iface>(
                        (uuid, status, position) -> positions.add(position));
            }

            @Override
            public Object getProcessorImpl() {
                return this;
            }
        };
        WPServer server = new WPServer(new WPProcessor[] { sender }, 2, 0);
        server.start();
        DeviceCallback live = sender.getRegisteredCallback();
        // Shares the live callback's device but points at a closed port.
        DeviceCallback dead = new DeviceCallback(live.device, new Description("gone.cb").setPort(closedPort()));

        service.addStatusCallback(live);
        service.addStatusCallback(dead);
        player.update("{\"volume\":1,\"mute\":false,\"position\":100,\"status\":\"Playing\",\"condition\":\"Good\"}");
        // Both deliveries are still queued when their callbacks are removed.
        service.removeStatusCallback(live);
        service.removeStatusCallback(dead);
        // Both deliveries are queued even though both callbacks are gone; running them still
        // brings position 100 to the live sender.
        assertEquals(2, queued.size());
        for (Runnable delivery : queued) {
            delivery.run();
        }
        assertEquals(100L, (long) positions.poll(10, TimeUnit.SECONDS));

        queued.clear();
        // The callback removed above can be added again: the next report queues exactly one
        // delivery, carrying position 200.
        service.addStatusCallback(live);
        player.update("{\"volume\":1,\"mute\":false,\"position\":200,\"status\":\"Playing\",\"condition\":\"Good\"}");
        assertEquals(1, queued.size());
        queued.get(0).run();
        assertEquals(200L, (long) positions.poll(10, TimeUnit.SECONDS));
        server.stop();
    }
}
