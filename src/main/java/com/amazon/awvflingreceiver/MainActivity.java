/*
 * Hosts the full-screen web view that plays flung media and binds to a service whose binder
 * implements IMediaViewControl. Each resume without a controller binds again, taking the service
 * class name from the launching intent or from the activity's metadata. Once connected, the
 * controller receives the web view, the local start page loads, and baseUrlReady fires when that
 * page finishes. Status changes from the controller open dialogs or schedule finishes on the
 * shared mHandler, and an error first triggers a connectivity check whose broadcast decides
 * between a no-internet dialog and an error dialog. Pausing detaches from the controller and
 * schedules finish() one second later, and clearing mHandler's queue on a status change, resume or
 * Back cancels any pending finish.
 */
package com.amazon.awvflingreceiver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.android.webkit.AmazonCookieManager;
import com.amazon.android.webkit.AmazonCookieSyncManager;
import com.amazon.android.webkit.AmazonSslErrorHandler;
import com.amazon.android.webkit.AmazonWebChromeClient;
import com.amazon.android.webkit.AmazonWebKitFactories;
import com.amazon.android.webkit.AmazonWebKitFactory;
import com.amazon.android.webkit.AmazonWebSettings;
import com.amazon.android.webkit.AmazonWebView;
import com.amazon.android.webkit.AmazonWebViewClient;
import com.amazon.awvflingreceiver.IMediaViewControl.MediaType;
import com.amazon.bueller.netmonapi.NetMon;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer.StatusListener;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaCondition;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Activity for displaying web pages.
 */

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {
    private static final String  TAG = "AwvFlingReceiver:" + MainActivity.class.getSimpleName();

    /**
     * Loaded once the service connects; onPageFinished compares the whole URL string exactly
     * against this value to decide when to call baseUrlReady.
     */
    private static final String DEFAULT_URL = "file:///android_asset/index.html";
    /**
     * These texts go to MetricsClient.recordError, which prefixes "Error: " and replaces
     * whitespace with underscores, so this one is recorded as "Error:_No_Internet_Connection".
     */
    private static final String METRICS_ERROR_NO_INTERNET = "No Internet Connection";
    private static final String METRICS_ERROR_SERVER_CONNECTION = "Cannot Reach Server";
    private static final String METRICS_ERROR_UNKNOWN_ERROR = "Unknown Error";
    private static final String METRICS_ERROR_CONTENT = "Content Not Supported";

    /**
     * static initialization flag
     */
    private static boolean sFactoryInit = false;

    /** Interface to the receiver service */
    private IMediaViewControl mViewControl;

    /** Set once bindService has been called with mConnection, which onDestroy then unbinds. */
    private boolean mBound;

    /** The WebView used to display content via the WhisperPlay fling service */
    AmazonWebView mWebView;

    /** Web factories provided to interact with AWV */
    private AmazonWebKitFactory factory = null;

    /** Last media status */
    private MediaPlayerStatus mMediaStatus;

    /** The BroadcastReceiver for Network connectivity */
    private BroadcastReceiver mNetworkMonitorReceiver;

    /**
     * Same object as MainActivity.this; used inside the chrome client callbacks to reach the
     * window.
     */
    private MainActivity mActivity = this;

    /** Custom view shown in full screen by the web page */
    private View mCustomView;

    /** Current displayed dialog to prevent creating more dialogs */
    private AlertDialog mDialog;

    /** Dialog for listing CC tracks */
    private AlertDialog mListBoxPopup = null;

    /** Handler for posted and delayed tasks */
    private Handler mHandler = new Handler();

    /**
     * Status listener instance
     */
    private StatusListener mStatusListener = new StatusListener() {
        @Override
        public void onStatusChange(MediaPlayerStatus status, long playbackInterval) {
            // Drops every pending runnable on mHandler, including a delayed finish from an earlier
            // Finished status or from onPause, so any newer status (for example PreparingMedia for
            // new content) keeps the activity alive.
            mHandler.removeCallbacksAndMessages(null);
            MediaState state = status.getState();
            if (state == MediaState.Finished) {
                if (mViewControl != null && mViewControl.isReplayDialogDisabled()) {
                    mHandler.postDelayed(new ImmediateFinishTask(), 3000);
                } else {
                    showEndPlayingDialog();
                }
            } else if (state == MediaState.Error) {
                // Kept so the connectivity receiver registered in onResume can show the matching
                // error dialog later; that receiver clears it once the dialog is shown.
                mMediaStatus = new MediaPlayerStatus(state, status.getCondition());
                // The two PendingIntents share request code 0 but carry different actions, so they
                // stay distinct; they are the same two actions the receiver in onResume listens
                // for: down shows the no-internet dialog, up shows the stored error.
                PendingIntent intentUp = PendingIntent.getBroadcast(MainActivity.this, 0,
                        new Intent(NetMon.ACTION_INTERNET_UP), 0);
                PendingIntent intentDn = PendingIntent.getBroadcast(MainActivity.this, 0,
                        new Intent(NetMon.ACTION_INTERNET_DOWN), 0);
                NetMon.getCurrentConnectivity(MainActivity.this, intentUp, intentDn, 0L);
            } else if (state == MediaState.PreparingMedia) {
                // If preparing to play new media, dismiss alert dialog if any present
                dismissCurrentDialog();

                // Wake up device if current web activity is at background
                wakeUpDevice();
            }
        }
    };

    /**
     * Connection established through Binder executor.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // The cast works only when the bound service returns a binder object that itself
        // implements IMediaViewControl, as an in-process service can.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Connected to MediaPlayerService : " + className.flattenToString());
            mViewControl = (IMediaViewControl) service;
            // mWebView is null if onCreate returned early in a render process or after onDestroy;
            // the view is handed over before DEFAULT_URL loads so the controller already has it
            // when onPageFinished calls baseUrlReady.
            if (mWebView != null) {
                // Set webview inside media control so it can process injected JS code directly.
                mViewControl.setWebView(mWebView);
                mWebView.loadUrl(DEFAULT_URL);
            }
            // The listener is added on each connection; onPause, onDestroy and
            // onServiceDisconnected remove it again.
            mViewControl.addStatusListener(mStatusListener);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Mirrors onPause: detach the listener, end the session and drop the reference so the
            // next onResume binds again.
            mViewControl.removeStatusListener(mStatusListener);
            mViewControl.stopCurrentSession();
            mViewControl = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static flag makes the web kit factory initialize once per process; later activity
        // instances in the same process only fetch the default factory.
        if (!sFactoryInit) {
            ArrayList<String> amazonWebViewArgList = new ArrayList<>();
            amazonWebViewArgList.add("enable-preparsed-js-caching");
            amazonWebViewArgList.add("disable-gesture-requirement-for-media-fullscreen");

            factory = AmazonWebKitFactories.getDefaultFactory();
            // In the renderer process the method returns before setContentView, so this activity
            // instance has no layout and mWebView stays null.
            if (factory.isRenderProcess(MainActivity.this)) {
                return;
            }
            // The two switches are passed to the factory as given; sFactoryInit is set only after
            // initialize returns.
            factory.initialize(MainActivity.this, amazonWebViewArgList);
            sFactoryInit = true;
        } else {
            factory = AmazonWebKitFactories.getDefaultFactory();
        }
        // The cookie sync manager must be initialized here because onResume and onPause call
        // AmazonCookieSyncManager.getInstance() to start and stop syncing.
        AmazonCookieSyncManager.initialize(this);
        AmazonCookieManager.getInstance().setAcceptCookie(true);
        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.webView);

        factory.initializeWebView(mWebView, 0xFFFFFF, false, null);
        mWebView.setBackgroundColor(Color.BLACK);
        mWebView.setVerticalScrollBarEnabled(false);
        getWindow().setBackgroundDrawable(null);

        Configuration conf = getResources().getConfiguration();
        AmazonWebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Set zoom related settings
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Text zoom follows the system font scale as a percentage: a fontScale of 1.125 gives
        // 112.5, which the int cast truncates to 112.
        webSettings.setTextZoom((int) (conf.fontScale * 100f));

        // Make Media Playback not requiring user gesture by default
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Support access to file
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Configure App cache
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        // 10 * 1024 * 1024 is 10,485,760 bytes of application cache under the app's cache
        // directory.
        webSettings.setAppCacheMaxSize(10 * 1024 * 1024);
        webSettings.setAppCacheEnabled(true);

        mWebView.setWebChromeClient(new AmazonWebChromeClient() {
            @Override
            public void onCloseWindow(AmazonWebView window) {
                // A page that closes its own window ends the activity.
                finish();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The full-screen element is added over the whole decor view, which is cast to
                // FrameLayout, and kept in mCustomView so onHideCustomView can remove that same
                // view.
                mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                FrameLayout decorView = (FrameLayout) mActivity.getWindow().getDecorView();
                decorView.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
                mCustomView = view;
            }

            @Override
            public void onHideCustomView() {
                // Reverses onShowCustomView: leaves full screen, removes the saved view and
                // forgets it.
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                FrameLayout decorView = (FrameLayout) mActivity.getWindow().getDecorView();
                decorView.removeView(mCustomView);
                mCustomView = null;
            }
        });

        mWebView.setWebViewClient(new AmazonWebViewClient() {
            public void onPageFinished(AmazonWebView view, String url) {
                Log.d(TAG, "onPageFinished, url: " + url);
                // Only the local start page triggers baseUrlReady, and only when the controller is
                // already connected; pages that the controller later loads into the view do not.
                if (url.equals(DEFAULT_URL) && mViewControl != null) {
                    // Report anything needed to startup media
                    mViewControl.baseUrlReady();
                }
            }

            @Override
            public void onReceivedSslError(
                    AmazonWebView view, AmazonSslErrorHandler sslErrorHandler, SslError error) {
                Log.i(TAG, "Received Ssl error: " + error.getPrimaryError());
                // Any SSL error cancels the load instead of proceeding; only the primary error
                // code is logged.
                sslErrorHandler.cancel();
            };

            @Override
            public void onReceivedError(
                    AmazonWebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged here; the user sees an error dialog only through the
                // controller's Error status.
                Log.i(TAG, "Received Error Code: " + errorCode + " - " + description);
            }
        });
    }

    /**
     * Reload current page
     */
    private void reload() {
        mWebView.loadUrl("javascript:window.location.reload(true)");
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // Reapplies the onCreate text zoom formula when the font scale changes while the activity
        // is running.
        mWebView.getSettings().setTextZoom((int) (conf.fontScale * 100f));
    }

    @Override
    protected void onResume() {
        // Cancels the finish that onPause scheduled 1000 ms ahead, so returning to the foreground
        // within that second keeps the activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onResume();

        // Counterpart of onPause: the web view and its JavaScript timers resume before the
        // controller is bound.
        mWebView.onResume();
        mWebView.resumeTimers();
        AmazonCookieSyncManager.getInstance().startSync();

        // Wake up device if current web activity is at background
        wakeUpDevice();

        IntentFilter intentFilter = new IntentFilter(NetMon.ACTION_INTERNET_DOWN);
        intentFilter.addAction(NetMon.ACTION_INTERNET_UP);

        // onPause sets mViewControl to null, so each resume after a pause binds again and gets a
        // fresh onServiceConnected.
        if (mViewControl == null) {
            bindToService();
        }

        // A new receiver is created on every resume and unregistered in onPause, so register and
        // unregister must stay paired across the two methods.
        mNetworkMonitorReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(NetMon.ACTION_INTERNET_DOWN)) {
                    showNoInternetDialog();
                } else if (intent.getAction().equals(NetMon.ACTION_INTERNET_UP)) {
                    // An up broadcast shows a dialog only when an Error status was stored;
                    // clearing it afterwards keeps a second up broadcast from showing the dialog
                    // again.
                    if (mMediaStatus != null && mMediaStatus.getState() == MediaState.Error) {
                        // Show error dialog only if media in error
                        showErrorDialog(mMediaStatus.getCondition());
                        mMediaStatus = null;
                    }
                }
            }
        };
        registerReceiver(mNetworkMonitorReceiver, intentFilter);
        NetMon.checkConnectivity(this, NetMon.NagBehavior.SUPPRESS);
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver that onResume registered; this must run before the next
        // onResume replaces mNetworkMonitorReceiver.
        unregisterReceiver(mNetworkMonitorReceiver);
        AmazonCookieSyncManager.getInstance().stopSync();

        mWebView.pauseTimers();
        mWebView.onPause();

        super.onPause();

        // Ending the session here means playback does not continue in the background; nulling the
        // reference makes onResume bind again.
        if (mViewControl != null) {
            mViewControl.removeStatusListener(mStatusListener);
            // Close current session to release sink
            mViewControl.stopCurrentSession();
            mViewControl = null;
        }
        // Finish the activity shortly after moving to background
        mHandler.postDelayed(new ImmediateFinishTask(), 1000);

        // Clears the keep-screen-on window flag while the activity is in the background.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // After onPause, mViewControl is already null and the stop is skipped; unbindService runs
        // only if bindToService reached bindService without throwing.
        super.onDestroy();
        if (mViewControl != null) {
            mViewControl.removeStatusListener(mStatusListener);
            mViewControl.stopCurrentSession();
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        if (mBound) {
            unbindService(mConnection);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Launch CC dialog if possible. Never process CC editing here!
        launchCCDialogIfNeeded();

        // Returning false means no options menu is ever shown; the menu request only serves to
        // open the caption track dialog.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is handled on key-up and consumed; clearing mHandler first keeps a pending delayed
        // finish from closing the activity behind the exit confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mHandler.removeCallbacksAndMessages(null);
            showExitConfirmDialog();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Binds to the actual service class that runs the fling receiver.
     * The mConnection is a connection handler that is called when the bind is complete.
     */
    private void bindToService() {
        // The launching intent's extra takes precedence over activity metadata; if neither
        // supplies a name, cname stays null, Class.forName throws, the generic catch logs it and
        // mBound stays false.
        String cname = null;
        try {
            // Check the intent for the actual service, then the metadata for the main
            // activity
            cname = this.getIntent().getStringExtra("actualServiceClassname");
            if (cname == null) {
                ActivityInfo actInfo = this.getPackageManager().getActivityInfo(
                        this.getComponentName(), PackageManager.GET_META_DATA);
                Bundle bundle = actInfo.metaData;
                if (bundle != null) {
                    cname = bundle.getString("actualServiceClassname");
                }
            }
            Log.d(TAG, "Binding to :" + cname);
            this.bindService(new Intent(this, Class.forName(cname)), mConnection,
                    Context.BIND_AUTO_CREATE);
            // Set only after bindService returns without throwing, so onDestroy never unbinds a
            // connection that was never requested.
            mBound = true;

        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Cannot find service class:" + cname);
        } catch (Exception e) {
            Log.e(TAG, "Excepting binding back to service", e);
        }
    }

    /**
     * Pop up a dialog indicating no internet
     */
    private void showNoInternetDialog() {
        // Only one dialog is kept at a time; any earlier dialog or caption list is dismissed
        // before this one is built.
        dismissCurrentDialog();

        // A metric is recorded each time the dialog is shown, which can happen on every down
        // broadcast.
        MetricsClient mc = new MetricsClient(this);
        mc.recordError(METRICS_ERROR_NO_INTERNET);
        mDialog = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.title_no_internet)
                .setMessage(R.string.no_internet)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Launch Wi-Fi settings directly
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Finish current activity
                                mHandler.post(new ImmediateFinishTask());
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only this dialog clears mDialog on dismiss; the others leave a reference
                        // to a dismissed dialog, which dismissCurrentDialog tolerates by checking
                        // isShowing.
                        mDialog = null;
                    }
                })
                .show();
    }

    /**
     * Pop up an error dialog
     *
     * @param cond Media condition indicating an error
     */
    private void showErrorDialog(MediaCondition cond) {
        // Dismiss previous generated dialog if any
        dismissCurrentDialog();

        MetricsClient mc = new MetricsClient(this);
        // Three conditions are handled; any other condition records no metric and shows no dialog,
        // and mDialog keeps its earlier value.
        if (cond == MediaCondition.ErrorChannel) {
            mc.recordError(METRICS_ERROR_SERVER_CONNECTION);
            // User can retry current media play if the error is channel
            mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.title_connection)
                    .setMessage(R.string.cant_connect_server)
                    .setPositiveButton(R.string.retry, new OnClickListener() {
                        // Ask video controller to replay
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry asks the controller to play the current media again instead of
                            // closing the activity.
                            mViewControl.replay();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                        // Quit activity
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHandler.post(new ImmediateFinishTask());
                        }
                    })
                    .show();
        } else if (cond == MediaCondition.ErrorContent) {
            mc.recordError(METRICS_ERROR_CONTENT);
            mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.title_content)
                    .setMessage(R.string.content_not_supported)
                    .setNeutralButton(android.R.string.ok, new OnClickListener() {
                        // Quit activity
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHandler.post(new ImmediateFinishTask());
                        }
                    })
                    .show();
        } else if (cond == MediaCondition.ErrorUnknown) {
            mc.recordError(METRICS_ERROR_UNKNOWN_ERROR);
            // Judge media type first
            String title = getResources().getString(R.string.title_unknown_error);
            int msgRes = R.string.unknown_error;
            // For images, the title comes from the controller and falls back to the default dialog
            // title when empty; for example an empty title with MediaType.IMAGE gives the default
            // title and the cannot-load-image message.
            if (mViewControl != null &&
                    mViewControl.getMediaType() == MediaType.IMAGE) {
                if (mViewControl.getTitle().length() > 0) {
                    title = mViewControl.getTitle();
                } else {
                    title = getResources().getString(
                            R.string.title_default_dialog);
                }
                msgRes = R.string.cant_load_image;
            }
            mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(title)
                    .setMessage(msgRes)
                    .setNeutralButton(android.R.string.ok, new OnClickListener() {
                        // Quit activity
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHandler.post(new ImmediateFinishTask());
                        }
                    })
                    .show();
        }
    }

    /**
     * Whether to launch closed caption window. If cc is not prepared, we won't launch it
     */
    private void launchCCDialogIfNeeded() {
        // Without a connected controller nothing happens, since tracks and selection both come
        // from it.
        if (mViewControl != null) {
            // First check player's status
            try {
                // getStatus can throw IOException; a failed query is logged and no dialog opens.
                MediaState state = mViewControl.getStatus().getState();
                if (state == MediaState.Finished ||
                    state == MediaState.Error) {
                    // Do not show CC dialog if done or error occurs
                    return;
                } else if (state == MediaState.NoSource) {
                    // No media yet and no CC
                    return;
                }
            } catch (IOException e) {

                Log.e(TAG, "Exception when query state of media player:", e);
                return;
            }
            // A null or empty track list means no captions are available, so no dialog opens.
            List<SubtitleTrack> items = mViewControl.getSubtitleTracks();
            if (items != null && items.size() != 0) {
                // Launch captionTrack list dialog
                ListView listView = new ListView(this);
                // A zero cache color hint and a transparent selector keep the list from painting a
                // solid background or highlight over the dialog.
                listView.setCacheColorHint(0);
                listView.setSelector(android.R.color.transparent);

                LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView tv = (TextView) inf.inflate(R.layout.cc_dialog_title, null);
                AlertDialog.Builder b = (new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT))
                        .setCustomTitle(tv)
                        .setView(listView)
                        .setCancelable(true)
                        .setInverseBackgroundForced(true);

                // The dialog is created before the click listener is attached, because the
                // listener dismisses it through mListBoxPopup.
                mListBoxPopup = b.create();
                SubtitleTracksAdapter adapter = new SubtitleTracksAdapter(this, R.layout.row_layout, items);
                listView.setAdapter(adapter);
                listView.setFocusableInTouchMode(true);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                listView.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // The clicked position indexes the same items list the adapter shows,
                        // matching the interface's rule that the selection is an index into
                        // getSubtitleTracks().
                        mViewControl.setSelectedTracks(position);
                        mListBoxPopup.dismiss();
                    }
                });
                // The current selection is both scrolled to and checked, so the single-choice list
                // opens on the active track.
                listView.setSelection(mViewControl.getSelectedTracks());
                listView.setItemChecked(mViewControl.getSelectedTracks(), true);
                mListBoxPopup.show();
            }
        }
    }

    /**
     * Show exit confirmation dialog
     */
    private void showExitConfirmDialog() {
        // Confirms before leaving; the title is the controller's title when it is connected and
        // non-empty, otherwise the default dialog title.
        dismissCurrentDialog();
        String title = getResources().getString(R.string.title_default_dialog);
        if (mViewControl != null && mViewControl.getTitle().length() > 0) {
            title = mViewControl.getTitle();
        }

        mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(R.string.exit_confirmation)
                .setPositiveButton(android.R.string.ok, new OnClickListener() {
                    // Finish current activity
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing is posted to mHandler rather than called directly, so it runs
                        // after the click handling returns; it is also cleared along with any
                        // other pending task.
                        mHandler.post(new ImmediateFinishTask());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Display replay option to user when playing has end
     */
    private void showEndPlayingDialog() {
        // Offers replay or exit after playback ends; cancelling the dialog, for example with Back,
        // finishes the activity as Exit does.
        dismissCurrentDialog();
        String title = getResources().getString(R.string.title_default_dialog);
        if (mViewControl != null && mViewControl.getTitle().length() > 0) {
            title = mViewControl.getTitle();
        }

        mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(R.string.end_playing)
                .setPositiveButton(R.string.replay, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replay current media
                        mViewControl.replay();
                    }
                })
                .setNegativeButton(R.string.exit, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Quit current dialog and go back
                        mHandler.post(new ImmediateFinishTask());
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Quit current dialog and go back
                        mHandler.post(new ImmediateFinishTask());
                    }
                })
                .show();
    }

    /**
     * Dismiss current showing dialog
     */
    private void dismissCurrentDialog() {
        // Quit current dialog
        if (mDialog != null && mDialog.isShowing()) {
            // mDialog may still point to an already dismissed dialog, so isShowing guards the
            // dismiss.
            mDialog.dismiss();
        }
        // The caption list is tracked separately from mDialog and must also be closed, for example
        // when new media starts preparing.
        if (mListBoxPopup != null && mListBoxPopup.isShowing()) {
            mListBoxPopup.dismiss();
        }
    }

    /**
     * Wake up device if it's sleeping. This is the most transparent way to
     * ensure the device is at wake up state.
     */
    private void wakeUpDevice() {
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is taken, and
        // ON_AFTER_RELEASE resets the user activity timer on release so the screen stays on for a
        // while.
        final PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE,
                "FireTVDefaultMediaReceiver");
        // Acquiring and releasing at once only wakes the screen; no wake lock is held afterwards,
        // so nothing needs releasing later.
        wl.acquire();
        wl.release();

    }

    /**
     * Task implementation finishing current activity
     */
    private class ImmediateFinishTask implements Runnable {
        @Override
        public void run() {
            // Ends the activity directly, whatever the media state is; callers post it with or
            // without a delay.
            finish();
        }
    }

    /**
     * Task implementation finishing current activity if the media player is in error or finished state
     */
    private class FinishTask implements Runnable {
        @Override
        public void run() {
            if (mViewControl != null) {
                try {
                    MediaState state = mViewControl.getStatus().getState();
                    if (state == MediaState.Error || state == MediaState.Finished) {
                        Log.d(TAG, "Terminating Player because of:" + state.name());
                        finish();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Exception controlling media player:", e);
                }
            }
        }
    }
}
