/*
 * Wraps one discovered Device as a RemoteMediaPlayer whose remote operations all run
 * asynchronously. Each operation is packaged as a ClientConnected callback and passed to
 * callService, which queues it on this player's own single-thread executor; the task connects
 * through WhisperplayControllerAdaptor, calls the SimplePlayer client, maps failures to exceptions
 * and closes the connection. Callers get back an AsyncFutureTask, which they can block on or give
 * a completion listener. Status pushes from the device reach statusChange, which converts them and
 * fans them out to the listeners in mListeners, a list shared between registration threads and the
 * delivery thread.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.util.Log;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerCondition;
import com.amazon.whisperlink.service.fling.media.SimplePlayerError;
import com.amazon.whisperlink.service.fling.media.SimplePlayerException;
import com.amazon.whisperlink.service.fling.media.SimplePlayerMediaInfo;
import com.amazon.whisperlink.service.fling.media.SimplePlayerSeekMode;
import com.amazon.whisperlink.service.fling.media.SimplePlayerState;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

/**
 * This class implements the RemoteMediaPlayer Interface.
 */

class PlayerDeviceImpl implements RemoteMediaPlayer {

  /**
   * The device's uuid gives this player its identity, and the same object is handed to the adaptor
   * for connections and for status callback registration.
   */
  private Device mWPDevice;

  /**
   * Copy-on-write so statusChange can iterate a snapshot while listeners are added or removed on
   * other threads; add does not check for duplicates, so the same listener can be registered
   * twice.
   */
  private List<CustomMediaPlayer.StatusListener> mListeners =
      new CopyOnWriteArrayList<CustomMediaPlayer.StatusListener>();

  /**
   * Results of submit on this executor are cast to AsyncFuture in callService, which holds only
   * because PlayerExecutor creates every task as an AsyncFutureTask.
   */
  private ExecutorService mExecServ;

  PlayerDeviceImpl(Device dev) {
    mWPDevice = dev;
    mExecServ = new PlayerExecutor();
  }

