/*
 * Runs the main screen: it binds its views, creates the notification channel, and points the
 * shared XMiner at this activity, the default preferences and a new StatusProvider. Only then does
 * it read device info and show the current state and work size. The mining button acts on the
 * miner's state: with no session it starts XService and mining, while the dev fee runs it ends
 * that session so the user's follows, and otherwise it stops. The work size bar hands user moves
 * to the miner, and refreshWorkSize copies the miner's level back to the bar.
 */
package com.obroza.xm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import status.StateViewUpdate;
import status.StatusProvider;

public class MainActivity extends AppCompatActivity {
    static {
        // the native miner library that XMiner's native methods belong to
        System.loadLibrary("xminer");
    }

    /**
     * Public so the status runnables can write into these views.
     */
    public XMiner miner;
    public Button miningButton;
    public TextView stateView;
    public TextView rateView;
    public TextView deviceStatusView;
    public TextView deviceInfoView;
    public SeekBar workSizeBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        miningButton = findViewById(R.id.mining_button);
        stateView = findViewById(R.id.state);
        rateView = findViewById(R.id.rate);
        deviceStatusView = findViewById(R.id.device_status);
        deviceInfoView = findViewById(R.id.device_info);
        workSizeBar = findViewById(R.id.work_size);

        // the channel that XService posts its notification on
        NotificationChannel channel = new NotificationChannel("xservice", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        // link the miner to this screen
        miner = XMiner.getInstance();
        // getInstance hands back one shared miner, so each onCreate repoints it at the newest
        // screen.
        miner.activity = this;
        miner.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        miner.statusProvider = new StatusProvider(this);

        deviceInfoView.setText(miner.jniGetDeviceInfo());
        // Run directly rather than posted, as onCreate is already on the UI thread.
        new StateViewUpdate(this).run();
        refreshWorkSize();
        workSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skip changes made by setProgress in refreshWorkSize, or a level read from the
                // miner would be written back and applied again.
                if(fromUser) {
                    miner.workSizeLevel = progress;
                    miner.applyWorkSize();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void refreshWorkSize() {
        runOnUiThread(new Runnable() {
            public void run() {
                workSizeBar.setProgress(miner.workSizeLevel);
            }
        });
    }

    public void actionMining(View v) {
        if(miner.session == null) {
            startService(new Intent(this, XService.class));
            miner.startMining(true);
        }
        else if(miner.devFeeActive) {
            // skip the dev fee: end its session as its timer would, the user's session follows
            miner.stalled = true;
            miner.jniStopMining();
        }
        else {
            miner.stopMining();
        }
    }

    public void actionSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
