/*
 * Bridges the WhisperLink platform to a client discovery listener for remote media players, all
 * through static state. initialize stores the listener and service id and binds to the platform.
 * On connect, a worker thread starts a callback server with a registrar processor and a status
 * processor. It then registers for device events, reports already-known reachable devices,
 * searches for more, and finally marks the platform available. deviceAdded and deviceRemoved
 * become playerDiscovered and playerLost, and status changes go to players registered in
 * mListenerMap by device UUID. getHandler blocks until that setup has finished; teardown
 * deregisters, stops the server and unbinds.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

public class WhisperplayControllerAdaptor {
   private static final String TAG = "WhisperplayControllerAdapter";
   /**
    * Set by initialize and cleared first thing in teardown.
    */
   private static DiscoveryController.IDiscoveryListener mDiscoveryListener;
   private static String mServiceId;
   /**
    * Built from mServiceId in initialize; selects which known devices are reported when the
    * platform connects.
    */
   private static DescriptionFilter IdFilter;
   /**
    * Keyed by device UUID and holds only players recorded by registerHandlerForDevice, so
    * statusChange reaches only those players.
    */
   private static Map<String, PlayerDeviceImpl> mListenerMap = Collections.synchronizedMap(new HashMap<>());
   private static final int MAX_SERVER_THREADS = 12;
   /**
    * Serializes adding and deregistering the registrar callback.
    */
   private static Object mRegistrarCallbackLock = new Object();
   private static WPServer mCallbackHandler;
   /**
    * Guards mWhisperPlayAvailable: getHandler waits on this lock until onConnected sets the flag
    * and calls notifyAll.
    */
   private static Object mWhisperPlayAvailableLock = new Object();
   private static volatile boolean mWhisperPlayAvailable = false;
   private static final WhisperLinkPlatformListener mListener = new WhisperLinkPlatformListener() {
      @Override
      public void onConnected() {
         // Setup runs on a worker thread, so onConnected returns before the server is started;
         // getHandler callers wait meanwhile.
         ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
               try {
                  Log.i(TAG, "WhisperLinkPlatform connected");
                  // The server hosts a RegistrarListener built with the current service id and a
                  // ProxyStatusCallback; later code looks each one up by class to get its
                  // registered callback.
                  mCallbackHandler = WhisperLinkUtil.createDefaultServer(new WPProcessor[]{new RegistrarListener(mServiceId), new ProxyStatusCallback()}, MAX_SERVER_THREADS);
                  Log.i(TAG, "WhisperLinkPlatform connected - start callback handler");
                  mCallbackHandler.start();
                  Log.i(TAG, "WhisperLinkPlatform connected - init registrarListener");
                  // Must follow start(), because initRegistrarListener reads mCallbackHandler and
                  // its processors.
                  initRegistrarListener();
                  // The flag is set only after the server and registrar listener are in place. If
                  // any earlier step throws, the flag stays false and threads in getHandler keep
                  // waiting.
                  synchronized(mWhisperPlayAvailableLock) {
                     Log.i(TAG, "WhisperLinkPlatform connected - synchronized enter");
                     mWhisperPlayAvailable = true;
                     mWhisperPlayAvailableLock.notifyAll();
                     Log.i(TAG, "WhisperLinkPlatform connected - synchronized exit");
                  }
               } catch (Exception e) {
                  Log.e(TAG, "Exception: ", e);
               }

            }
         });
      }

      @Override
      public void onDisconnected() {
      }

      @Override
      public void onConnectFailed(int error) {
         // A failed connect is reported as a discovery failure only when a listener is set; an
         // exception from the client is logged rather than passed back into the platform.
         if(mDiscoveryListener != null) {
            try {
               mDiscoveryListener.discoveryFailure();
            } catch (Exception e) {
               Log.e(TAG, "Exception in client discovery failure callback", e);
            }
         }

      }

      @Override
      public void onDisconnectFailed(int error) {
      }
   };

   public static final void initialize(Context context, DiscoveryController.IDiscoveryListener listener) {
      // Uses the default service id.
      initialize(context, "amzn.thin.pl", listener);
   }

   public static final void initialize(Context context, String serviceId, DiscoveryController.IDiscoveryListener listener) {
      mDiscoveryListener = listener;
      mServiceId = serviceId;
      IdFilter = new SimpleFilter.ServiceIdFilter(mServiceId);
      // Dropping old entries means players registered in an earlier session no longer receive
      // status updates.
      mListenerMap.clear();
      // Binding comes last, so mServiceId and IdFilter are already set when onConnected reads
      // them.
      WhisperLinkPlatform.bind(context, mListener);
   }

   public static final void teardown() {
      // Cleared before shutdown, so deviceAdded and deviceRemoved stop notifying the client while
      // the adaptor is torn down.
      mDiscoveryListener = null;
      shutdownAdapter();
      WhisperLinkPlatform.unbind(mListener);
      // Once this is false, the next getHandler call blocks until a later connect completes.
      mWhisperPlayAvailable = false;
   }

   /**
    * Reuses the registered player for the UUID if there is one. Otherwise it wraps the device in a
    * new PlayerDeviceImpl that is not stored in the map. Exceptions thrown by the client are
    * logged.
    */
   static final void deviceAdded(Device dev) {
      if(mDiscoveryListener != null) {
         try {
            PlayerDeviceImpl player = mListenerMap.get(dev.getUuid());
            if(player == null) {
               player = new PlayerDeviceImpl(dev);
            }

            mDiscoveryListener.playerDiscovered(player);
         } catch (Exception e) {
            Log.e(TAG, "Exception in client discovery callback", e);
         }
      }

   }

   static final void deviceRemoved(Device dev) {
      if(mDiscoveryListener != null) {
         try {
            // Removing the entry also stops later status updates for this UUID; if none was
            // registered, a fresh wrapper is passed to playerLost.
            PlayerDeviceImpl player = mListenerMap.remove(dev.getUuid());
            if(player == null) {
               player = new PlayerDeviceImpl(dev);
            }

            mDiscoveryListener.playerLost(player);
         } catch (Exception e) {
            Log.e(TAG, "Exception in client discovery (removed) callback", e);
         }
      }

   }

   static final void statusChange(String deviceUuid, SimplePlayerStatus status, long position) {
      // Status for a UUID with no registered player is dropped.
      PlayerDeviceImpl player = mListenerMap.get(deviceUuid);
      if(player != null) {
         player.statusChange(status, position);
      }

   }

   /**
    * Returns null when the UUID is already registered and keeps the existing player. Otherwise it
    * records the player and returns the status callback from getHandler, which may block until the
    * platform is connected.
    */
   static final DeviceCallback registerHandlerForDevice(Device device, PlayerDeviceImpl player) {
      DeviceCallback callback = null;
      if(mListenerMap.containsKey(device.getUuid())) {
         Log.i(TAG, "registerHandlerForDevice - already registered");
      } else {
         mListenerMap.put(device.getUuid(), player);
         Log.i(TAG, "registerHandlerForDevice - getting from processor");
         callback = getHandler();
      }

      return callback;
   }

   static final DeviceCallback getHandler() {
      Log.i(TAG, "getHandler - Enter");
      DeviceCallback callback = null;
      synchronized(mWhisperPlayAvailableLock) {
         Log.i(TAG, "getHandler - synchronized enter");

         // The flag is re-checked after every wake-up. An interrupt is only logged and waiting
         // resumes, so this loop exits only after onConnected has set the flag.
         while(!mWhisperPlayAvailable) {
            try {
               Log.d(TAG, "getHandler - wait for WhisperPlayAvailable");
               mWhisperPlayAvailableLock.wait();
            } catch (InterruptedException e) {
               Log.e(TAG, "InterruptedException msg=" + e);
            }
         }

         Log.i(TAG, "getHandler - synchronized exit");
      }

      // Null after shutdownAdapter, or if onConnected failed before creating the server; the
      // method then returns null.
      if(mCallbackHandler != null) {
         WPCallback wrapper = (WPCallback)mCallbackHandler.findProcessor(ProxyStatusCallback.class);
         // The callback of the ProxyStatusCallback processor; its device info is stamped with this
         // Android device's manufacturer and model, creating the ExtendedInfo first if absent.
         callback = wrapper.getRegisteredCallback();
         if(callback.device.getExInfo() == null) {
            callback.device.setExInfo(new ExtendedInfo());
         }

         callback.device.exInfo.setManufacturer(Build.MANUFACTURER);
         callback.device.exInfo.setModel(Build.MODEL);
         callback.device.exInfo.setManufacturerIsSet(true);
         callback.device.exInfo.setModelIsSet(true);
         Log.i(TAG, "getHandler - Exit");
      } else {
         Log.e(TAG, "getHandler - mCallbackHandler was null");
         Log.i(TAG, "getHandler - Exit");
      }

      return callback;
   }

   static final void unregisterHandlerForDevice(Device device) {
      // Later status changes for this UUID are ignored.
      mListenerMap.remove(device.getUuid());
   }

   static final Connection<SimplePlayer.Iface, SimplePlayer.Client> getConnection(Device dev) {
      // Matches the service id on this particular device; the returned Connection is built here,
      // and connecting and closing it are left to the caller.
      DescriptionFilter deviceIdFilter = new SimpleFilter.ServiceIdDeviceFilter(mServiceId, dev);
      return new Connection<>(dev, WhisperLinkUtil.quickDescriptionLookup(deviceIdFilter), new SimplePlayer.Client.Factory());
   }

   private static final void initRegistrarListener() {
      Connection<Registrar.Iface, Registrar.Client> regConn = null;

      try {
         // The connection is closed in finally on every path, including the early return when the
         // callback handler is null.
         regConn = WhisperLinkUtil.getRegistrarConnection();
         Registrar.Iface registrar = regConn.connect();
         if(mCallbackHandler == null) {
            Log.e(TAG, "initRegistrar - CallbackHandler was null");
            return;
         }

         synchronized(mRegistrarCallbackLock) {
            Log.i(TAG, "initRegistrarListener - addRegistrarListener into callback handler");
            // The registrar listener is added before the known-device snapshot is read, all under
            // the registrar lock.
            registrar.addRegistrarListener(((WPCallback)mCallbackHandler.findProcessor(RegistrarListener.class)).getRegisteredCallback());
            Log.i(TAG, "initRegistrarListener - getKnownDevicesExceptTCOMMOnlyTransports");
            List<Device> devices = getKnownDevicesExceptTCOMMOnlyTransports(registrar, IdFilter);
            if(devices != null) {
               for(Device dev : devices) {
                  try {
                     // Each viable known device is reported as a new PlayerDeviceImpl; a failing
                     // client callback is logged and the loop goes on.
                     mDiscoveryListener.playerDiscovered(new PlayerDeviceImpl(dev));
                  } catch (Exception e) {
                     Log.e(TAG, "Exception in client discovery callback", e);
                  }
               }
            }

            // The search uses every available explorer except "tcomm"; a null list becomes an
            // empty list for searchAll.
            List<String> explorers = registrar.getAvailableExplorers();
            if(explorers != null) {
               explorers.remove("tcomm");
            } else {
               explorers = new ArrayList<>();
            }

            Log.i(TAG, "initRegistrarListener - searchAll");
            registrar.searchAll(null, explorers, false);
            Log.i(TAG, "Number of initial devices supporting:" + (devices == null?0:devices.size()));
         }
      } catch (TException e) {
         Log.e(TAG, "TException connecting to registrar", e);
      } finally {
         if(regConn != null) {
            regConn.close();
         }

      }

   }

   /**
    * Reverses initRegistrarListener. Any exception, including a failed connect, is logged and
    * swallowed so shutdown continues.
    */
   private static void removeRegistrarListener() {
      try {
         Log.i(TAG, "removeRegistrarListener - Enter");
         Connection<Registrar.Iface, Registrar.Client> regConn = WhisperLinkUtil.getRegistrarConnection();

         try {
            Registrar.Iface registrar = regConn.connect();
            if(mCallbackHandler == null) {
               return;
            }

            synchronized(mRegistrarCallbackLock) {
               registrar.deregisterCallback(((WPCallback)mCallbackHandler.findProcessor(RegistrarListener.class)).getRegisteredCallback());
               Log.i(TAG, "removeRegistrarListener - Exit");
            }
         } finally {
            regConn.close();
         }
      } catch (Exception e) {
         Log.e(TAG, "Exception msg= ", e);
      }

   }

   /**
    * Needs mCallbackHandler non-null; shutdownAdapter checks this before calling.
    */
   private static void cleanupCallbackHandler() {
      Log.i(TAG, "cleanupCallbackHandler - Enter");
      removeRegistrarListener();
      mCallbackHandler.stop();
      Log.i(TAG, "cleanupCallbackHandler - Exit");
   }

   private static void shutdownAdapter() {
      Log.i(TAG, "shutdownAdapter - Init");
      // Does nothing if the platform never connected or the adaptor is already shut down.
      if(mCallbackHandler != null) {
         Log.i(TAG, "shutdownAdapter - Enter");
         cleanupCallbackHandler();
         mCallbackHandler.stop();
         mCallbackHandler = null;
         Log.i(TAG, "shutdownAdapter - Exit");
      }
   }

   private static List<Device> getKnownDevicesExceptTCOMMOnlyTransports(Registrar.Iface registrar, DescriptionFilter filter) throws TException {
      // Devices flagged by isDeviceHasOnlyTCOMMRouteOrNone are left out of the returned list.
      List<Device> knownDevices = registrar.getKnownDevices(filter);
      List<Device> knownDevicesOnViableRoutes = new ArrayList<>();
      for(Device dev : knownDevices) {
         if(!isDeviceHasOnlyTCOMMRouteOrNone(dev)) {
            knownDevicesOnViableRoutes.add(dev);
         }
      }

      return knownDevicesOnViableRoutes;
   }

   // A device counts as unreachable when it has no routes or only the "cloud" route.
   private static boolean isDeviceHasOnlyTCOMMRouteOrNone(Device dev) {
      // Examples: routes unset gives true; {"cloud"} gives true; {"cloud", "inet"} gives false.
      if(!dev.isSetRoutes()) {
         return true;
      }

      Map<String, Route> routes = dev.getRoutes();
      Log.d(TAG, "device=" + dev.getUuid() + " routes=" + routes.keySet().toString());
      // && binds tighter than ||, so "cloud" counts only when it is the single route.
      return routes.size() <= 0 || routes.containsKey("cloud") && routes.size() == 1;
   }
}