  /**
   * Equality rests only on the unique identifier, so two wrappers for the same uuid are equal,
   * including against other RemoteMediaPlayer implementations; a null argument fails the
   * instanceof test and gives false.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof RemoteMediaPlayer) {
      RemoteMediaPlayer pd = (RemoteMediaPlayer) obj;
      return getUniqueIdentifier().equals(pd.getUniqueIdentifier());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return getUniqueIdentifier().hashCode();
  }

  @Override
  public String toString() {
    return "PlayerDeviceImpl: " + mWPDevice.getFriendlyName() + " (" + mWPDevice.getUuid() + ")";
  }

  @Override
  public String getName() {
    return mWPDevice.getFriendlyName();
  }

  @Override
  public String getUniqueIdentifier() {
    return mWPDevice.getUuid();
  }

  @Override
  public AsyncFuture<Double> getVolume() {
    // Nothing reaches the device on the calling thread; the call only queues a task, and a failure
    // surfaces from the future's get as an ExecutionException wrapping the mapped exception from
    // callService.
    return callService(new ClientConnected<Double>() {

      @Override
      public Double connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        return client.getVolume();
      }
    }, "Cannot get Volume from media device");
  }

  @Override
  public AsyncFuture<Void> setVolume(final double volume) {
    return callService(new ClientConnected<Void>() {

      @Override
      public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        client.setVolume(volume);
        return null;
      }
    }, "Cannot set Volume on media device");
  }

  @Override
  public AsyncFuture<Boolean> isMute() {
    return callService(new ClientConnected<Boolean>() {

      @Override
      public Boolean connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        return client.isMute();
      }
    }, "Cannot get Mute from media device");
  }

  @Override
  public AsyncFuture<Void> setMute(final boolean mute) {
    return callService(new ClientConnected<Void>() {

      @Override
      public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        client.setMute(mute);
        return null;
      }
    }, "Cannot set Mute on media device");
  }

  @Override
  public AsyncFuture<Long> getPosition() {
    return callService(new ClientConnected<Long>() {

      @Override
      public Long connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        return client.getPosition();
      }
    }, "Cannot get Position from media device");
  }

  @Override
  public AsyncFuture<Long> getDuration() {
    return callService(new ClientConnected<Long>() {

      @Override
      public Long connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        return client.getDuration();
      }
    }, "Cannot get Duration from media device");
  }

  @Override
  public AsyncFuture<MediaPlayerStatus> getStatus() {
    return callService(new ClientConnected<MediaPlayerStatus>() {

      @Override
      public MediaPlayerStatus connected(SimplePlayer.Iface client) throws SimplePlayerException,
          TException {
        // The thrift status is converted on the executor thread, so the future yields a
        // MediaPlayerStatus rather than the raw device struct.
        return convertStatus(client.getStatus());
      }

    }, "Cannot get Status from media device");
  }

  @Override
  public AsyncFuture<Boolean> isMimeTypeSupported(final String mimeType) {
    // Checked on the calling thread, so a null mimeType throws at once instead of failing later
    // inside the future.
    if (mimeType == null) {
      throw new NullPointerException("mimeType is null");
    }
    return callService(new ClientConnected<Boolean>() {

      @Override
      public Boolean connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        return client.isMimeTypeSupported(mimeType);
      }
    }, "Cannot determine if MimeType is supported on media device");
  }

  @Override
  public AsyncFuture<Void> pause() {
    return callService(new ClientConnected<Void>() {

      @Override
      public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        client.pause();
        return null;
      }
    }, "Cannot pause media device");
  }

  @Override
  public AsyncFuture<Void> play() {
    return callService(new ClientConnected<Void>() {

      @Override
      public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        client.play();
        return null;
      }
    }, "Cannot play media device");
  }

  @Override
  public AsyncFuture<Void> stop() {
    return callService(new ClientConnected<Void>() {

      @Override
      public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        client.stop();
        return null;
      }
    }, "Cannot stop media device");
  }

  @Override
  public AsyncFuture<Void> seek(final CustomMediaPlayer.PlayerSeekMode mode,
      final long positionMilliseconds) {
    return callService(new ClientConnected<Void>() {

      @Override
      public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        // Any mode other than Absolute, null included, becomes RELATIVE; for example a null mode
        // with 5000 asks the device for a relative seek of 5000 ms.
        SimplePlayerSeekMode internalMode =
            (mode == CustomMediaPlayer.PlayerSeekMode.Absolute) ? SimplePlayerSeekMode.ABSOLUTE
                : SimplePlayerSeekMode.RELATIVE;
        client.seek(internalMode, positionMilliseconds);
        return null;
      }
    }, "Cannot seek on media device");
  }

  @Override
  public AsyncFuture<Void> setMediaSource(final String mediaLoc, final String metadataJson,
      final boolean autoPlay, final boolean playInBg) {
    // Only mediaLoc is checked here. metadataJson may be passed to the device as null.
    if (mediaLoc == null) {
      throw new NullPointerException("mediaLoc is null");
    }
    return callService(new ClientConnected<Void>() {

      @Override
      public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        client.setMediaSource(mediaLoc, metadataJson, autoPlay, playInBg);
        return null;
      }
    }, "Cannot set Url on media device");
  }

  @Override
  public AsyncFuture<Void> setPlayerStyle(final String styleJson) {
    // Like mediaLoc, a null styleJson is rejected before any task is queued.
    if (styleJson == null) {
      throw new NullPointerException("styleJson is null");
    }
    return callService(new ClientConnected<Void>() {

      @Override
      public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        client.setPlayerStyle(styleJson);
        return null;
      }
    }, "Cannot set style data on media device");
  }

  @Override
  public AsyncFuture<Void> addStatusListener(CustomMediaPlayer.StatusListener statusListener) {
    // Every listener is kept. Registration yields a device callback only for the first listener of
    // a device; later ones get a future that is already complete.
    final DeviceCallback devCallback =
        WhisperplayControllerAdaptor.registerHandlerForDevice(mWPDevice, this);

    AsyncFuture<Void> result;
    Log.i(TAG, "addStatusListener - cb:" + devCallback);
    // The listener is stored whether or not registration returned a callback, so it receives
    // status through statusChange either way.
    mListeners.add(statusListener);
    if (devCallback != null) {
      // addStatusCallback is sent only when the device callback was registered, on the first add.
      result = callService(new ClientConnected<Void>() {

        @Override
        public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
          Log.i(TAG, "addStatusListener - connected, calling client");
          client.addStatusCallback(devCallback);
          Log.i(TAG, "addStatusListener - returning");
          return null;
        }

      }, "Cannot add StatusListener");

    } else {
      Log.i(TAG, "addStatusListener - skipping call");
      // Running an empty task right here on the caller's thread completes it with a null result,
      // so get returns at once and getAsync calls its listener immediately.
      AsyncFutureTask<Void> task = new AsyncFutureTask<Void>(new Runnable() {
        @Override
        public void run() {}
      }, null);
      result = task;
      task.run();
    }
    return result;
  }


  @Override
  public AsyncFuture<Void> removeStatusListener(CustomMediaPlayer.StatusListener statusListener) {
    // Removes only the first matching entry; a listener added twice still receives status until
    // removed a second time.
    mListeners.remove(statusListener);

    AsyncFuture<Void> result;
    AsyncFutureTask<Void> task;
    // The callback comes from getHandler with no device argument, while registration passes
    // mWPDevice.
    final DeviceCallback deviceCallback = WhisperplayControllerAdaptor.getHandler();

    if (mListeners.isEmpty()) {

      if (deviceCallback != null) {
        result = callService(new ClientConnected<Void>() {

          @Override
          public Void connected(SimplePlayer.Iface client) throws SimplePlayerException,
              TException {
            Log.i(TAG, "removeStatusListener - connected, calling client");
            client.removeStatusCallback(deviceCallback);
            Log.i(TAG, "removeStatusListener - returning");
            // Unregistering runs only after removeStatusCallback returns normally; if that call
            // throws, the handler stays registered for the device and the exception goes to the
            // future.
            WhisperplayControllerAdaptor.unregisterHandlerForDevice(mWPDevice);
            return null;
          }
        }, "Cannot remove StatusListener");
      } else {
        Log.i(TAG, "removeStatusListener - skipping call");
        task = new AsyncFutureTask<Void>(new Runnable() {
          @Override
          public void run() {}
        }, null);
        result = task;
        task.run();
      }

    } else {
      // Other listeners remain, so the device stays subscribed and the caller gets an already
      // completed future.
      task = new AsyncFutureTask<Void>(new Runnable() {
        @Override
        public void run() {}
      }, null);
      result = task;
      task.run();
    }
    return result;
  }

  @Override
  public AsyncFuture<Void> setPositionUpdateInterval(final long freqMs) {
    return callService(new ClientConnected<Void>() {

      @Override
      public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        client.setPositionUpdateInterval(freqMs);
        return null;
      }
    }, "Error setting update interval");
  }

  @Override
  public AsyncFuture<Void> sendCommand(final String command) {
    return callService(new ClientConnected<Void>() {

      @Override
      public Void connected(SimplePlayer.Iface client) throws SimplePlayerException, TException {
        client.sendCommand(command);
        return null;
      }
    }, "Error sending command");
  }

  @Override
  public AsyncFuture<MediaPlayerInfo> getMediaInfo() {
    return callService(new ClientConnected<MediaPlayerInfo>() {

      @Override
      public MediaPlayerInfo connected(SimplePlayer.Iface client) throws SimplePlayerException,
          TException {
        // The source, metadata and extra fields of the device's reply are copied into a new
        // MediaPlayerInfo.
        SimplePlayerMediaInfo smi = client.getMediaInfo();
        return new MediaPlayerInfo(smi.getSource(), smi.getMetadata(), smi.getExtra());
      }
    }, "Cannot get Media info from media device");
  }

  /**
   * Each call opens its own connection and the finally block closes it on success and on every
   * failure. A SimplePlayerException with ILLEGAL_ARGUMENT or ILLEGAL_STATE becomes
   * IllegalArgumentException or IllegalStateException carrying the device message; any other error
   * becomes an IOException with errMsg as message and the original as cause. The exceptions thrown
   * from the first catch are not caught again by the second. Since getConnection is called before
   * the try, an exception from it reaches the future without this mapping.
   */
  private <T> AsyncFuture<T> callService(final ClientConnected<T> callback, final String errMsg) {
    // submit returns the task built by PlayerExecutor.newTaskFor, which is always an
    // AsyncFutureTask, so this cast succeeds.
    return (AsyncFuture<T>) mExecServ.submit(new Callable<T>() {
      @Override
      public T call() throws IOException, IllegalArgumentException, IllegalStateException {
        Log.d(TAG, "callService.run()");
        Connection<SimplePlayer.Iface, SimplePlayer.Client> connection =
            WhisperplayControllerAdaptor.getConnection(mWPDevice);
        Log.d(TAG, "callService.run() - connection=" + connection);
        try {
          SimplePlayer.Iface proxy = connection.connect();
          Log.d(TAG, "callService.run() - client=" + proxy);
          return callback.connected(proxy);
        } catch (SimplePlayerException e) {
          Log.e(TAG, "SimplePlayerException: ", e);
          if (e.getError() == SimplePlayerError.ILLEGAL_ARGUMENT) {
            throw new IllegalArgumentException(e.getMessage());
          } else if (e.getError() == SimplePlayerError.ILLEGAL_STATE) {
            throw new IllegalStateException(e.getMessage());
          } else {
            throw new IOException(errMsg, e);
          }
        } catch (Exception e) {
          Log.e(TAG, "Exception: ", e);
          throw new IOException(errMsg, e);

        } finally {
          connection.close();
        }
      }
    });
  }

