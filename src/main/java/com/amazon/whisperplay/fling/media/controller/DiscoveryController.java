package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;

import com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor;

public class DiscoveryController {

  private Context mContext;

  public DiscoveryController(Context ctx) {
    this.mContext = ctx;
  }

  /**
   * interface to provide discovery callbacks when using DiscoveryController.
   */
  public interface IDiscoveryListener {

    /**
     * Notifies the Client of a new discovered media player.
     * 
     * @param player
     */
    public void playerDiscovered(RemoteMediaPlayer player);


    /**
     * Notifies the Client that a player has been lost and should not be used.
     * 
     * @param player
     */
    public void playerLost(RemoteMediaPlayer player);


    /**
     * Notifies the Client that discovery has failed or has been terminated.
     */
    public void discoveryFailure();

  }

  /**
   * Both start variants and stop() go through static methods of WhisperplayControllerAdaptor. Only
   * the Context is held per instance. The playerId is passed through unchanged.
   */
  public void start(String playerId, IDiscoveryListener listener) {
    WhisperplayControllerAdaptor.initialize(mContext, playerId, listener);
  }

  /**
   * Same as the other start overload, but without a playerId.
   */
  public void start(IDiscoveryListener listener) {
    WhisperplayControllerAdaptor.initialize(mContext, listener);
  }

  public void stop() {
    WhisperplayControllerAdaptor.teardown();
  }


  private static final String TAG = "AmazonSimpleMediaController";
}
