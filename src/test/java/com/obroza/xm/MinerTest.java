package com.obroza.xm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The main screen over the stand-in miner library; the helpers of the tests that mine.
@RunWith(RobolectricTestRunner.class)
public abstract class MinerTest {
    MainActivity activity;
    XMiner miner;
    // every text that the state view showed, in turn
    final List<String> states = new ArrayList<>();

    @Before
    public void openMainScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        miner = activity.miner;
        activity.stateView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                states.add(s.toString());
            }
        });
    }

    @After
    public void endSession() {
        miner.stopMining();
        waitFor(() -> miner.session == null && activity.miningButton.isEnabled());
        // XMiner's update loop outlives the test: let it finish a turn without this test's context
        // before Robolectric tears that context down
        miner.statusProvider = null;
        waitFor(() -> activity.deviceStatusView.getText().toString().startsWith("Power Source: \n"));
        miner.activity = null;
    }

    // taps Start Mining, creates the service that it starts and waits for the dev-fee session to mine
    void startMining() {
        activity.miningButton.performClick();
        Robolectric.buildService(XService.class, shadowOf(activity).getNextStartedService()).create();
        waitFor(() -> shows("Mining"));
    }

    // taps Skip 1% Dev Fee and waits for the user's session, which mines unless it can't connect
    void skipDevFee() {
        activity.miningButton.performClick();
        states.clear();
        waitFor(() -> shows("Mining") || shows("Unable to Connect"));
    }

    boolean shows(String state) {
        return !states.isEmpty() && states.get(states.size() - 1).equals(state);
    }

    // the last work size that the miner library logged
    static String lastWorkSize() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("xminer");
        return logs.get(logs.size() - 1).msg;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
