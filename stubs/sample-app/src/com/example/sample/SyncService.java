/*
 * Ignores its intents; onBind gives null, so it cannot be bound.
 */
package com.example.sample;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/** A started service that stops at once. */
public class SyncService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("COVRA", "METHOD=<com.example.sample.SyncService: int onStartCommand(android.content.Intent,int,int)>");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("COVRA", "METHOD=<com.example.sample.SyncService: android.os.IBinder onBind(android.content.Intent)>");
        return null;
    }
}