  /**
   * Runs on whatever thread delivers the device status. convertStatus is called once per listener,
   * so each listener gets its own MediaPlayerStatus object. An exception from one listener is
   * logged and the loop goes on to the rest.
   */
  final void statusChange(SimplePlayerStatus status, long position) {
    for (CustomMediaPlayer.StatusListener s : mListeners) {
      try {
        s.onStatusChange(convertStatus(status), position);
      } catch (Exception e) {
        Log.e(TAG, "Error calling status listener", e);
      }
    }
  }

  /**
   * Every state not matched below, null included, maps to Error, and every condition not matched,
   * null included, maps to Good. Mute and volume are copied only when the thrift struct marks them
   * as set; otherwise they keep the MediaPlayerStatus defaults. For example PLAYING with
   * WARN_BANDWIDTH and no volume set gives Playing, WarningBandwidth and the default volume.
   */
  private MediaPlayerStatus convertStatus(SimplePlayerStatus status) {
    SimplePlayerState media = status.getState();
    MediaPlayerStatus.MediaState mstate;
    if (media == SimplePlayerState.NO_MEDIA)
      mstate = MediaPlayerStatus.MediaState.NoSource;
    else if (media == SimplePlayerState.PREPARING_MEDIA)
      mstate = MediaPlayerStatus.MediaState.PreparingMedia;
    else if (media == SimplePlayerState.READY_TO_PLAY)
      mstate = MediaPlayerStatus.MediaState.ReadyToPlay;
    else if (media == SimplePlayerState.PLAYING)
      mstate = MediaPlayerStatus.MediaState.Playing;
    else if (media == SimplePlayerState.PAUSED)
      mstate = MediaPlayerStatus.MediaState.Paused;
    else if (media == SimplePlayerState.SEEKING)
      mstate = MediaPlayerStatus.MediaState.Seeking;
    else if (media == SimplePlayerState.DONE)
      mstate = MediaPlayerStatus.MediaState.Finished;
    else
      mstate = MediaPlayerStatus.MediaState.Error;


    SimplePlayerCondition cond = status.getCondition();
    MediaPlayerStatus.MediaCondition mcond;
    if (cond == SimplePlayerCondition.ERROR_CHANNEL)
      mcond = MediaPlayerStatus.MediaCondition.ErrorChannel;
    else if (cond == SimplePlayerCondition.ERROR_CONTENT)
      mcond = MediaPlayerStatus.MediaCondition.ErrorContent;
    else if (cond == SimplePlayerCondition.WARN_CONTENT)
      mcond = MediaPlayerStatus.MediaCondition.WarningContent;
    else if (cond == SimplePlayerCondition.WARN_BANDWIDTH)
      mcond = MediaPlayerStatus.MediaCondition.WarningBandwidth;
    else if (cond == SimplePlayerCondition.ERROR_UNKNOWN)
      mcond = MediaPlayerStatus.MediaCondition.ErrorUnknown;
    else
      mcond = MediaPlayerStatus.MediaCondition.Good;

    MediaPlayerStatus mediaPlayerStatus = new MediaPlayerStatus(mstate, mcond);
    if (status.isSetMute()) {
      mediaPlayerStatus.setMute(status.isMute());
    }
    if (status.isSetVolume()) {
      mediaPlayerStatus.setVolume(status.getVolume());
    }
    return mediaPlayerStatus;
  }


