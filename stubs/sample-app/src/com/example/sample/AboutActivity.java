/*
 * Logs onCreate's signature under COVRA, then shows fixed text.
 */
package com.example.sample;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/** Third screen: a line of text. */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("COVRA", "METHOD=<com.example.sample.AboutActivity: void onCreate(android.os.Bundle)>");
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Sample app");
        setContentView(text);
    }
}
