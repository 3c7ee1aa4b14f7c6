/*
 * Owns the headset link for the whole app. On creation it picks the current bonded headset and
 * starts a reader thread, which connects, sends a first command and then reads until the link
 * ends. Every read and every connection change is posted to the main thread, where frames starting
 * 0xFE 0xEF update DeviceInfo and all bound screens are told. Screens join and leave the screens
 * list through BaseActivity's binding.
 */
package com.priderio.omthing.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.priderio.omthing.bt.eo5.cmd.EO005DataRead;
import com.priderio.omthing.bt.protocol.BtSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.headset.app.device.CommandBuilder;
import lib.headset.app.device.DeviceManager;
import lib.headset.app.model.DeviceInfo;
import lib.headset.app.model.bluetooth.DeviceItem;
import lib.headset.app.ui.BaseActivity;

/**
 * Keeps the link to the current headset, fills DeviceInfo from its answers and hands every
 * packet and connection change to the bound screens.
 */
public class OmthingTService extends Service implements EO005DataRead {
    /**
     * Used only on the main thread: BaseActivity adds and removes screens from its binding
     * callbacks and onDestroy, and dispatch runs from mainHandler posts.
     */
    public final List<BaseActivity> screens = new ArrayList<>();
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OmthingTService getService() {
            return OmthingTService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceManager.getInstance().refresh();
        final DeviceItem item = DeviceManager.getInstance().getCurrentDevice();
        if (item == null) {
            // Without a current headset no thread starts, so this service instance never makes a
            // connection.
            return;
        }
        deviceInfo.deviceKey = item.name;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLink(item.device);
            }
        }).start();
    }

    private void readLink(BluetoothDevice device) {
        BtSession session = BtSession.getInstance();
        try {
            session.connect(device);
            notifyConnection(true, device);
            // A command-1 frame of type 1 with no payload; answers that carry command 1 fill
            // batteryLevel and peerState below.
            send(CommandBuilder.build(1, (byte) 1, 0));
            byte[] buffer = new byte[4096];
            int count;
            while ((count = session.read(buffer)) > 0) {
                // The buffer is reused for every read, so each chunk is copied before it is
                // posted; one read may hold part of a frame or several frames.
                onEO005DataRead(Arrays.copyOf(buffer, count));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after end of stream, a read error or a failed connect, so screens are always
        // told when the link is down.
        notifyConnection(false, device);
    }

    private void notifyConnection(final boolean connected, final BluetoothDevice device) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getInstance().setConnected(connected);
                // Loops over a copy so a screen may remove itself while being notified.
                for (BaseActivity screen : new ArrayList<>(screens)) {
                    screen.onConnectionStateChanged(connected, device);
                }
            }
        });
    }

    @Override
    public void onEO005DataRead(final byte[] data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int command = -1;
                // Shorter chunks, and chunks without the 0xFE 0xEF start, still reach the screens,
                // with command -1.
                if (data.length >= 9 && data[0] == (byte) 0xFE && data[1] == (byte) 0xEF) {
                    command = data[2] & 0xff;
                    updateDeviceInfo(command, data);
                }
                for (BaseActivity screen : new ArrayList<>(screens)) {
                    screen.onDataReceived(command, data);
                }
            }
        });
    }

    private void updateDeviceInfo(int command, byte[] frame) {
        // Byte 5 is the payload length, capped at what actually arrived: an 11-byte frame claiming
        // 4 gives 2, which is enough for command 1's two bytes.
        int length = Math.min(frame[5] & 0xff, frame.length - 9);
        if (command == 1 && length >= 2) {
            // Battery is masked to 0-255; peerState, autoPlayLevel and the equalizer values keep
            // Java's signed byte range of -128 to 127.
            deviceInfo.batteryLevel = frame[9] & 0xff;
            deviceInfo.peerState = frame[10];
        } else if (command == 115 && length >= 1) {
            deviceInfo.autoPlayLevel = frame[9];
        } else if (command == 84 && length >= 10) {
            int[] values = new int[10];
            for (int i = 0; i < 10; i++) {
                values[i] = frame[9 + i];
            }
            deviceInfo.eqValues = values;
        }
    }

    public boolean send(byte[] data) {
        return BtSession.getInstance().send(data);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public BtSession getChannel() {
        return BtSession.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
