/*
 * Opens the settings screen the way a user does, from the main screen's button, then checks its
 * dialogs, summaries, links and up navigation. The last test points the server and wallet
 * preferences at a loopback server socket and a wallet string. It starts mining and skips the dev
 * fee, then reads the first line the miner sends to check that the user's session logs in there
 * with that wallet.
 */
package com.obroza.xm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends MinerTest {
    SettingsActivity settings;
    SettingsActivity.SettingsFragment fragment;

    @Before
    public void openSettingsFromTheMainScreen() {
        activity.findViewById(R.id.settings_button).performClick();
        // The click only records the intent; building it runs the settings screen, whose fragment
        // sits in the R.id.settings container.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        fragment = (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void algorithmDialogSavesOnOkAndKeepsOnCancel() {
        Preference algorithm = fragment.findPreference("minerAlgorithm");
        assertEquals("Ethash", algorithm.getSummary());
        choose(algorithm, 1, DialogInterface.BUTTON_POSITIVE);
        // The setting holds the chosen index, 1 here, and the summary names the chosen entry.
        assertEquals(1, miner.preferences.getInt("minerAlgorithm", 0));
        assertEquals("Kawpow", algorithm.getSummary());
        // Cancel discards the new choice, so the stored index and the summary stay at 1.
        choose(algorithm, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, miner.preferences.getInt("minerAlgorithm", 0));
        assertEquals("Kawpow", algorithm.getSummary());
    }

    /**
     * Opens the dialog, checks its two entries and their order, picks one and presses the given
     * button, then drains the main looper so queued handlers finish before the caller checks.
     */
    private static void choose(Preference algorithm, int item, int button) {
        algorithm.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals("Ethash", list.getItemAtPosition(0));
        assertEquals("Kawpow", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(item);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autostartShowsComingSoon() {
        fragment.findPreference("autostartMiner").performClick();
        assertEquals("Check for updates.", message());
    }

    @Test
    public void infoButtonsShowTheirDialogs() {
        settings.findViewById(R.id.server_info).performClick();
        assertTrue(message().contains("stratum://"));
        settings.findViewById(R.id.wallet_info).performClick();
        assertTrue(message().contains("WALLET.WORKER_NAME"));
    }

    @Test
    public void appTutorialOpensItsAddressInABrowser() {
        settings.findViewById(R.id.app_tutorial).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/droidminer/get-started/", browser.getDataString());
    }

    @Test
    public void upClosesTheScreen() {
        // Up arrives as the home menu item.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void skippingTheDevFeeMinesWithTheSettingsServerAndWallet() throws Exception {
        try (ServerSocket pool = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Reads on another thread, since accept blocks until the miner connects.
            CompletableFuture<String> login = CompletableFuture.supplyAsync(() -> {
                try (Socket s = pool.accept()) {
                    return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            ((EditTextPreference) fragment.findPreference("minerServer")).setText("stratum://127.0.0.1:" + pool.getLocalPort());
            ((EditTextPreference) fragment.findPreference("minerWallet")).setText("SOL:WALLET.WORKER");

            startMining();
            // The dev-fee session has not connected to this server.
            assertFalse(login.isDone());
            skipDevFee();
            assertTrue(shows("Mining"));
            assertEquals("Stop Mining", activity.miningButton.getText().toString());
            // The line must be a mining.authorize request carrying the wallet string; the wait is
            // capped at 5 seconds.
            String line = login.get(5, TimeUnit.SECONDS);
            assertTrue(line, line.contains("\"mining.authorize\"") && line.contains("\"SOL:WALLET.WORKER\""));
        }
    }

    /**
     * Returns the text of the latest dialog's message view.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
