/*
 * Logs its signature under COVRA and ignores the received intent.
 */
package com.example.sample;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Starts SyncService when the device has booted. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("COVRA", "METHOD=<com.example.sample.BootReceiver: void onReceive(android.content.Context,android.content.Intent)>");
        context.startService(new Intent(context, SyncService.class));
    }
}
