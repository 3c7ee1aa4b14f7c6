/*
 * Gives the upgrade screen a shared skeleton. initLayout inflates the layout, then initViews finds
 * the views and wires the clicks, then initData runs; the order matters because findViewById only
 * works after setContentView. Clicks and handler messages are passed to the overridable hooks
 * onViewClicked and onHandleMessage. Connection changes from the bound service are turned into
 * BluetoothProfile states for onConnectionStateChanged(int).
 */
package app.omthing.core.ota;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderio.omthing.R;

import lib.headset.app.ui.BaseActivity;

/**
 * The firmware upgrade screen's views, handler and hooks, shared by both OTA protocols.
 */
public class BaseOtaActivity extends BaseActivity implements View.OnClickListener {
    public View startButton;
    public ImageView deviceImage;
    public View progressView;
    public TextView progressText;
    public TextView statusText;
    public AlertDialog failDialog;
    /**
     * Bound to the main looper, so messages sent from any thread, such as those from the
     * upgrader's callback, are handled on the UI thread where views may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            onHandleMessage(message);
        }
    };

    public void initLayout() {
        setContentView(R.layout.activity_ota);
        initViews();
        initData();
    }

    public void initViews() {
        backButton = findViewById(R.id.device_ota__activity_return);
        startButton = findViewById(R.id.main_activity_update_start);
        deviceImage = findViewById(R.id.ota_device_image);
        progressView = findViewById(R.id.ota_progress);
        progressText = findViewById(R.id.ota_percent);
        statusText = findViewById(R.id.ota_status);
        // Built once and only kept here, not shown; its OK button has no listener, so tapping it
        // just dismisses the dialog.
        failDialog = new AlertDialog.Builder(this).setMessage(R.string.main_activity_text_23)
                .setPositiveButton(android.R.string.ok, null).create();
        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }

    public void initData() {
    }

    /** Idle views: the start button shown, the progress hidden. */
    public void resetState() {
        startButton.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    public void onHandleMessage(Message message) {
    }

    public void onViewClicked(View view) {
    }

    @Override
    public void onClick(View view) {
        onViewClicked(view);
    }

    public void sendHandlerMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * The status line keeps the text after resetState, so the user still sees why the screen went
     * back to idle.
     */
    public void showErrorMessage(String text) {
        statusText.setText(text);
        showToast(text);
        resetState();
    }

    /**
     * Runs the task at once on the calling thread; nothing is queued or posted.
     */
    public void requestStart(OtaStartTask task) {
        task.run();
    }

    /** Receives the link's changes as BluetoothProfile states. */
    public void onConnectionStateChanged(int state) {
    }

    @Override
    public void onConnectionStateChanged(boolean connected, BluetoothDevice device) {
        super.onConnectionStateChanged(connected, device);
        // For example, connected true arrives as BluetoothProfile.STATE_CONNECTED (2) and false as
        // STATE_DISCONNECTED (0).
        onConnectionStateChanged(connected ? BluetoothProfile.STATE_CONNECTED
                : BluetoothProfile.STATE_DISCONNECTED);
    }
}
