/*
 * Runs a firmware upgrade of a pair of earbuds from an upgrade screen, passing device replies to
 * an OtaUpgrader and turning handler messages into progress, success and failure UI. Pressing
 * start (battery at least 50) queues an OtaStartTask. The device then sends a report with command
 * byte 0 carrying versions and batteries, which decides whether startUpgrade runs. Next come
 * frames marked 0xAA with commands 64 to 68, which load the image, announce its length, stream
 * packets on request and confirm completion. The upgrader created in initData is shared by every
 * handler, and its isFinished state decides whether back navigation is allowed.
 */
package com.priderio.omthing.ota;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import lib.headset.app.device.DeviceManager;
import lib.headset.app.model.DeviceInfo;
import app.omthing.core.ota.BaseOtaActivity;
import app.omthing.core.ota.OtaStartTask;
import app.omthing.core.ota.OtaUpgradeCallback;
import app.omthing.core.ota.OtaUpgrader;
import app.omthing.core.util.BleStatus;

import com.priderio.omthing.OmthingApplication;
import com.priderio.omthing.R;
import com.qualcomm.qti.gaiaclient.core.utils.BytesUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OneMoreOtaActivity extends BaseOtaActivity {
    
    /**
     * Null until initData runs, which is why every handler checks it before use.
     */
    public OtaUpgrader upgrader;

    @Override
    public void initData() {
        super.initData();
        upgrader = new OtaUpgrader();
        // The callback keeps this activity, and the command 68 branch casts it back to
        // OtaUpgradeCallback to post the success message here.
        this.upgrader.callback = new OtaUpgradeCallback(this);
    }

    @Override
    public void onHandleMessage(Message message) {
        // Codes handled: 1 shows the error text in obj, 2 is failure, 4 is success, 5 is progress,
        // 7 stops the upgrade.
        switch (message.what) {
            case 1: {
                String errorMessage = (String) message.obj;
                showErrorMessage(errorMessage);
            }
            break;
            case 2:
                // Failure leaves OTA mode and drops any queued 2 and 7 so no repeat failure or
                // late stop follows; the dialog is shown only if it is not already up.
                OmthingApplication.instance.setOtaMode(false);
                progressView.clearAnimation();
                handler.removeMessages(2);
                handler.removeMessages(7);
                if(!failDialog.isShowing()) {
                    failDialog.show();
                }
                break;
            case 4:
                Log.d("UpgradeRepository", "updateSuccessfully");
                // Queued failure and stop messages are removed so a late one cannot override the
                // completed state.
                handler.removeMessages(2);
                handler.removeMessages(7);
                OmthingApplication.instance.setOtaMode(false);
                progressView.clearAnimation();
                progressText.setText("100");
                statusText.setText(getString(R.string.ota_complete));
                break;
            case 5:{
                // obj must be an Integer percentage; the cast unboxes it.
                int progress = (int) message.obj;
                progressText.setText(progress + "");
                break;
            }
            case 7:{
                if(upgrader != null) {
                    upgrader.stopUpgrade();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onViewClicked(View view) {
        if (view == startButton)
        {
            if (service != null)
            {
                DeviceInfo deviceInfo = service.getDeviceInfo();
                if (deviceInfo != null)
                {
                    // Below 50 blocks the start. A level of 0 or less shows main_activity_text_21,
                    // while 1 to 49 shows ota_battery_low, e.g. 30 gives ota_battery_low.
                    if (deviceInfo.getBattery() < 50)
                    {
                        showToast(getString(deviceInfo.getBattery() <= 0 ? R.string.main_activity_text_21 : R.string.ota_battery_low));
                        return;
                    }

                    requestStart(new OtaStartTask(this));
                }
            }
        } else if (view == backButton)
        {
            // Back is ignored while an upgrade is still running.
            if(upgrader != null) {
                if(upgrader.isFinished()) {
                    finish();
                }
            }
        }

    }

    @Override
    public void onConnectionStateChanged(int state) {
        // On state 0, an upgrade still in progress is stopped; a finished one is left untouched.
        if(state == 0) {
            if(upgrader != null) {
                if(!upgrader.isFinished()) {
                    upgrader.stopUpgrade();
                }
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        int drawableRes = DeviceManager.getInstance().getCurrentDevice().getImageRes();
        // A negative image resource falls back to a fixed drawable.
        if(drawableRes >= 0) {
            deviceImage.setImageDrawable(getDrawable(drawableRes));
        } else {
            deviceImage.setImageDrawable(getDrawable(R.drawable.eo002_black_left));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the application's OTA flag even when the screen is left mid-upgrade.
        OmthingApplication.instance.setOtaMode(false);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initLayout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back counts. It is swallowed (returns true) unless the upgrade
        // is finished, and then finish() runs and the event still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            if(upgrader != null) {
                if(upgrader.isFinished()) {
                    finish();
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDataReceived(int state, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // 0xAA marks a response from the device
        if ((data[0] & 0xFF) == 0xAA) {
            handler.removeMessages(7);
        }

        // The 0xAA check above runs first, so a pending stop message is cancelled even when no
        // upgrader exists.
        if (upgrader == null) {
            return;
        }
        BytesUtils.getString(data);
        // Set for any non-empty frame, marked or not, before the marker filter below.
        BleStatus.dataReceived = true;
        if ((data[0] & 0xFF) != 0xAA) {
            return;
        }
        if (data.length < 2) {
            return;
        }
        // Command 0 is the version and battery report handled in the else branch; any other value
        // is an upgrade step.
        byte command = data[1];
        if (command != 0) {
            int packetLength;
            switch (command) {
                case 64: {
                    // Command 64 restarts the transfer count. The image is read only while
                    // fileLength is 0, so later 64 frames reuse the cached bytes.
                    upgrader.transferredLength = 0;
                    if (upgrader.fileLength == 0) {
                        InputStream stream = null;
                        try {
                            // A positive raw resource id takes priority; otherwise the image is
                            // read from filePath.
                            if (upgrader.rawResId > 0) {
                                stream = OmthingApplication.instance.getResources().openRawResource(upgrader.rawResId);
                            } else {
                                stream = new FileInputStream(upgrader.filePath);
                            }
                            // available() is taken as the whole image size, and the image is read
                            // into fileData in a single call.
                            int available = stream.available();
                            upgrader.fileLength = available;
                            stream.read(upgrader.fileData = new byte[available], 0, available);
                            BleStatus.dataReceived = true;
                        } catch (IOException ex) {
                            // On a read failure the upgrade is stopped and the error is reported;
                            // fileLength then stays 0, so no length reply is sent.
                            upgrader.stopUpgrade();
                            upgrader.onError("\u5347\u7ea7\u6587\u4ef6\u89e3\u6790\u51fa\u9519");
                            ex.printStackTrace();
                        }
                        // The stream is closed whether or not reading succeeded.
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    int fileLength = upgrader.fileLength;
                    if (fileLength != 0) {
                        byte[] lengthBytes = upgrader.intToBytes(fileLength, 3);
                        // -86 is 0xAA as a signed byte, so the reply carries the same marker as
                        // incoming frames, followed by command 65 and the three length bytes.
                        upgrader.sendCommand(new byte[]{-86, 65, 0, 3, lengthBytes[0],
                                lengthBytes[1], lengthBytes[2]});
                        upgrader.setState(3);
                    }
                    return;
                }
                case 65: {
                    // For command 65, status at data[3] of -1 breaks to the shared failure path
                    // below, 1 is a packet request, and anything else is ignored.
                    if (data.length < 4) {
                        return;
                    }
                    byte status = data[3];
                    if (status != -1) {
                        if (status != 1) {
                            return;
                        }
                        if (data.length < 9) {
                            return;
                        }
                        byte[] lengthBytes = {data[4], data[5]};
                        // Packet size is big-endian in data[4..5], e.g. 0x01 0x00 gives 256;
                        // data[6..8] holds the byte count the device has received.
                        packetLength = (lengthBytes[0] & 0xff) * 256 + (lengthBytes[1] & 0xff);
                        int received = upgrader.transferredLength = upgrader.bytesToInt(new byte[]{data[6], data[7], data[8]});
                        // While the device's count differs from the file length, the next packet
                        // of the requested size is sent; once they match, progress is set to 100.
                        if (upgrader.fileLength != received) {
                            upgrader.sendNextPacket(packetLength);
                            return;
                        }
                        BleStatus.dataReceived = true;
                        upgrader.updateProgress(100);
                        return;
                    }
                    break;
                }
                case 66: {
                    // Command 66 uses status 2 for a packet request, 3 for completion and -1 for
                    // failure.
                    if (data.length < 4) {
                        return;
                    }
                    byte status = data[3];
                    if (status != -1) {
                        if (status != 2) {
                            if (status != 3) {
                                return;
                            }
                            BleStatus.dataReceived = true;
                            upgrader.updateProgress(100);
                            return;
                        }
                        if (data.length < 9) {
                            return;
                        }
                        byte[] lengthBytes = {data[4], data[5]};
                        packetLength = (lengthBytes[0] & 0xff) * 256 + (lengthBytes[1] & 0xff);
                        int received = upgrader.transferredLength = upgrader.bytesToInt(new byte[]{data[6], data[7], data[8]});
                        if (upgrader.fileLength != received) {
                            upgrader.sendNextPacket(packetLength);
                            return;
                        }
                        // Status 2 with every byte already received does nothing here; completion
                        // waits for status 3.
                        return;
                    }
                    break;
                }
                case 67: {
                    // Command 67 is consumed without further action, so it never reaches the
                    // failure path.
                    if (data.length < 4) {
                        return;
                    }
                    byte status = data[3];
                    return;
                }
                case 68: {
                    // Only command 68 with status 4 completes the upgrade.
                    if (data.length < 4 || data[3] != 4) {
                        return;
                    }
                    BleStatus.dataReceived = true;
                    upgrader.setState(6);
                    OtaUpgrader.Callback callback = upgrader.callback;
                    if (callback != null) {
                        ((OtaUpgradeCallback) callback).activity.sendHandlerMessage(4);
                        OmthingApplication.instance.setOtaMode(false);
                    }
                    return;
                }
                default:
                    return;
            }
            // a status of -1 reports a failure
            BytesUtils.getString(data);
            // Reached only through the break taken for status -1 in commands 65 and 66.
            BleStatus.dataReceived = true;
            upgrader.stopUpgrade();
        } else {
            // version and battery report of both earbuds
            if (data.length < 25) {
                return;
            }
            byte header = data[4];
            // Layout used: bytes 5 to 7 are the left version, 8 the left battery, 15 to 17 the
            // right version, 18 the right battery. Version parts are unpadded hex, e.g. 1, 0x0A, 0
            // gives "1.a.0".
            String leftVersion = Integer.toHexString(data[5] & 0xff) + "." + Integer.toHexString(data[6] & 0xff) + "."
                    + Integer.toHexString(data[7] & 0xff);
            int leftBattery = data[8] & 0xff;
            upgrader.padHex(Integer.toHexString(data[9] & 0xff));
            upgrader.padHex(Integer.toHexString(data[10] & 0xff));
            upgrader.padHex(Integer.toHexString(data[11] & 0xff));
            upgrader.padHex(Integer.toHexString(data[12] & 0xff));
            upgrader.padHex(Integer.toHexString(data[13] & 0xff));
            upgrader.padHex(Integer.toHexString(data[14] & 0xff));
            String rightVersion = Integer.toHexString(data[15] & 0xff) + "." + Integer.toHexString(data[16] & 0xff) + "."
                    + Integer.toHexString(data[17] & 0xff);
            int rightBattery = data[18] & 0xff;
            upgrader.padHex(Integer.toHexString(data[19] & 0xff));
            upgrader.padHex(Integer.toHexString(data[20] & 0xff));
            upgrader.padHex(Integer.toHexString(data[21] & 0xff));
            upgrader.padHex(Integer.toHexString(data[22] & 0xff));
            upgrader.padHex(Integer.toHexString(data[23] & 0xff));
            upgrader.padHex(Integer.toHexString(data[24] & 0xff));
            try {
                // Blocks the thread that delivered this frame for one second before deciding.
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Both batteries must be at least 50 and neither version may read "0.0.0". E.g. left
            // 80 and right 45 fails.
            if (leftBattery >= 50 && rightBattery >= 50 && !"0.0.0".equals(rightVersion) && !"0.0.0".equals(leftVersion)) {
                upgrader.startUpgrade();
            } else {
                int messageRes;
                // A battery between 1 and 49 gives ota_battery_low, as with right 45. Otherwise,
                // with a level of 0 or a "0.0.0" version, main_activity_text_21 is used, e.g. left
                // 0 and right 90.
                if (leftBattery > 0 && leftBattery < 50 || rightBattery > 0 && rightBattery < 50) {
                    messageRes = R.string.ota_battery_low;
                } else {
                    messageRes = R.string.main_activity_text_21;
                }
                upgrader.onError(OmthingApplication.instance.getString(messageRes));
            }
        }
    }
}
