/*
 * Checks, under Robolectric, that NetMon turns each request into the broadcast the network monitor
 * package listens for, and that the last known state is read from an integer in system settings.
 * Every check reads back only the newest broadcast the shadow application recorded, so each
 * assertion block depends on the NetMon call just before it, and the order of calls inside a test
 * matters.
 */
package com.amazon.bueller.netmonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetMonTest {
    /**
     * Prefix of every action, extra and setting name checked here; the tests build each name by
     * appending a suffix to it.
     */
    private static final String PKG = "com.amazon.tv.networkmonitor";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Throws IndexOutOfBoundsException when nothing has been sent yet (index -1), so call it only
     * after a NetMon call.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachNagBehaviorSendsItsBroadcast() {
        NetMon.checkConnectivity(app, NetMon.NagBehavior.NORMAL);
        Intent normal = lastBroadcast();
        assertEquals(PKG + ".CONNECTIVITY_LOST", normal.getAction());
        assertEquals(app.getPackageName(), normal.getStringExtra(PKG + ".SENDER_PKG_NAME"));
        // The default of true means this passes only when the extra is present and set to false.
        assertFalse(normal.getBooleanExtra(PKG + ".FORCE_UI", true));

        NetMon.checkConnectivity(app, NetMon.NagBehavior.SHOW_ALWAYS);
        Intent always = lastBroadcast();
        assertEquals(PKG + ".CONNECTIVITY_LOST", always.getAction());
        assertTrue(always.getBooleanExtra(PKG + ".FORCE_UI", false));

        NetMon.checkConnectivity(app, NetMon.NagBehavior.SUPPRESS);
        Intent suppress = lastBroadcast();
        assertEquals(PKG + ".CONNECTIVITY_CHECK", suppress.getAction());
        // Unlike the other three behaviours, SUPPRESS sends a connectivity check rather than a
        // lost notice, and it sets no timeout.
        assertFalse(suppress.hasExtra(PKG + ".FAIL_TIMEOUT"));

        // A 1 is stored before the immediate check, yet the assertion below expects UNKNOWN
        // afterwards, so the test expects this call to change the stored value.
        Settings.System.putInt(app.getContentResolver(), PKG + ".INTERNET_UP", 1);
        NetMon.checkConnectivity(app, NetMon.NagBehavior.CHECK_IMMEDIATE);
        Intent immediate = lastBroadcast();
        assertEquals(PKG + ".CONNECTIVITY_LOST", immediate.getAction());
        assertTrue(immediate.getBooleanExtra(PKG + ".CHECK_IMMEDIATE", false));
        assertEquals(NetMon.ConnectionState.UNKNOWN, NetMon.getLastKnownConnectionState(app));
    }

    @Test
    public void currentConnectivityCarriesItsIntentsAndOnlyAPositiveTimeout() {
        // Both use request code 0 but carry different actions, so they are two separate
        // PendingIntents.
        PendingIntent up = PendingIntent.getBroadcast(app, 0, new Intent(NetMon.ACTION_INTERNET_UP), 0);
        PendingIntent down = PendingIntent.getBroadcast(app, 0, new Intent(NetMon.ACTION_INTERNET_DOWN), 0);
        NetMon.getCurrentConnectivity(app, up, down, 5000L);
        Intent check = lastBroadcast();
        assertEquals(PKG + ".CONNECTIVITY_CHECK", check.getAction());
        // Checked by identity: the sender's PendingIntent objects must ride in the broadcast as
        // they are.
        assertSame(up, check.getParcelableExtra(PKG + ".ON_SUCCESS"));
        assertSame(down, check.getParcelableExtra(PKG + ".ON_FAILURE"));
        // The long 5000 is read back as an int extra; -1 would mean the extra is absent.
        assertEquals(5000, check.getIntExtra(PKG + ".FAIL_TIMEOUT", -1));

        // With a zero timeout the extra is left out entirely instead of being sent as 0.
        NetMon.getCurrentConnectivity(app, up, down, 0L);
        assertFalse(lastBroadcast().hasExtra(PKG + ".FAIL_TIMEOUT"));
    }

    @Test
    public void lastKnownStateMapsTheStoredValue() {
        Settings.System.putInt(app.getContentResolver(), PKG + ".INTERNET_UP", 0);
        assertEquals(NetMon.ConnectionState.DISCONNECTED, NetMon.getLastKnownConnectionState(app));
        Settings.System.putInt(app.getContentResolver(), PKG + ".INTERNET_UP", 1);
        assertEquals(NetMon.ConnectionState.CONNECTED, NetMon.getLastKnownConnectionState(app));
        // Any stored value other than 0 or 1, 7 here, maps to UNKNOWN.
        Settings.System.putInt(app.getContentResolver(), PKG + ".INTERNET_UP", 7);
        assertEquals(NetMon.ConnectionState.UNKNOWN, NetMon.getLastKnownConnectionState(app));
    }
}
