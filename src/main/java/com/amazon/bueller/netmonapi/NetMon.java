package com.amazon.bueller.netmonapi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Static helpers that broadcast requests to the network monitor package and read the connection
 * state it stores in system settings.
 */
public class NetMon {

	private static final String PACKAGE_NAME = "com.amazon.tv.networkmonitor";

	// Pending Actions
	private static final String ACTION_CONNECTIVITY_CHECK = PACKAGE_NAME + ".CONNECTIVITY_CHECK";

	/**
	 * The action broadcast to the network monitor when a check for
	 * connectivity is required. Use
	 * {@link NetMon#checkConnectivity(Context, NagBehavior)} for checking
	 * connectivity.
	 */
	private static final String ACTION_CONNECTIVITY_LOST = PACKAGE_NAME + ".CONNECTIVITY_LOST";

    // Extras
    /**
     * The package name of the sender.
     */
    private static final String EXTRA_SENDER_PKG_NAME = PACKAGE_NAME+".SENDER_PKG_NAME";

    /**
     * The {@link android.app.PendingIntent} to be triggered if CHECK detects a successful ping.
     */
    private static final String EXTRA_ON_SUCCESS = PACKAGE_NAME+".ON_SUCCESS";

    /**
     * The {@link android.app.PendingIntent} to be triggered if CHECK fails
     * to ping or
     * times out.
     */
    private static final String EXTRA_ON_FAILURE = PACKAGE_NAME+".ON_FAILURE";

    /**
     * The {@link Integer} timeout value representing the maximum millis to wait on a check.
     */
    private static final String EXTRA_FAILURE_TIMEOUT = PACKAGE_NAME+".FAIL_TIMEOUT";

    /**
     * Whether we should always show the UI dialogs.
     */
    private static final String EXTRA_FORCE_UI = PACKAGE_NAME+".FORCE_UI";

    private static final String EXTRA_CHECK_IMMEDIATE = PACKAGE_NAME + ".CHECK_IMMEDIATE";

	public static final String ACTION_INTERNET_UP = PACKAGE_NAME+".INTERNET_UP";

    public static final String ACTION_INTERNET_DOWN = PACKAGE_NAME + ".INTERNET_DOWN";

    /**
     * The system setting key holding the last known connection state.
     */
    private static final String PREF_INTERNET_UP = PACKAGE_NAME+".INTERNET_UP";

	/**
	 * Asks the network monitor to check connectivity, handling the
	 * disconnection nag according to the given behavior.
	 */
	public static void checkConnectivity(Context ctx, NagBehavior nagBehavior) {
        // A null nagBehavior throws NullPointerException at the switch.
        switch (nagBehavior) {
            case NORMAL:
                // NORMAL and SHOW_ALWAYS send the same broadcast and differ only in FORCE_UI.
                Intent lostIntent = new Intent(ACTION_CONNECTIVITY_LOST);
                lostIntent.putExtra(EXTRA_SENDER_PKG_NAME, ctx.getPackageName());
                lostIntent.putExtra(EXTRA_FORCE_UI, false);
                ctx.sendBroadcast(lostIntent);
                break;
            case SHOW_ALWAYS:
                Intent intent = new Intent(ACTION_CONNECTIVITY_LOST);
                intent.putExtra(EXTRA_SENDER_PKG_NAME, ctx.getPackageName());
                intent.putExtra(EXTRA_FORCE_UI, true);
                ctx.sendBroadcast(intent);
                break;
            case SUPPRESS:
                // Sends a plain check with no callbacks; -1 is not positive, so no timeout extra
                // is added.
                getCurrentConnectivity(ctx, null, null, -1);
                break;
            case CHECK_IMMEDIATE:
                // The stored state is reset to -1 before the broadcast, so
                // getLastKnownConnectionState reports UNKNOWN until the monitor writes a new
                // result. Doing this after the broadcast could overwrite a fast result.
                Settings.System.putInt(ctx.getContentResolver(), PREF_INTERNET_UP, -1);
                Intent propagatedIntent = new Intent(ACTION_CONNECTIVITY_LOST);
                propagatedIntent.putExtra(EXTRA_SENDER_PKG_NAME, ctx.getPackageName());
                propagatedIntent.putExtra(EXTRA_CHECK_IMMEDIATE, true);
                ctx.sendBroadcast(propagatedIntent);
                break;
        }
	}
	
	/**
	 * Asks the network monitor to check whether the Internet is connected.
	 * 
	 * @param onInternetUp -- {@link PendingIntent} that will callback when Internet is connected 
	 * @param onInternetDown -- {@link PendingIntent} that will callback when Internet is <b>NOT</b> connected 
	 * @param maxPingWaitMillis -- Timeout to wait before timing out internet; only sent when positive. 
	 */
	public static void getCurrentConnectivity(Context ctx, PendingIntent onInternetUp, PendingIntent onInternetDown, long maxPingWaitMillis) {
		final Intent checkIntent = new Intent(ACTION_CONNECTIVITY_CHECK);
        checkIntent.putExtra(EXTRA_SENDER_PKG_NAME, ctx.getPackageName());
        // Either PendingIntent may be null; it is then sent as a null extra.
        checkIntent.putExtra(EXTRA_ON_SUCCESS, onInternetUp);
        checkIntent.putExtra(EXTRA_ON_FAILURE, onInternetDown);

        // Zero or negative values omit the extra. Values above Integer.MAX_VALUE wrap when cast;
        // for example, 3000000000 becomes -1294967296.
        if (maxPingWaitMillis > 0)
            checkIntent.putExtra(EXTRA_FAILURE_TIMEOUT, (int) maxPingWaitMillis);

        ctx.sendBroadcast(checkIntent);
	}

    /**
     * Get the last known state of the internet connection from the settings provider.
     * @return -- The last known state of the connection.
     */
    public static ConnectionState getLastKnownConnectionState(Context ctx) {
        int lastCheck = Settings.System.getInt(ctx.getContentResolver(), PREF_INTERNET_UP, -1);
        // 0 maps to DISCONNECTED and 1 to CONNECTED; any other value, including the -1 default for
        // a missing setting, maps to UNKNOWN.
        return lastCheck == 0 ? ConnectionState.DISCONNECTED : lastCheck == 1 ? ConnectionState.CONNECTED : ConnectionState.UNKNOWN;
    }
    /**
     * Representation of the last known connection state.
     */
    public enum ConnectionState {
        /**
         * Connection state is unknown (initial value or unsaved).
         */
        UNKNOWN,
        /**
         * Internet is not connected.
         */
        DISCONNECTED,
        /**
         * Internet is connected.
         */
        CONNECTED
    }

    /**
     * Selects which broadcast checkConnectivity sends and whether the stored state is reset first.
     */
    public enum NagBehavior {
	    /**
	     * Show the disconnection nag only when needed.
         */
	    NORMAL,
        /**
         * Always show the disconnection nag.
         */
        SHOW_ALWAYS,
        /**
         * Do not show the disconnection nag, only run a connectivity check.
         */
        SUPPRESS,
        /**
         * Reset the stored state to unknown and trigger an immediate connectivity check.
         */
        CHECK_IMMEDIATE
    }
}
