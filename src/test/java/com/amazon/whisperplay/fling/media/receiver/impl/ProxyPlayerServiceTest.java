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
import com.amazon.whisperlink.services.DefaultService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProxyPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void aSenderThatStopsAnsweringIsDroppedAfterElevenFailures() throws Exception {
        StyledMediaPlayer player = new StyledMediaPlayer(Robolectric.buildService(StyledMediaPlayerService.class).get());
        ProxyPlayerService service = new ProxyPlayerService(app, "amzn.thin.pl", player);
        service.setExecutor(new DefaultService.ThreadExecutor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }

            @Override
            public void shutdown() {
            }
        });
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Device sender = new Device("sender-1", "Sender")
                .setRoutes(Map.of("inet", new Route("127.0.0.1")))
                .setExInfo(new ExtendedInfo().setManufacturer("Acme").setModel("Box 2"));
        DeviceCallback callback = new DeviceCallback(sender, new Description("status.cb").setPort(closedPort));

        ShadowLog.clear();
        service.addStatusCallback(callback);
        service.addStatusCallback(callback);
        assertEquals(1, logged("Metrics", "amzn.thin.pl SenderDevice Device_Type:_Acme_Box_2=1.0"));

        String report = "{\"volume\":1,\"mute\":false,\"position\":0,\"status\":\"Playing\",\"condition\":\"Good\"}";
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
}
