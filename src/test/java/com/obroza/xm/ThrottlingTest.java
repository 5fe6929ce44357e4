package com.obroza.xm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.junit.Test;

// Critical throttling ends XMiner's update loop for the rest of the process, so this class runs last.
public class ThrottlingTest extends MinerTest {
    @Test
    public void severeThrottlingLowersTheWorkSizeAndCriticalStopsTheSession() {
        startMining();
        miner.workSizeLevel = 4;
        PowerManager power = activity.getSystemService(PowerManager.class);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        waitFor(() -> activity.workSizeBar.getProgress() == 3);
        assertEquals("work size 24000", lastWorkSize());
        assertEquals("Skip 1% Dev Fee", activity.miningButton.getText().toString());

        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        waitFor(() -> shows("Stopped"));
        assertEquals("Start Mining", activity.miningButton.getText().toString());
    }

    @Override
    public void endSession() {
        // the session has ended and so has the update loop
    }
}
