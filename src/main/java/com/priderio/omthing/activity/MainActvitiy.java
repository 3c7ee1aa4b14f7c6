/*
 * Plain activity that only inflates activity_main; unlike BaseActivity screens, it does not bind
 * the connection service.
 */
package com.priderio.omthing.activity;

import android.app.Activity;
import android.os.Bundle;

import com.priderio.omthing.R;

public class MainActvitiy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
