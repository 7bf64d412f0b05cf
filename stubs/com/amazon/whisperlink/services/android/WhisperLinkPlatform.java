// Stand-in for the device-link platform (written from its callers in this project, not the real one).
package com.amazon.whisperlink.services.android;

import android.content.Context;
import android.os.Build;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * This process's platform: one local device with an "inet" route on 127.0.0.1, and a registrar
 * served on a loopback port (setting {@value #PORT_SETTING}, any free port by default) while any
 * listener is bound. The registrar finds the platforms of other processes on this machine whose
 * registrar ports setting {@value #PEERS_SETTING} lists, comma-separated (none by default).
 */
public final class WhisperLinkPlatform {
    private static final String TAG = "WhisperLinkPlatform";
    public static final String PORT_SETTING = "whisperlink.port";
    public static final String PEERS_SETTING = "whisperlink.peers";
    /** The one explorer of the stand-in: other platforms on this machine. */
    public static final String EXPLORER = "loopback";
    public static final int CONNECT_FAILED = 1;
    private static final long SEARCH_INTERVAL_MS = 3000;

    private static final Device LOCAL = new Device(UUID.randomUUID().toString(), Build.MODEL)
            .setRoutes(Collections.singletonMap("inet", new Route("127.0.0.1")));
    private static final Map<String, Description> sServices = new ConcurrentHashMap<>();
    private static final Set<WhisperLinkPlatformListener> sListeners = ConcurrentHashMap.newKeySet();
    private static final LocalRegistrar sRegistrar = new LocalRegistrar();
    private static WPServer sServer;
    private static int sPort;

    private WhisperLinkPlatform() {
    }

    /** Brings the platform up if it is not, then reports to the listener from a worker thread. */
    public static boolean bind(Context context, final WhisperLinkPlatformListener listener) {
        sListeners.add(listener);
        ThreadUtils.runInWorker(() -> {
            if (!sListeners.contains(listener)) {
                return;
            }
            if (bringUp()) {
                listener.onConnected();
            } else {
                listener.onConnectFailed(CONNECT_FAILED);
            }
        });
        return true;
    }

    /** Stops reports to the listener; the platform goes down with its last listener. */
    public static synchronized boolean unbind(WhisperLinkPlatformListener listener) {
        sListeners.remove(listener);
        if (sListeners.isEmpty() && sServer != null) {
            sServer.stop();
            sServer = null;
            sRegistrar.stopSearching();
        }
        return true;
    }

    private static synchronized boolean bringUp() {
        if (sServer != null) {
            return true;
        }
        WPServer server = new WPServer(new WPProcessor[] { sRegistrar }, 4,
                Integer.getInteger(PORT_SETTING, 0));
        try {
            sPort = server.start();
            sServer = server;
            return true;
        } catch (Exception e) {
            Log.error(TAG, "Platform cannot come up", e);
            return false;
        }
    }

    public static Device localDevice() {
        return LOCAL;
    }

    public static synchronized Description registrarDescription() {
        Description registrar = new Description(WPServer.serviceName(sRegistrar));
        return sServer == null ? registrar : registrar.setPort(sPort);
    }

    public static void registerService(Description service) {
        sServices.put(service.getSid(), service);
    }

    /** Withdraws the service only if it is still the one registered under its id. */
    public static void deregisterService(Description service) {
        sServices.remove(service.getSid(), service);
    }

    /** The device as known now: this one, or one found elsewhere; else null. */
    public static Device knownDevice(String uuid) {
        if (LOCAL.getUuid().equals(uuid)) {
            return new Device(LOCAL);
        }
        return sRegistrar.found(uuid);
    }

    public static Description lookup(DescriptionFilter filter) {
        if (!filter.isSetDeviceUuid() || LOCAL.getUuid().equals(filter.getDeviceUuid())) {
            Description local = sServices.get(filter.getSid());
            if (local != null || filter.isSetDeviceUuid()) {
                return local;
            }
        }
        return sRegistrar.foundService(filter);
    }

    /** The registrar: local services, and those found on other platforms by searching. */
    static final class LocalRegistrar implements WPProcessor, Registrar.Iface {
        private final Set<DeviceCallback> mListeners = ConcurrentHashMap.newKeySet();
        /** Devices found elsewhere, and their services by id. */
        private final Map<String, Device> mDevices = new HashMap<>();
        private final Map<String, Map<String, Description>> mFound = new HashMap<>();
        private final ScheduledExecutorService mSearcher =
                Executors.newSingleThreadScheduledExecutor(ThreadUtils.DAEMONS);
        private ScheduledFuture<?> mSearch;

        @Override
        public TProcessor createProcessor() {
            return new Registrar.Processor<>(this);
        }

        @Override
        public Object getProcessorImpl() {
            return this;
        }

        synchronized Device found(String uuid) {
            Device device = mDevices.get(uuid);
            return device == null ? null : new Device(device);
        }

        synchronized Description foundService(DescriptionFilter filter) {
            for (Map.Entry<String, Map<String, Description>> entry : mFound.entrySet()) {
                if (!filter.isSetDeviceUuid() || filter.getDeviceUuid().equals(entry.getKey())) {
                    Description service = entry.getValue().get(filter.getSid());
                    if (service != null) {
                        return service;
                    }
                }
            }
            return null;
        }

        @Override
        public synchronized List<Device> getKnownDevices(DescriptionFilter filter) {
            List<Device> devices = new ArrayList<>();
            if (sServices.containsKey(filter.getSid())) {
                devices.add(new Device(LOCAL));
            }
            for (Map.Entry<String, Map<String, Description>> entry : mFound.entrySet()) {
                if (entry.getValue().containsKey(filter.getSid())) {
                    devices.add(new Device(mDevices.get(entry.getKey())));
                }
            }
            return devices;
        }

        @Override
        public void addRegistrarListener(DeviceCallback cb) {
            mListeners.add(cb);
        }

        @Override
        public void deregisterCallback(DeviceCallback cb) {
            mListeners.remove(cb);
            if (mListeners.isEmpty()) {
                stopSearching();
            }
        }

        @Override
        public List<String> getAvailableExplorers() {
            return new ArrayList<>(Collections.singletonList(EXPLORER));
        }

        /** Looks now, and again every few seconds while listeners are registered. */
        @Override
        public synchronized void searchAll(String searchId, List<String> explorers, boolean conservative) {
            // Only the loopback explorer is searched here, so this stub finds just the platforms
            // in other processes on this machine that the peers setting lists; the real
            // WhisperLink platform discovers devices over the local network.
            if (explorers.contains(EXPLORER) && mSearch == null) {
                mSearch = mSearcher.scheduleWithFixedDelay(this::look, 0, SEARCH_INTERVAL_MS,
                        TimeUnit.MILLISECONDS);
            }
        }

        synchronized void stopSearching() {
            if (mSearch != null) {
                mSearch.cancel(false);
                mSearch = null;
            }
        }

        @Override
        public Device getLocalDevice() {
            return new Device(LOCAL);
        }

        @Override
        public List<Description> getLocalServices() {
            return new ArrayList<>(sServices.values());
        }

        private void look() {
            if (mListeners.isEmpty()) {
                stopSearching();
                return;
            }
            Set<String> seen = new HashSet<>();
            for (String port : System.getProperty(PEERS_SETTING, "").split(",")) {
                if (port.trim().isEmpty()) {
                    continue;
                }
                Connection<Registrar.Iface, Registrar.Client> connection = new Connection<>(LOCAL,
                        new Description(WPServer.serviceName(this)).setPort(Integer.parseInt(port.trim())),
                        new Registrar.Client.Factory());
                try {
                    Registrar.Iface peer = connection.connect();
                    Device device = peer.getLocalDevice();
                    if (!LOCAL.getUuid().equals(device.getUuid())) {
                        seen.add(device.getUuid());
                        update(device, peer.getLocalServices());
                    }
                } catch (TException e) {
                    Log.debug(TAG, "No platform answers on port " + port + ": " + e.getMessage());
                } finally {
                    connection.close();
                }
            }
            List<Device> gone = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<String, Device> entry : mDevices.entrySet()) {
                    if (!seen.contains(entry.getKey())) {
                        gone.add(new Device(entry.getValue()));
                    }
                }
            }
            for (Device device : gone) {
                update(device, Collections.<Description>emptyList());
            }
        }

        /** Records what a device offers now and tells the listeners what came and went. */
        private void update(Device device, List<Description> services) {
            Map<String, Description> now = new HashMap<>();
            for (Description service : services) {
                now.put(service.getSid(), service);
            }
            if (now.isEmpty()) {
                device.setRoutes(new HashMap<String, Route>());
            }
            Map<String, Description> before;
            synchronized (this) {
                mDevices.put(device.getUuid(), device);
                before = mFound.put(device.getUuid(), now);
            }
            for (Description service : now.values()) {
                if (before == null || !before.containsKey(service.getSid())) {
                    tell(true, device, service);
                }
            }
            if (before != null) {
                for (Description service : before.values()) {
                    if (!now.containsKey(service.getSid())) {
                        tell(false, device, service);
                    }
                }
            }
        }

        private void tell(boolean added, Device device, Description service) {
            for (DeviceCallback cb : mListeners) {
                Connection<RegistrarCb.Iface, RegistrarCb.Client> connection =
                        new Connection<>(cb, new RegistrarCb.Client.Factory());
                try {
                    RegistrarCb.Iface listener = connection.connect();
                    if (added) {
                        listener.serviceAdded(device, service, EXPLORER);
                    } else {
                        listener.serviceRemoved(device, service, EXPLORER);
                    }
                } catch (TException e) {
                    Log.error(TAG, "Registrar listener does not answer: " + e.getMessage());
                } finally {
                    connection.close();
                }
            }
        }
    }
}
