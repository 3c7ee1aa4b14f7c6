/*
 * Wraps a bonded device with a name that is never null and maps that name to the model's picture.
 */
package lib.headset.app.model.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.priderio.omthing.R;

/**
 * A bonded headset. "EO002" names a TWS pair, "EO010" a single headset.
 */
public class DeviceItem {
    public final BluetoothDevice device;
    public final String name;

    public DeviceItem(BluetoothDevice device) {
        this.device = device;
        String deviceName = device.getName();
        // A null name becomes empty so the contains checks below cannot throw.
        this.name = deviceName == null ? "" : deviceName;
    }

    public boolean isTws() {
        return name.contains("EO002");
    }

    public int getImageRes() {
        if (isTws()) {
            // Checked first, so a name holding both model strings gets the TWS picture; -1 when
            // neither matches.
            return R.drawable.eo002_black_left;
        }
        return name.contains("EO010") ? R.drawable.eo010_white : -1;
    }
}
