/*
 * Gives every screen a binding to the connection service. onCreate binds, the connection adds the
 * screen to the service's screens list, and onDestroy removes it and unbinds. From then on the
 * service calls onDataReceived and onConnectionStateChanged on the main thread; subclasses
 * override these empty hooks and onServiceConnected.
 */
package lib.headset.app.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.omthing.R;
import com.priderio.omthing.service.OmthingTService;

import lib.headset.app.device.DeviceManager;
import lib.headset.app.model.bluetooth.DeviceItem;

/**
 * Binds the connection service and receives its packets and connection changes.
 */
public class BaseActivity extends Activity {
    public OmthingTService service;
    public TextView titleView;
    public TextView rightButton;
    public View backButton;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // service is null until this runs, so code must check it before use, as
            // OtaUpgradeCallback does.
            service = ((OmthingTService.LocalBinder) binder).getService();
            service.screens.add(BaseActivity.this);
            BaseActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, OmthingTService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Guarded because the screen can be destroyed before the binding completes.
        if (service != null) {
            // Removed before unbinding, so the service no longer calls a destroyed screen.
            service.screens.remove(this);
        }
        unbindService(connection);
        super.onDestroy();
    }

    public void onServiceConnected() {
    }

    public void onDataReceived(int command, byte[] data) {
    }

    public void onConnectionStateChanged(boolean connected, BluetoothDevice device) {
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public DeviceItem getDevice() {
        return DeviceManager.getInstance().getCurrentDevice();
    }

    /**
     * Colours the status bar like the screens' own title bars.
     */
    public void setupWindow() {
        // Uses the title_bar colour resource; setStatusBarColor needs API level 21 or later.
        getWindow().setStatusBarColor(getResources().getColor(R.color.title_bar));
    }
}
