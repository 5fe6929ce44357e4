/*
 * Singleton that bridges native mining code and the Android UI. Its constructor starts a
 * low-priority thread that loops about once a second: it polls the native side, reads power
 * source, battery temperature and thermal status, shows them in the activity, stops mining on
 * battery or critical heat, lowers the work size under severe heat, and shows preparing progress
 * or hash rate in the UI and the service notification. startMining runs the blocking native start
 * call on its own thread and keeps session non-null while it runs; a timer ends each session so
 * dev-fee and user sessions alternate. Each private static onMiner* method maps a miner event to a
 * state code, and the failure events also stop the native miner.
 */
package com.obroza.xm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;

import state.StateOrder;
import status.DeviceStatusUpdate;
import status.RateViewUpdate;
import status.StateViewUpdate;
import status.StatusProvider;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class XMiner {
    /**
     * Created on the first getInstance call.
     */
    private static XMiner single_instance = null;
    
    /**
     * Both links are set from outside and may turn null at any time; setState copies them into
     * locals before use.
     */
    public XService service;
    public MainActivity activity;
    /**
     * While null, the loop reports empty power and temperature text and a thermal id of -1.
     */
    public StatusProvider statusProvider;
    
    public final DecimalFormat hashFormat = new DecimalFormat("0.00");
    /**
     * Its startTime identifies one session, so a timer can check that the session it was made for
     * is still current.
     */
    public class MiningSession
    {
        public double startTime;
        public MiningSession() {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Non-null while a native session runs; null means stopped or stopping. Volatile because the
     * update thread, the mining thread and the timer thread all read it.
     */
    public volatile MiningSession session;
    /**
     * Picks the button text, the timer length and which kind of session follows.
     */
    public volatile boolean devFeeActive = false;
    /**
     * Set by the timer when it ends a session for rotation, telling the mining thread to start the
     * next session instead of winding down.
     */
    public volatile boolean stalled = false;
    
    // states: 1 stopped, 2 connecting, 3 preparing, 4 mining, 5 device error, 6 unable to connect
    public final void setState(int state) {
        if(this.state == state) return;
        this.state = state;
        MainActivity ma = activity;
        if (ma != null)
            ma.runOnUiThread(new StateViewUpdate(ma));
        
        XService xs = service;
        if(xs != null) {
            xs.notificationTitle = "DroidMiner - " + (
                (xs.miner.state == 1)? "Stopped" :
                (xs.miner.state == 2)? "Connecting" :
                (xs.miner.state == 3)? "Preparing..." :
                (xs.miner.state == 4)? "Mining" :
                (xs.miner.state == 5)? "Device Error" :
                (xs.miner.state == 6)? "Unable to Connect" : ""
            );
            if(xs.notification != null) {
                xs.notification.setContentTitle(xs.notificationTitle);
                ((NotificationManager)xs.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, xs.notification.build());
            }
        }
    }
    public int state;
    
    /**
     * The first call also runs the constructor, which starts the update thread.
     */
    public static XMiner getInstance()
    {
        if (single_instance == null) {
            single_instance = new XMiner();
        }

        return single_instance;
    }
    
    /**
     * Must be set before startMining, which reads wallet, server and algorithm from it.
     */
    public SharedPreferences preferences;
    
    public XMiner() {
        state = 1;
        workSizeLevel = 0;
        session = null;
        final Runnable runnable = new Runnable() {
            public void run()
            {
                while (true) {
                    // The native side is polled on every pass before any status is read.
                    jniUpdate();
                    
                    String statusText;
                    String powerSource;
                    String batteryTemperature;
                    String batteryStatus;
                    int thermalStatusId;
                    
                    batteryStatus = "";
                    // get power and battery information
                    if(statusProvider != null) {
                        powerSource = statusProvider.getPowerSource();
                    }
                    else {
                        powerSource = "";
                    }
                    if(statusProvider != null) {
                        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED broadcast
                        // without registering anything.
                        Intent status = statusProvider.context.registerReceiver(null, filter);
                        float temp = 0;
                        if(status != null) {
                            // EXTRA_TEMPERATURE is in tenths of a degree: 312 gives "31.2 °C"; a
                            // missing extra gives "0.0 °C".
                            temp = status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                        }
                        batteryTemperature = (String.format("%.1f",temp/10)) + " °C";
                    }
                    else {
                        batteryTemperature = "";
                    }
                    // get thermal throttling status
                    if(statusProvider != null) {
                        int thermalStatus = ((PowerManager)statusProvider.context.getSystemService(Context.POWER_SERVICE)).getCurrentThermalStatus();
                        // Keeps the raw constant for the comparisons below; -1 without a provider
                        // sits below every threshold, so no throttling is applied.
                        thermalStatusId = thermalStatus;
                        batteryStatus = (thermalStatus == PowerManager.THERMAL_STATUS_NONE) ? "Not under throttling" :
                            (thermalStatus == PowerManager.THERMAL_STATUS_LIGHT) ? "Light throttling" :
                            (thermalStatus == PowerManager.THERMAL_STATUS_MODERATE) ? "Moderate throttling" :
                            (thermalStatus == PowerManager.THERMAL_STATUS_SEVERE) ? "Severe throttling" :
                            (thermalStatus == PowerManager.THERMAL_STATUS_CRITICAL) ? "Platform has done everything to reduce power" :
                            (thermalStatus == PowerManager.THERMAL_STATUS_EMERGENCY) ? "Components in platform are shutting down" :
                            (thermalStatus == PowerManager.THERMAL_STATUS_SHUTDOWN) ? "Need shutdown immediately" : "Unknown";
                    }
                    else thermalStatusId = -1;
                    // update the main status screen
                    if(activity != null) {
                        String summary = "Power Source: " + powerSource + "\nTemperature: " + batteryTemperature + "\nThermal Status: " + batteryStatus;
                        activity.runOnUiThread(new DeviceStatusUpdate(activity, summary));
                    }
                    // if on battery power, stop mining
                    if(powerSource == "Battery")
                    {
                        if(session != null)
                        {
                            stopMining();
                        }
                    }
                    else
                    {
                        // Under severe heat the level drops only while it is above 3, so it moves
                        // at most from 4 to 3 and the lower levels are kept.
                        if(thermalStatusId >= PowerManager.THERMAL_STATUS_SEVERE) {
                            // reduce work size to prevent overheating
                            if(workSizeLevel > 3) {
                                workSizeLevel--;
                                applyWorkSize();
                                if(activity != null) {
                                    activity.refreshWorkSize();
                                }
                            }
                            // stop mining and end the update loop at critical temperature
                            if(thermalStatusId >= PowerManager.THERMAL_STATUS_CRITICAL)
                            {
                                if(session != null)
                                {
                                    stopMining();
                                    // Returning ends the update thread itself, so no further
                                    // status updates run for this instance; with no session
                                    // running, critical heat does not end the loop.
                                    return;
                                }
                            }
                        }
                    }
                    // show mining status and hash rate
                    if(session != null)
                    {
                        if(state == 3) // preparing
                        {
                            // The native preparing rate is a fraction: 0.4567 shows as "45.67%".
                            statusText = hashFormat.format(jniGetPreparingRate() * 100) + "%";
                            if(activity != null)
                                activity.runOnUiThread(new RateViewUpdate(activity, statusText));
                            if (service != null) {
                                service.updateNotification(statusText + " | " + powerSource + " Power | Temp: " + batteryTemperature + " | " + batteryStatus);
                            }
                        }
                        else if(state == 4) // mining
                        {
                            float hashRate = jniGetHashRate();
                            String[] units = {"h", "Kh", "Mh", "Gh"};
                            int unit;
                            // Divides by 1000 per unit step: 2,500,000 becomes 2500 then 2.5,
                            // shown as "2.50 Mh".
                            for (unit = 0; hashRate > 1000.0 && unit <= 3; ++unit) {
                                hashRate /= 1000.0;
                            }
                            statusText = hashFormat.format(hashRate) + " " + units[unit];
                            if(activity != null)
                                activity.runOnUiThread(new RateViewUpdate(activity, statusText));
                            if(service != null) {
                                service.updateNotification(statusText + " | " + powerSource + " Power | Temp: " + batteryTemperature + " | " + batteryStatus);
                            }
                        }
                        else if (service != null) {
                            // Other states, such as connecting, show only the device information.
                            service.updateNotification(powerSource + " Power | Temp: " + batteryTemperature + " | " + batteryStatus);
                        }
                    }
                    // refresh every second
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.setName("update Thread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    
    private static void onMinerDeviceMining() {
        Log.e("com.obroza.xm", "onMinerDeviceMining");
        getInstance().setState(4);
    }
    
    private static void onMinerDisconnected() {
        Log.e("com.obroza.xm", "onMinerDisconnected");
        getInstance().setState(6);
        // Records the state before stopping the native miner, so the state is already set when the
        // blocking start call returns.
        getInstance().jniStopMining();
    }
    
    private static void onMinerDeviceInit() {
        Log.e("com.obroza.xm", "onMinerDeviceInit");
        getInstance().setState(3);
        // applyWorkSize acts only while session is non-null.
        getInstance().applyWorkSize();
    }
    
    private static void onMinerDeviceFail() {
        Log.e("com.obroza.xm", "onMinerDeviceFail");
        getInstance().setState(5);
        getInstance().jniStopMining();
    }
    
    private static void onMinerDeviceMemoryFail(long l, long l2) {
        Log.e("com.obroza.xm", "onMinerDeviceMemoryFail");
        getInstance().setState(5);
        getInstance().jniStopMining();
    }
    
    /**
     * Only logs; the miner's state is unchanged.
     */
    private static void onMinerSolutionFound() {
        Log.e("com.obroza.xm", "onMinerSolutionFound");
    }
    
    public native float jniUpdate();
    
    public native String jniGetDeviceInfo();
    
    /**
     * Returns false when the native side rejects the size; applyWorkSize then retries.
     */
    public native boolean jniSetGlobalWorkSizeMultiplier(int workSize);
    
    public void applyWorkSize()
    {
        if(session != null) {
            // Level to multiplier: 0 is 1000, 1 is 2000, 2 is 8000, 3 is 24000, and any other
            // level is 65536.
            int size = workSizeLevel == 0 ? 1000 : workSizeLevel == 1 ? 2000 : workSizeLevel == 2 ? 8000 : workSizeLevel == 3 ? 24000 : 65536;
            // retry until the native miner accepts the work size
            if(!jniSetGlobalWorkSizeMultiplier(size))
            {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Retries once a second until the size is accepted or session turns null, blocking
                // the calling thread meanwhile.
                applyWorkSize();
            }
        }
    }
    
    /**
     * Starts at 0; the update loop lowers it under heat and asks the activity to refresh its
     * display.
     */
    public int workSizeLevel;
    
    public native void jniStartMining(int algorithm, String connectionString);
    
    public native void jniStopMining();
    
    public native float jniGetHashRate();
    
    public native float jniGetPreparingRate();
    
    public void startMining(boolean useDevFee)
    {
        // Ignores the call while a session is running; preferences are read on the caller's thread
        // before the mining thread starts.
        if(session != null) return;
        final String wallet = preferences.getString("minerWallet", null);
        final String server = preferences.getString("minerServer", null);
        final int algorithm = preferences.getInt("minerAlgorithm", 0);
        devFeeActive = useDevFee;
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    String text;
                    if(devFeeActive)
                    {
                        text = "Skip 1% Dev Fee";
                    }
                    else {
                        text = "Stop Mining";
                    }
                    activity.miningButton.setText(text);
                }});
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(session != null) return; // should never execute

                session = new MiningSession();
                final double startTime = session.startTime;
                stalled = false;
                
                setState(2); // connecting
                
                // dev fee sessions end after 10 minutes, user sessions after 10 hours
                Timer stopGap = new Timer();
                stopGap.schedule(new TimerTask() {
                    public void run()
                    {
                        // Does nothing if the session it was scheduled for has already ended or
                        // been replaced.
                        if(session == null || session.startTime != startTime) return;
                        if(stalled) return;
                        stalled = true;
                        jniStopMining();
                    }}, devFeeActive ? 600000L : 36000000L);
                
                if (!devFeeActive && wallet != null && server != null)
                {
                    String[] serverAddr = server.split("://");
                    String connectionString = serverAddr[0] + "://" + wallet + "@" + serverAddr[1];
                    // Blocks this thread until the native miner stops.
                    jniStartMining(algorithm, connectionString);
                }
                else
                {
                    // Dev-fee sessions and sessions with no wallet or server pass a null
                    // connection string.
                    jniStartMining(algorithm, null);
                }
                // Cancelled once the native call returns, so a pending timer cannot fire later.
                stopGap.cancel();
                
                // A non-null session with stalled set means the timer ended the session, since
                // stopMining clears session first. The next session alternates, dev fee to user or
                // user to dev fee, and session is cleared so the guard in startMining lets it
                // through.
                if (session != null && stalled)
                {
                    // loop again
                    session = null;
                    if (devFeeActive)
                        startMining(false);
                    else
                        startMining(true);
                }
                else
                {
                    session = null;
                    if(activity != null)
                    {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.miningButton.setText("Start Mining");
                                activity.miningButton.setEnabled(true);
                            }});
                    }
                    // Resets to stopped only when StateOrder ranks the current state at 3 or
                    // below; higher-ranked states stay visible.
                    if (StateOrder.position(state) <= 3)
                        setState(1);
                    if(service != null) {
                        // Ends the foreground service, which unlinks itself from this singleton.
                        service.stopMiningService();
                    }
                }
            }
        });
        thread.setName("main Thread");
        // Runs at the highest thread priority, unlike the update thread.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        
        
    }
    
    public void stopMining()
    {
        if(session != null)
        {
            if(activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        activity.miningButton.setText("Stopping Mining...");
                        activity.miningButton.setEnabled(false);
                    }});
            }
            // Clearing session before the native stop makes the mining thread, once the native
            // call returns, take the wind-down branch rather than rotate, and makes the update
            // loop stop showing the rate.
            session = null;
            jniStopMining();
        }
    }
}
