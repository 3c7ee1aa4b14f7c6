/*
 * Adapts the shared OTA base to this app. On creation it checks that Bluetooth is on and that a
 * headset is known, and it watches the adapter for being switched off. It also exposes the base's
 * views, handler and hooks under a second set of names. Each base hook forwards to one of its own
 * empty hooks (onViewClick, onPacketReceived, onStatusChanged, onConnectionChanged,
 * dispatchMessage) for subclasses to override. The receiver registered in onCreate is removed in
 * onDestroy.
 */
package com.priderio.omthing.ota;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.priderio.omthing.R;
import com.priderio.omthing.service.OmthingTService;

import lib.headset.app.device.DeviceManager;

/**
 * EO010's names for the OTA base: the bound service, views, handler and connection hooks.
 */
public class BaseOtaActivity extends app.omthing.core.ota.BaseOtaActivity {
    public OmthingTService btConnection;
    public AlertDialog errorDialog;
    public TextView statusView;
    public TextView percentText;
    public View progressBar;
    public View noticeLayout;
    public TextView noticeText;

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default never equals STATE_OFF, so intents without the extra are ignored, as
            // are the turning-on, turning-off and on states.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                onFatalError("");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        // Registered before the checks below, so a switch-off at any later point in the screen's
        // life is caught as well.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter and a disabled one both report with the empty reason, the same one the
        // receiver uses.
        if (adapter == null || !adapter.isEnabled()) {
            onFatalError("");
        } else if (DeviceManager.getInstance().getCurrentDevice() == null) {
            onFatalError("no headset");
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bluetoothReceiver);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        // The base hook runs first; btConnection then holds the same service object that the base
        // keeps in service.
        btConnection = service;
    }

    @Override
    public void initViews() {
        // super.initViews must come first, because the aliases below copy the fields it fills and
        // so point at the same views and dialog.
        super.initViews();
        errorDialog = failDialog;
        statusView = statusText;
        percentText = progressText;
        progressBar = progressView;
        noticeLayout = findViewById(R.id.ota_notice);
        noticeText = findViewById(R.id.ota_notice_text);
        refreshDeviceImage();
        // Ends in the idle look: start button visible, progress hidden.
        resetState();
    }

    public void refreshDeviceImage() {
    }

    public void resetProgressViews() {
        // Only the percent text is reset; the progress view's visibility is left as it is.
        percentText.setText("0");
    }

    public void stopTimers() {
        progressView.clearAnimation();
    }

    public void showMessage(String text) {
        showToast(text);
    }

    public void showWarning(String text) {
        showToast(text);
    }

    /** Called with "" when Bluetooth is off, else with the reason. */
    protected void onFatalError(String reason) {
    }

    @Override
    public void onViewClicked(View view) {
        onViewClick(view);
    }

    protected void onViewClick(View view) {
    }

    @Override
    public void onDataReceived(int command, byte[] data) {
        onPacketReceived(command, data);
    }

    public void onPacketReceived(int command, byte[] data) {
    }

    @Override
    public void onConnectionStateChanged(int state) {
        onStatusChanged(state);
    }

    public void onStatusChanged(int state) {
    }

    @Override
    public void onConnectionStateChanged(boolean connected, BluetoothDevice device) {
        super.onConnectionStateChanged(connected, device);
        // The base call has already run onStatusChanged with the matching BluetoothProfile state,
        // so that hook always fires before onConnectionChanged.
        onConnectionChanged(connected, device);
    }

    public void onConnectionChanged(boolean connected, BluetoothDevice device) {
    }

    @Override
    public void onHandleMessage(Message message) {
        dispatchMessage(message);
    }

    public void dispatchMessage(Message message) {
    }

    /**
     * These wrappers act on the base handler, so their messages end up in dispatchMessage on the
     * main thread.
     */
    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    public void sendEmptyMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    public void sendEmptyMessageDelayed(int what, long delay) {
        handler.sendEmptyMessageDelayed(what, delay);
    }

    public void sendMessage(Message message) {
        handler.sendMessage(message);
    }
}
