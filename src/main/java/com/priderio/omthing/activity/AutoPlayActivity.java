/*
 * Lets the user choose one of three auto-play levels (0, 1, 2) for the connected headset and shows
 * a marker image beside the active one. Tapping a level button sends command 114 with the level as
 * a one-byte payload and, if the send succeeds, moves the marker straight away. Device replies
 * arrive in onDataReceived: a refused 114 triggers a 115 query, and a 115 reply redraws the marker
 * from the service's DeviceInfo. When the service connects, the cached level is shown first and a
 * fresh 115 query is sent. The screen closes itself once DeviceManager reports no connection.
 */
package com.priderio.omthing.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import lib.headset.app.device.CommandBuilder;
import lib.headset.app.device.DeviceManager;
import lib.headset.app.model.DeviceInfo;
import lib.headset.app.model.bluetooth.DeviceItem;
import lib.headset.app.ui.BaseActivity;

import com.priderio.omthing.R;

public class AutoPlayActivity extends BaseActivity implements View.OnClickListener {

    public View backView;
    public View autoLevel0Button;
    public View autoLevel1Button;
    public View autoLevel2Button;
    public View autoLevel0Image;
    public View autoLevel1Image;
    public View autoLevel2Image;

    @Override
    public void onDataReceived(int command, byte[] data) {
        // Frames of 6 bytes or fewer are dropped before index 5 is read.
        if (data == null || data.length <= 6) {
            return;
        }

        // Byte 5 holds the payload length, and the frame must be exactly nine bytes longer than
        // that; e.g. data[5] = 1 needs a 10-byte frame whose single payload byte sits at index 9.
        if ((data[5] & 0xff) + 9 != data.length) {
            return;
        }

        switch (command) {
            // reply to setting the auto-play level
            case 114: {
                // A first payload byte of 1 means the device accepted the level; an empty reply
                // counts as refused.
                if (data.length > 9 && data[9] == 1) {
                    showToast(getString(R.string.operation_activity_set_ok_hint_text));
                } else {
                    // On refusal the level is queried again with 115, so the 115 branch can put
                    // the marker back on the level the device reports instead of the one
                    // setAutoLevel already showed.
                    if (service != null) {
                        service.send(CommandBuilder.build(115, (byte)
                                1, 0));
                    }

                    DeviceItem devItem = DeviceManager.getInstance().getCurrentDevice();
                    // TWS devices get their own failure text; other devices and an unknown current
                    // device get the generic one.
                    if (devItem != null && devItem.isTws()) {
                        showToast(getString(R.string.operation_activity_tws_fail_hint_text));
                    } else {
                        showToast(getString(R.string.operation_activity_set_fail_hint_text));
                    }
                }
                break;
            }
            // reply to querying the auto-play level
            case 115:
                if (service != null) {
                    DeviceInfo deviceInfo = service.getDeviceInfo();
                    if (deviceInfo != null) {
                        updateLevelImages(deviceInfo.autoPlayLevel);
                    }
                }
                break;
        }
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        if (service != null) {
            // The cached level is drawn first so the screen is not blank while the 115 query below
            // is answered.
            DeviceInfo deviceInfo = service.getDeviceInfo();
            if (deviceInfo != null) {
                updateLevelImages(deviceInfo.autoPlayLevel);
            }
            if (service != null) {
                service.send(CommandBuilder.build(115, (byte) 1, 0));
            }
        }
    }

    /**
     * The marker moves only when send reports success, and the device's 114 reply later confirms
     * the level or triggers a re-query that reverts it.
     */
    public final void setAutoLevel(int level) {
        if (service != null && service.send(CommandBuilder.buildWithData(114,
                new byte[]{(byte) level}, 1))) {
            updateLevelImages(level);
        }
    }

    @Override
    public void onConnectionStateChanged(boolean connected, BluetoothDevice device) {
        super.onConnectionStateChanged(connected, device);

        // Reads the global DeviceManager state instead of the connected argument, so the screen
        // stays open while DeviceManager still reports a connection.
        if (!DeviceManager.getInstance().isConnected()) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Starts at 2, which is why the auto_level_2 case only breaks.
        int level = 2;

        if (id == R.id.back_btn) {
            finish();
        }

        switch (id) {
            case R.id.auto_level_0:
                level = 0;
                break;

            case R.id.auto_level_1:
                level = 1;
                break;

            case R.id.auto_level_2:
                break;

            case R.id.back_btn:
                finish();
                return;

            default:
                return;
        }
        // Reached only for the three level buttons; back and unknown views return earlier.
        setAutoLevel(level);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.auto_play_activity_view);
        backView = findViewById(R.id.back_btn);
        autoLevel0Button = findViewById(R.id.auto_level_0);
        autoLevel1Button = findViewById(R.id.auto_level_1);
        autoLevel2Button = findViewById(R.id.auto_level_2);
        autoLevel0Image = findViewById(R.id.auto_level_0_img);
        autoLevel1Image = findViewById(R.id.auto_level_1_img);
        autoLevel2Image = findViewById(R.id.auto_level_2_img);
        backView.setOnClickListener(this);
        autoLevel0Button.setOnClickListener(this);
        autoLevel1Button.setOnClickListener(this);
        autoLevel2Button.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press closes the screen; auto-repeated key events fall through to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides all three markers, then shows the one for level; any value outside 0–2 leaves all of
     * them hidden.
     */
    public final void updateLevelImages(int level) {
        autoLevel0Image.setVisibility(View.GONE);
        autoLevel1Image.setVisibility(View.GONE);
        autoLevel2Image.setVisibility(View.GONE);

        View v = null;

        switch (level) {
            case 0:
                v = autoLevel0Image;
                break;

            case 1:
                v = autoLevel1Image;
                break;

            case 2:
                v = autoLevel2Image;
                break;
        }

        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }
}