  /**
   * The unit of work callService runs once a client proxy is connected; its return value becomes
   * the future's result, and operations typed Void return null.
   */
  private interface ClientConnected<T> {
    T connected(SimplePlayer.Iface client) throws SimplePlayerException, Exception;
  }

  /**
   * Overrides newTaskFor so that submit and execute build AsyncFutureTask instances, giving
   * callers the getAsync hook.
   */
  private class PlayerExecutor extends ThreadPoolExecutor {

    public PlayerExecutor() {
      // One core and one maximum thread with an unbounded queue. Tasks are never rejected for
      // capacity and run strictly in order. The idle thread ends after the keep-alive, so a
      // discarded player's executor can be collected and finalized.
      super(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
      allowCoreThreadTimeOut(true);
    }

    /**
     * shutdown lets already queued tasks finish but refuses new ones.
     */
    @Override
    public void finalize() {
      shutdown();
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
      return new AsyncFutureTask<T>(callable);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
      return new AsyncFutureTask<T>(runnable, value);
    }

  }

  /**
   * A FutureTask that can also notify one listener on completion. done and getAsync both lock the
   * task, so a listener is never missed: if getAsync comes first it stores the listener for done
   * to call, and if the task is already done it calls the listener directly. The listener runs on
   * the thread that completes the task, or on the caller's thread when the task was already done.
   */
  private class AsyncFutureTask<T> extends FutureTask<T> implements AsyncFuture<T> {

    /**
     * A single slot: a second getAsync before completion replaces the first listener, which is
     * then never called.
     */
    private FutureListener<T> mListener;

    public AsyncFutureTask(Runnable runnable, T result) {
      super(runnable, result);
    }

    public AsyncFutureTask(Callable<T> callable) {
      super(callable);
    }

    @Override
    protected synchronized void done() {
      if (mListener != null) {
        mListener.futureIsNow(this);
      }
    }

    @Override
    public synchronized void getAsync(FutureListener<T> listener) {
      if (isDone()) {
        listener.futureIsNow(this);
      } else {
        mListener = listener;
      }
    }

  }

  private static final String TAG = "PlayerDeviceImpl";
}
