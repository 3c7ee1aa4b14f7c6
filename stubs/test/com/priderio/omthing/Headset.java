package com.priderio.omthing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.os.Looper;

import com.priderio.omthing.service.OmthingTService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Headset stand-in for tests and the start: a bonded device of the given name on Robolectric's
 * adapter that serves the static RFCOMM socket on its own thread. It keeps its own state and
 * answers command frames, the 0xAA OTA and the EO010 OTA from it, one answer at a time.
 */
public class Headset {
    public final BluetoothDevice device;
    public final boolean tws;
    public volatile int battery = 80;
    public volatile int peerState = 1;
    public volatile int autoPlayLevel = 1;
    public final int[] bands = {12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
    /** While set, the headset takes everything in and answers nothing. */
    public volatile boolean silent;
    /** Every message the app wrote, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    /** 0xAA OTA: earbud batteries and versions, packet size, and the firmware taken in. */
    public volatile int leftBattery = 80;
    public volatile int rightBattery = 80;
    public volatile int version = 0x010203;
    public int packetSize = 512;
    private int announcedLength;
    public final ByteArrayOutputStream otaData = new ByteArrayOutputStream();

    /** EO010 OTA: the image being written, its block size and interval, and a resend to ask for. */
    public byte[] image = new byte[0];
    private final BitSet written = new BitSet();
    public final List<Long> blockOffsets = Collections.synchronizedList(new ArrayList<>());
    public int blockSize = 256;
    public int interval = 10;
    /** Asks, on the next block past this offset, for a resend from it. */
    public volatile long resendFrom = -1;
    /** Sends, on the next block past this offset, new parameters with half the block size. */
    public volatile long newParametersFrom = -1;
    /** Takes the next block as lost in transit. */
    public volatile boolean loseNextBlock;

    private OmthingTService startedService;
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final InputStream appSide;

    public Headset(String name) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        tws = name.contains("EO002");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        appSide = socket.getInputStream();
        Thread thread = new Thread(this::serve, "headset");
        thread.setDaemon(true);
        thread.start();
    }

