/*
 * Exercises DiscoveryController against three sources: the receiver published in this process, a
 * fake peer platform served over Thrift on a loopback port, and a platform whose port is already
 * taken. The listener turns each callback into a string in a shared queue, and next() takes them
 * in arrival order, so each assertion consumes exactly one event. RegistrarListener is also driven
 * directly to check which added or removed services produce found or lost events. System
 * properties set by a test are cleared in tearDown.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.awvflingreceiver.TestHost;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Finding players: in this process, on another platform of this machine, and the rules. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DiscoveryController discovery = new DiscoveryController(app);
    /**
     * Holds at most 20 events; add throws IllegalStateException once it is full.
     */
    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(20);
    private final DiscoveryController.IDiscoveryListener listener = new DiscoveryController.IDiscoveryListener() {
        @Override
        public void playerDiscovered(RemoteMediaPlayer player) {
            events.add("found " + player.getUniqueIdentifier());
        }

        @Override
        public void playerLost(RemoteMediaPlayer player) {
            events.add("lost " + player.getUniqueIdentifier());
        }

        @Override
        public void discoveryFailure() {
            events.add("failure");
        }
    };

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the next test starts with discovery stopped
        // and without this test's peer or port settings.
        discovery.stop();
        System.clearProperty(WhisperLinkPlatform.PEERS_SETTING);
        System.clearProperty(WhisperLinkPlatform.PORT_SETTING);
    }

    private String next() throws InterruptedException {
        // Returns null after 15 seconds with no event, so a missing event shows up as a comparison
        // against null.
        return events.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void bothStartsReportThePublishedReceiver() throws Exception {
        ServiceController<?> receiver = TestHost.startReceiver();
        // The player is published by this process, so it must be reported under this device's own
        // id.
        String local = WhisperLinkUtil.getLocalDevice(false).getUuid();
        discovery.start(listener);
        assertEquals("found " + local, next());
        discovery.stop();
        // The second start filters by player id and must report the same device again after the
        // stop above.
        discovery.start(TestHost.PLAYER_ID, listener);
        assertEquals("found " + local, next());
        discovery.stop();
        TestHost.stopReceiver(receiver);
    }

    /** Another process's platform, as its registrar answers a search. */
    private static final class Peer implements Registrar.Iface {
        /**
         * Volatile because the test thread replaces these values while the Thrift server thread
         * reads them to answer the platform.
         */
        volatile Device device = new Device("peer-1", "Peer TV")
                .setRoutes(Map.of("inet", new Route("127.0.0.1")));
        /**
         * One description with the player id, so a search of this peer finds exactly one player.
         */
        volatile List<Description> services =
                List.of(new Description(TestHost.PLAYER_ID).setPort(1));

        @Override
        public Device getLocalDevice() {
            return device;
        }

        @Override
        public List<Description> getLocalServices() {
            return services;
        }

        @Override
        public List<Device> getKnownDevices(DescriptionFilter filter) {
            // The peer reports only itself: no other devices, no explorers, and listener calls are
            // ignored.
            return Collections.emptyList();
        }

        @Override
        public void addRegistrarListener(DeviceCallback cb) {
        }

        @Override
        public void deregisterCallback(DeviceCallback cb) {
        }

        @Override
        public List<String> getAvailableExplorers() {
            return new ArrayList<>();
        }

        @Override
        public void searchAll(String searchId, List<String> explorers, boolean conservative) {
        }
    }

    @Test
    public void playersElsewhereAreFoundAndLostByTheRules() throws Exception {
        Peer peer = new Peer();
        // Port 0 lets the system pick a free loopback port, read back below to tell the platform
        // where the peer is.
        TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        // Registered under the name of WhisperLinkPlatform's nested LocalRegistrar class, which
        // has to match the name the platform multiplexes the peer's registrar calls under.
        processor.registerProcessor(WhisperLinkPlatform.class.getName() + "$LocalRegistrar",
                new Registrar.Processor<>(peer));
        TServer server = new TSimpleServer(new TServer.Args(socket).processor(processor));
        // serve() blocks, so it gets its own thread; the finally block stops it.
        new Thread(server::serve).start();
        System.setProperty(WhisperLinkPlatform.PEERS_SETTING, "" + socket.getServerSocket().getLocalPort());
        Description player = new Description(TestHost.PLAYER_ID);
        try {
            discovery.start(listener);
            assertEquals("found peer-1", next());

            RegistrarListener rules = new RegistrarListener(TestHost.PLAYER_ID);
            // None of these four calls may produce an event: the local device, a different
            // service, a non-loopback route, and a removal while the peer is still reachable over
            // its inet route; the 200 ms poll confirms the queue stays empty.
            rules.serviceAdded(WhisperLinkUtil.getLocalDevice(true), player, "loopback");
            rules.serviceAdded(peer.device, new Description("other.service"), "loopback");
            rules.serviceAdded(peer.device, player, "tcomm");
            rules.serviceRemoved(peer.device, player, "loopback");
            assertNull(events.poll(200, TimeUnit.MILLISECONDS));
            // A device with no routes left is reported lost even though it was never reported
            // found.
            rules.serviceRemoved(new Device("ghost", "Gone").setRoutes(Map.of()), player, "loopback");
            assertEquals("lost ghost", next());

            // The peer now has only a cloud route; once the platform's copy of the device shows
            // it, a loopback removal is reported as lost.
            peer.device = new Device(peer.device).setRoutes(Map.of("cloud", new Route("10.0.0.1")));
            TestHost.await(() -> WhisperLinkUtil.getDevice("peer-1").getRoutes().containsKey("cloud"));
            rules.serviceRemoved(peer.device, player, "loopback");
            assertEquals("lost peer-1", next());

            discovery.stop();
            // After the restart the test expects no event at all within 200 ms.
            discovery.start(listener);
            WhisperplayControllerAdaptor.getHandler();
            assertNull(events.poll(200, TimeUnit.MILLISECONDS));

            // Once the peer lists no services, the next search reports it lost and the platform's
            // record of it has no routes.
            peer.services = List.of();
            assertEquals("lost peer-1", next());
            assertTrue(WhisperLinkUtil.getDevice("peer-1").getRoutes().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPlatformThatCannotComeUpFailsDiscovery() throws Exception {
        // The socket stays bound for the whole block, so the platform told to use this port cannot
        // bind it and discovery reports a failure.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(WhisperLinkPlatform.PORT_SETTING, "" + taken.getLocalPort());
            discovery.start(listener);
            assertEquals("failure", next());
        }
    }
}
