/*
 * Each method first logs its own signature under COVRA, the anonymous listener's as
 * MainActivity$1.
 */
package com.example.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/** Launcher screen: a button that opens DetailActivity; also starts SyncService. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("COVRA", "METHOD=<com.example.sample.MainActivity: void onCreate(android.os.Bundle)>");
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("Details");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("COVRA", "METHOD=<com.example.sample.MainActivity$1: void onClick(android.view.View)>");
                startActivity(new Intent(MainActivity.this, DetailActivity.class));
            }
        });
        setContentView(button);
        startService(new Intent(this, SyncService.class));
    }
}
