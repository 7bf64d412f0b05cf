/*
 * Serves the status callbacks that remote players send back. createProcessor wraps this object in
 * a Thrift processor, so each incoming onStatusChanged call lands here. From there the device id,
 * status and position are passed on unchanged to the adaptor's static statusChange. The class
 * holds no state of its own.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.util.Log;

import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatusCb;
import com.amazon.whisperlink.services.DefaultCallback;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Receives the status changes remote players send back and hands them to the adaptor.
 */
class ProxyStatusCallback extends DefaultCallback implements SimplePlayerStatusCb.Iface {

  @Override
  public TProcessor createProcessor() {
    Log.i(TAG, "SimplePlayerStatusCb: create processor");
    // The processor dispatches each incoming call to the Iface methods of this object.
    return new SimplePlayerStatusCb.Processor<SimplePlayerStatusCb.Iface>(this);
  }

  @Override
  public void onStatusChanged(String deviceUuid, SimplePlayerStatus status, long position)
      throws TException {
    WhisperplayControllerAdaptor.statusChange(deviceUuid, status, position);
  }

  @Override
  public Object getProcessorImpl() {
    return this;
  }


  private static final String TAG = "ProxyStatusCallback";
}
