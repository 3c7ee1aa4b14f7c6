/*
 * Only inflates activity_bt_state; the screen holds no state or behaviour of its own.
 */
package com.priderio.omthing.activity;

import android.app.Activity;
import android.os.Bundle;

import com.priderio.omthing.R;

/**
 * Tells the user that Bluetooth is off.
 */
public class BtStateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_state);
    }
}
