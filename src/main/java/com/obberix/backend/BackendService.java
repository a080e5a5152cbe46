/*
 * Service that owns a scheduled thread pool and shuts down the BackendManager loop. The first
 * start command creates the pool, and destruction, which also follows removal of the app's task,
 * stops the pool and BackendManager.
 */
package com.obberix.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.obberix.backend.models.BackendManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackendService extends Service {

    private ScheduledExecutorService scheduleTaskExecutor;

    @Override
    public void onCreate() {}

    @Override
    public void onDestroy() {
        Log.d("BackendService1", "on destroy");
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdownNow();
            scheduleTaskExecutor = null;
        }
        BackendManager.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // startId is 1 only for the first start since creation, so repeated starts add no more
        // pools; the task runs at once and then every 12 hours.
        if (startId == 1) {
            scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {

                }
            }, 0, 12, TimeUnit.HOURS);
        }

        // The system will not recreate this service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("BackendService1", "on task removed");
        super.onTaskRemoved(rootIntent);

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