    /** The host's part: builds the connection service and lets screens bind to it. */
    public static OmthingTService startService() {
        Application app = RuntimeEnvironment.getApplication();
        OmthingTService service = Robolectric.buildService(OmthingTService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OmthingTService.class), service.onBind(null));
        return service;
    }

    /** The host starting a screen: the service first, then the screen once the link is up. */
    public <T extends Activity> T open(Class<T> screen) {
        if (startedService == null) {
            startedService = startService();
            run(() -> battery == startedService.getDeviceInfo().batteryLevel);
        }
        T activity = Robolectric.buildActivity(screen).setup().get();
        run(200);
        return activity;
    }

    /** Idles the main looper while the link's threads work, until done or ten seconds pass. */
    public static void run(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app for the given time of real time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        run(() -> System.currentTimeMillis() >= end);
    }

    /** Drops the link as a headset going away does. */
    public void disconnect() throws IOException {
        toApp.close();
    }

    private void serve() {
        try {
            while (true) {
                byte[] head = readFully(4);
                int first = head[0] & 0xff;
                byte[] message;
                if (first == 0xFE) {
                    byte[] rest = readFully(5);
                    message = concat(head, rest, readFully(rest[1] & 0xff));
                } else if (first == 0xAA) {
                    message = concat(head, readFully(((head[2] & 0xff) << 8) | (head[3] & 0xff)));
                } else {
                    message = concat(head, readFully((head[2] & 0xff) | ((head[3] & 0xff) << 8)));
                }
                received.add(message);
                if (!silent) {
                    answer(message);
                }
            }
        } catch (IOException e) {
            // the link is closed
        }
    }

    private void answer(byte[] m) throws IOException {
        int first = m[0] & 0xff;
        boolean peerAway = tws && peerState == 0;
        if (first == 0xFE) {
            int command = m[2] & 0xff;
            if (command == 1) {
                frame(command, battery, peerState);
            } else if (command == 114) {
                boolean ok = !peerAway && m[9] >= 0 && m[9] <= 2;
                if (ok) {
                    autoPlayLevel = m[9];
                }
                frame(command, ok ? 1 : 0);
            } else if (command == 115) {
                frame(command, autoPlayLevel);
            } else if (command == 83) {
                if (!peerAway) {
                    for (int i = 0; i < 10; i++) {
                        bands[i] = m[9 + i];
                    }
                }
                frame(command, peerAway ? 0 : 1);
            } else if (command == 84) {
                frame(command, bands);
            }
        } else if (first == 0xAA) {
            answerOta(m);
        } else {
            answerEo010(m);
        }
    }

    private void answerOta(byte[] m) throws IOException {
        int command = m[1];
        if (command == 0) {
            int[] report = new int[25];
            report[0] = 0xAA;
            report[2] = 21;
            for (int side = 0; side < 2; side++) {
                int at = 5 + side * 10;
                report[at] = version >> 16;
                report[at + 1] = version >> 8;
                report[at + 2] = version;
                report[at + 3] = side == 0 ? leftBattery : rightBattery;
            }
            write(report);
        } else if (command == 64) {
            otaData.reset();
            write(0xAA, 64, 1, 1);
        } else if (command == 65) {
            announcedLength = ((m[4] & 0xff) << 16) | ((m[5] & 0xff) << 8) | (m[6] & 0xff);
            write(0xAA, 65, 6, 1, packetSize >> 8, packetSize, 0, 0, 0);
        } else if (command == 66) {
            int count = otaData.size() + m.length - 4;
            if (count > announcedLength) {
                write(0xAA, 66, 1, -1);
            } else if (count == announcedLength) {
                otaData.write(m, 4, m.length - 4);
                write(0xAA, 66, 1, 3);
                write(0xAA, 68, 1, 4);
            } else {
                otaData.write(m, 4, m.length - 4);
                write(0xAA, 66, 6, 2, packetSize >> 8, packetSize, count >> 16, count >> 8, count);
            }
        }
    }

    private void answerEo010(byte[] m) throws IOException {
        int command = m[0];
        int sequence = m[1];
        if (command == 3) {
            int length = (m[4] & 0xff) | (m[5] & 0xff) << 8 | (m[6] & 0xff) << 16 | (m[7] & 0xff) << 24;
            image = new byte[length];
            written.clear();
            write(4, sequence, 15, 0, 0, 0, 0, 0, 0, length, length >> 8, length >> 16, length >> 24,
                    blockSize, blockSize >> 8, interval, interval >> 8, 4, 0);
        } else if (command == 5 && loseNextBlock) {
            loseNextBlock = false;
        } else if (command == 5) {
            int offset = (m[4] & 0xff) | (m[5] & 0xff) << 8 | (m[6] & 0xff) << 16 | (m[7] & 0xff) << 24;
            int length = Math.min(m.length - 8, image.length - offset);
            System.arraycopy(m, 8, image, offset, length);
            written.set(offset, offset + length);
            blockOffsets.add((long) offset);
            long from = resendFrom;
            if (from >= 0 && offset > from) {
                resendFrom = -1;
                write(6, sequence + 1, 4, 0, (int) from, (int) from >> 8, (int) from >> 16, (int) from >> 24);
            }
            if (newParametersFrom >= 0 && offset > newParametersFrom) {
                newParametersFrom = -1;
                blockSize /= 2;
                write(9, sequence, 2, 0, blockSize, blockSize >> 8, interval, interval >> 8, 4, 0);
            }
        } else if (command == 7) {
            write(8, sequence, 1, 0, written.cardinality() == image.length ? 0 : 1);
        }
    }

    private void frame(int command, int... payload) throws IOException {
        int[] frame = new int[9 + payload.length];
        frame[0] = 0xFE;
        frame[1] = 0xEF;
        frame[2] = command;
        frame[3] = 2;
        frame[5] = payload.length;
        System.arraycopy(payload, 0, frame, 9, payload.length);
        write(frame);
    }

    /** Writes one answer and waits until the app has read it. */
    private void write(int... values) throws IOException {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        toApp.write(bytes);
        toApp.flush();
        long end = System.currentTimeMillis() + 2000;
        while (appSide.available() > 0 && System.currentTimeMillis() < end) {
            sleep(1);
        }
    }

    /** Reads n bytes; a read that finds the app's last writing thread ended is tried again. */
    private byte[] readFully(int n) throws IOException {
        byte[] bytes = new byte[n];
        int done = 0;
        while (done < n) {
            try {
                int count = fromApp.read(bytes, done, n - done);
                if (count < 0) {
                    throw new IOException("closed");
                }
                done += count;
            } catch (IOException e) {
                if (!"Pipe broken".equals(e.getMessage()) && !"Write end dead".equals(e.getMessage())) {
                    throw e;
                }
                sleep(5);
            }
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
