/*
 * Stand-in for the ZXing Android client's CaptureActivity (not part of zxing core, and no registry
 * serves it). It scans nothing: it shows a simple screen and finishes when tapped, with
 * RESULT_CANCELED. A scanned text reaches ScanHandler as the activity result (request code 0,
 * RESULT_OK, the text in the extra "SCAN_RESULT"), which a run (a test) delivers.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText("Scanner not available. Tap to go back.");
        view.setOnClickListener(v -> finish());
        setContentView(view);
    }
}
