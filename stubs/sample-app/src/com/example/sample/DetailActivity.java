/*
 * Each method first logs its own signature under COVRA; onClick ignores which view was clicked.
 */
package com.example.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/** Second screen: its button opens AboutActivity. */
public class DetailActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("COVRA", "METHOD=<com.example.sample.DetailActivity: void onCreate(android.os.Bundle)>");
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("About");
        button.setOnClickListener(this);
        setContentView(button);
    }

    @Override
    public void onClick(View v) {
        Log.i("COVRA", "METHOD=<com.example.sample.DetailActivity: void onClick(android.view.View)>");
        startActivity(new Intent(this, AboutActivity.class));
    }
}
