/*
 * Process-wide singleton holding the headset the app works with and a connected flag. refresh
 * re-reads the headset from the adapter, and the service sets the flag on the main thread at each
 * link change.
 */
package lib.headset.app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import lib.headset.app.model.bluetooth.DeviceItem;

/**
 * Holds the current headset and whether the link to it is up.
 */
public class DeviceManager {
    private static final DeviceManager instance = new DeviceManager();
    private DeviceItem currentDevice;
    private boolean connected;

    public static DeviceManager getInstance() {
        return instance;
    }

    public DeviceItem getCurrentDevice() {
        return currentDevice;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Picks the first bonded device of the adapter as the current headset, or none.
     */
    public void refresh() {
        // Cleared first, so a missing adapter or an empty bonded set leaves no current headset.
        currentDevice = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // Only the first device the set yields is taken; bonded sets have no defined
                // order, so with several bonded devices the choice does not depend on name or
                // model.
                currentDevice = new DeviceItem(device);
                return;
            }
        }
    }
}
