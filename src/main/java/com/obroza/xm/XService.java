/*
 * Foreground service that carries the mining notification. onCreate links it to the miner
 * singleton, shows a toast, builds the notification with id 1 and calls startForeground, then
 * starts a background HandlerThread whose handler waits in one-second steps while running is true
 * and afterwards calls stopSelf. stopMiningService, run by the miner when a session winds down and
 * by onDestroy, clears the flag, unlinks from the singleton, removes the notification and stops
 * the service. The miner changes the title and text through the shared builder.
 */
package com.obroza.xm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class XService extends Service {
    public XMiner miner;
    
    public String notificationTitle = "DroidMiner";
    /**
     * Null until startMiningService runs; updateNotification and XMiner.setState skip their
     * updates while it is null.
     */
    public NotificationCompat.Builder notification;
    
    // object for clients
    public final IBinder binder = new LocalBinder();
    
    public void startMiningService()
    {
        running = true;
        // Posted to the main looper because XMiner calls stopMiningService from its mining thread,
        // and a toast needs a looper thread.
        new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
            public void run()
            {
                Toast.makeText(XService.this.getApplicationContext(), "DroidMiner Started", Toast.LENGTH_SHORT).show();
            }
        });
        // link binary miner
        miner = XMiner.getInstance();
        // Lets the miner update this notification and stop this service.
        miner.service = this;
        
        // prepare notification
        notification = new NotificationCompat.Builder(this, "xservice");
        notification.setContentTitle(notificationTitle);
        notification.setSilent(true);
        notification.setSmallIcon(R.mipmap.ic_launcher);
        
        // enable mainactivity tap
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(contentIntent);
        // Id 1 matches the notify calls here and in XMiner, so those updates replace this
        // notification.
        startForeground(1, notification.build());
    }
    
    public void stopMiningService() {
        running = false;
        new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(XService.this.getApplicationContext(), "DroidMiner Stopped", Toast.LENGTH_SHORT).show();
            }
        });
        
        // stop mining
        if(miner != null) {
            // Clears the singleton's link only if it still points to this instance, leaving a
            // newer service's link intact.
            if(miner.service == this) {
                miner.service = null;
            }
            miner = null;
        }
        // true also removes the notification.
        stopForeground(true);
        stopSelf();
    }
    
    public Looper serviceLooper;
    public ServiceHandler serviceHandler;
    
    public void updateNotification(String text) {
        if(notification != null) {
            notification.setContentText(text);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(1, notification.build());
        }
    }
    
    public class LocalBinder extends Binder {
    }
    
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Keeps the handler thread busy, checking the flag every second, until
            // stopMiningService clears it.
            while (running) {
                synchronized (this) {
                    try {
                        wait(1000);
                    }
                    catch (InterruptedException e) {
                        Log.e("com.obroza.xm", e.toString());
                    }
                }
            }
            // arg1 is the id set in onCreate, passed to stopSelf as the start id.
            stopSelf(msg.arg1);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        startMiningService();
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
        Message message = serviceHandler.obtainMessage();
        message.arg1 = 1;
        serviceHandler.sendMessage(message);
    }
    
    @Override
    public void onDestroy() {
        stopMiningService();
        // running is cleared first, so the handler's wait loop ends within about a second and the
        // thread can finish.
        serviceLooper.quit();
        super.onDestroy();
    }
    
    public boolean running = false;
    
    public XService() {
        new Handler();
    }
}
