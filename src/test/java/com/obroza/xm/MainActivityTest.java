/*
 * Drives the main screen through MinerTest's harness: it clicks the mining button, builds XService
 * from the intent that click started, and polls with waitFor until the views show the expected
 * texts. The tests cover the start from connecting to mining, stopping the user's session, an
 * unreachable pool, the device status, the battery stop and the work size bar.
 */
package com.obroza.xm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.KeyEvent;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends MinerTest {
    @Test
    public void startShowsConnectingPreparingThenMiningWithARate() {
        activity.miningButton.performClick();
        // Robolectric records the startService call without creating the service, so it is built
        // here to post its notification.
        XService service = Robolectric.buildService(XService.class, shadowOf(activity).getNextStartedService()).create().get();
        assertEquals("Skip 1% Dev Fee", activity.miningButton.getText().toString());
        // While preparing, the rate view shows a percentage such as 42.00%; later it shows a hash
        // rate such as 1.23 Kh.
        waitFor(() -> activity.rateView.getText().toString().matches("\\d+\\.\\d\\d%"));
        assertEquals("Preparing...", activity.stateView.getText().toString());
        waitFor(() -> shows("Mining"));
        // The recorded states must end with these three in order, not just reach Mining.
        assertTrue(String.join(",", states).endsWith("Connecting,Preparing...,Mining"));
        waitFor(() -> activity.rateView.getText().toString().matches("\\d+\\.\\d\\d (h|Kh|Mh)"));
        assertFalse(activity.deviceInfoView.getText().toString().isEmpty());
        // the service's notification carries the state and the rate
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("DroidMiner - Mining", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text shows Unknown Power because no battery broadcast has been sent in this test.
        waitFor(() -> String.valueOf(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1)
                .extras.getCharSequence(Notification.EXTRA_TEXT)).matches(".*h \\| Unknown Power \\| Temp: .*"));
    }

    @Test
    public void stopEndsTheUsersSession() {
        startMining();
        // The dev fee is skipped first, so that this click stops the user's session rather than
        // ending the dev fee.
        skipDevFee();
        activity.miningButton.performClick();
        assertEquals("Stopping Mining...", activity.miningButton.getText().toString());
        assertFalse(activity.miningButton.isEnabled());
        waitFor(() -> shows("Stopped"));
        assertEquals("Start Mining", activity.miningButton.getText().toString());
        assertTrue(activity.miningButton.isEnabled());
    }

    @Test
    public void aPoolThatCantBeReachedStaysShown() throws Exception {
        int port;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // connecting fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        miner.preferences.edit().putString("minerServer", "stratum://127.0.0.1:" + port).putString("minerWallet", "W").commit();
        startMining();
        skipDevFee();
        waitFor(() -> miner.session == null && activity.miningButton.getText().toString().equals("Start Mining"));
        // Give any late update time to land, then drain the main looper, so the check shows that
        // the state really stays.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Unable to Connect", activity.stateView.getText().toString());
    }

    @Test
    public void deviceStatusShowsPowerTemperatureAndThermalStatus() {
        waitFor(() -> activity.deviceStatusView.getText().toString().startsWith("Power Source: Unknown\n"));
        // Temperature 315 is in tenths of a degree, so it shows as 31.5 °C.
        activity.sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_AC));
        waitFor(() -> activity.deviceStatusView.getText().toString()
                .equals("Power Source: AC\nTemperature: 31.5 °C\nThermal Status: Not under throttling"));
    }

    @Test
    public void batteryPowerStopsTheSession() {
        startMining();
        // A plugged value of 0 means running on battery.
        activity.sendStickyBroadcast(battery(0));
        waitFor(() -> shows("Stopped"));
        assertEquals("Start Mining", activity.miningButton.getText().toString());
    }

    @Test
    public void movingTheWorkSizeControlHandsTheSizeToTheMiner() {
        startMining();
        // From level 0, four right presses reach level 4; key presses count as user changes, so
        // the listener passes each one to the miner.
        for (int i = 0; i < 4; i++)
            activity.workSizeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(4, miner.workSizeLevel);
        assertEquals("work size 65536", lastWorkSize());
    }

    static Intent battery(int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
    }
}
