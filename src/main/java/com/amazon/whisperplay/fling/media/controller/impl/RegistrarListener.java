/*
 * Receives registrar callbacks about discovered services and forwards relevant ones to
 * WhisperplayControllerAdaptor as device additions and removals. createProcessor wraps this object
 * in a RegistrarCb processor, so incoming thrift calls are dispatched to the methods here. Only
 * events for remote devices offering the configured service id, and not reported by the explorer
 * "tcomm", are considered. A removal is forwarded only when a fresh lookup of the device shows it
 * gone, without routes, or without an "inet" route.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.util.Log;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * This class is an Adaptor between WhisperPlay Registrar APIs and the public ControllerAPI.
 */
class RegistrarListener extends DefaultCallback implements RegistrarCb.Iface {

  /**
   * Static, so each new instance overwrites the service id that every existing instance filters
   * on.
   */
  private static String mServiceId;

  RegistrarListener(String serviceId) {
    mServiceId = serviceId;
  }

  @Override
  public TProcessor createProcessor() {
    Log.i(TAG, "RegistrarCb: create processor");
    return new RegistrarCb.Processor<RegistrarCb.Iface>(this);
  }

  @Override
  public void discoveryComplete(String searchId) throws TException {
    Log.i(TAG, "RegistrarCb: discovery complete");
  }

  @Override
  public void searchComplete(String searchId) throws TException {
    Log.i(TAG, "RegistrarCb: search complete entered");
  }

  @Override
  public void serviceAdded(Device dev, Description desc, String explorerId) throws TException {
    if (!WhisperLinkUtil.isLocalDevice(dev)) {
      // Events from explorer id "tcomm" are ignored here and in serviceRemoved.
      if (desc.getSid().equals(mServiceId) && !explorerId.equals("tcomm")) {
        Log.i(TAG, "RegistrarCb: service added - " + dev.getUuid() + " [" + explorerId + "]");
        WhisperplayControllerAdaptor.deviceAdded(dev);
      }
    }
  }

  @Override
  public void serviceRemoved(Device dev, Description desc, String explorerId) throws TException {
    if (!WhisperLinkUtil.isLocalDevice(dev)) {
      if (desc.getSid().equals(mServiceId) && !explorerId.equals("tcomm")) {
        Log.i(TAG, "RegistrarCb: route removed - " + dev.getUuid() + " [" + explorerId
            + "] remain routes" + dev.getRoutes().toString());
        /*
         * To refer to the latest information about Routes, this callback function should use the
         * new Device object.
         */
        Device latestDevice = WhisperLinkUtil.getDevice(dev.getUuid());
        // Example: if the fresh device still has only an "inet" route, nothing is reported; with
        // no routes, only other routes, or no device at all, deviceRemoved is called with the
        // original dev.
        if (latestDevice != null) {
          Map<String, Route> routes = latestDevice.getRoutes();
          if (routes.size() == 0) {
            Log.i(TAG, "RegistrarCb: service removed - " + dev.getUuid() + " [" + explorerId + "]");
            WhisperplayControllerAdaptor.deviceRemoved(dev);
          } else if (!routes.containsKey("inet")) {
            Log.i(TAG, "RegistrarCb: service removed - " + dev.getUuid() + " [" + explorerId + "]");
            WhisperplayControllerAdaptor.deviceRemoved(dev);
          }
        } else {
          Log.i(TAG, "RegistrarCb: service removed - " + dev.getUuid() + "is not existing.");
          WhisperplayControllerAdaptor.deviceRemoved(dev);
        }
      }
    }
  }

  @Override
  public Object getProcessorImpl() {
    return this;
  }


  private static final String TAG = "RegistrarListener";
}
