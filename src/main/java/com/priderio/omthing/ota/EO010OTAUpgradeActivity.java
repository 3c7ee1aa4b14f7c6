/*
 * Runs a firmware upgrade over a Bluetooth packet channel. The start button loads the firmware
 * image and sends its 32-byte header as a type-3 packet. The device answers with a type-4 packet
 * giving the resume offset, remaining size, block size, send interval and window. That reply
 * starts a data thread, which sends type-5 chunks, and a progress thread, which posts percentages.
 * Device packets arrive through onPacketReceived and are parsed on the handler thread in
 * dispatchMessage, so that method is the only place that reacts to type 6 (offset correction),
 * type 8 (end result) and type 9 (new parameters). A 20-second watchdog message (569) closes the
 * channel and shows an error whenever the shown percentage stops changing.
 */
package com.priderio.omthing.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.priderio.omthing.OmthingApplication;
import com.priderio.omthing.R;
import com.priderio.omthing.activity.BtStateActivity;
import com.priderio.omthing.activity.MainActvitiy;
import com.priderio.omthing.bt.BluetoothManager;
import com.priderio.omthing.bt.PacketChecker;
import com.priderio.omthing.bt.protocol.BtCommand;
import com.priderio.omthing.data.config.AppConfig;
import com.priderio.omthing.util.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EO010OTAUpgradeActivity extends BaseOtaActivity {
    private static final String logTag = "EO010OTAUpgradeActivity";
    /**
     * Set when a type-6 packet replaces bytesSent, so that a chunk send finishing at the same time
     * does not add its length on top of the device's offset.
     */
    private boolean offsetOverridden = false;
    /**
     * Sequence and offset of the last type-6 correction that was accepted; a later type-6 packet
     * repeating either one is treated as a repeat, not a new correction.
     */
    private byte lastPacketSeq;
    private long lastOffset;
    /**
     * Ensures the end command (type 7) is dispatched only once after bytesSent reaches totalSize;
     * building any new chunk clears it again.
     */
    private boolean finishRequested = false;
    /**
     * After the type-4 reply this is an absolute end offset, the device's remaining size plus the
     * resume offset: resume at 1000 with 9000 remaining gives 10000.
     */
    private long totalSize = 0L;

    private Thread progressThread;
    /**
     * Advanced by 500 on every ProgressTask tick; progress messages are posted only once this
     * reaches a whole second.
     */
    private int elapsedMillis;
    private byte[] pendingChunk;
    /**
     * Received in type-4 and type-9 packets and echoed back unchanged in the type-10 status
     * packet.
     */
    private long windowSize;
    private BtCommand pendingRequest;
    /**
     * Set by a type-9 packet; while true, sendPacket rejects every packet but type 10 (unless
     * timeoutFlag is set) and the transfer loop sends the status packet instead of data.
     */
    private boolean sendStatusPending = false;
    /**
     * Set on a repeated type-6 packet and cleared after 7 s by clearRetryFlag or by a fresh
     * correction; while set, sendPacket lets data through even when sendStatusPending is true.
     */
    private boolean timeoutFlag = false;

    private Thread statusThread;
    /**
     * Offset of the next chunk to send; written by the transfer thread after each send and by the
     * handler thread on type-4 and type-6 packets, hence volatile.
     */
    private volatile long bytesSent = 0L;
    /**
     * Both worker loops run only while this is true; clearing it is how every stop path ends them.
     */
    private volatile boolean running;
    /**
     * Offset the device resumed from; progress is posted only once bytesSent has moved past it.
     */
    private long startOffset = 0L;
    private long blockSize = 0L;
    private long pollInterval = 0L;
    private byte sessionId = 0;
    /**
     * Lagging copy of bytesSent kept by the progress thread; reaching totalSize is what stops the
     * elapsed-time timer.
     */
    private long smoothedOffset;
    /**
     * Fixed-size image buffer; sendNextChunk skips any chunk that would reach past its end.
     */
    private byte[] firmwareData = new byte[2162688];

    /**
     * Serialises sequence increments in sendPacket with the bytesSent and sequence updates from
     * type-6 packets.
     */
    private final Lock stateLock = new ReentrantLock();
    private final Lock offsetLock = new ReentrantLock();
    private Timer progressTimer = null;
    private TimerTask progressTask = null;

    private int retryCount = 0;
    /**
     * Set when the end result reports success; afterwards a disconnect no longer shows an error,
     * and a reconnect completes the upgrade.
     */
    private boolean waitingReconnect = false;

    private File firmwareFile = null;

    /**
     * Last percentage shown; the watchdog is rearmed only when this changes.
     */
    private int lastProgress = -1;

    /**
     * 1 while an upgrade runs (back navigation is refused), 2 after completion, -1 after an error.
     */
    private int uiState = 0;
    /**
     * Set once the verify command (type 11) has been sent; the next connection event consumes it.
     */
    private boolean reconnectPending = false;

    /**
     * Scheduled every 500 ms by startTransferThreads to count elapsed time for the progress
     * thread.
     */
    final class ProgressTask extends TimerTask {
        private ProgressTask() {
        }

        @Override
        public final void run() {
            EO010OTAUpgradeActivity.this.elapsedMillis += 500;
        }
    }

    /**
     * Returns true only when the send gate is open, a connection exists and PacketChecker.verify
     * accepts the packet. On success, every type except 10 advances the channel sequence, so a
     * reply to a packet carries the sequence minus one. A closed gate returns false at once; other
     * failures sleep 5 ms, which paces the callers' retry loops.
     */
    private boolean sendPacket(byte[] packet) {
        // Type-10 status packets always pass. Other packets wait while a status packet is pending,
        // unless a repeated correction has set timeoutFlag.
        if (!EO010OTAUpgradeActivity.this.sendStatusPending || EO010OTAUpgradeActivity.this.timeoutFlag || packet[0] == 10) {
            if (EO010OTAUpgradeActivity.this.btConnection != null) {
                if (PacketChecker.verify(packet)) {
                    EO010OTAUpgradeActivity.this.stateLock.lock();
                    // Type-10 packets carry sessionId in byte 1 instead of the sequence, so they
                    // leave the sequence unchanged.
                    if (packet[0] != 10) {
                        EO010OTAUpgradeActivity.this.btConnection.getChannel().sequence++;
                    }
                    EO010OTAUpgradeActivity.this.stateLock.unlock();
                    return true;
                }
            } else if (EO010OTAUpgradeActivity.this.finishRequested) {
                // With no connection, clearing this lets sendNextChunk dispatch the end command
                // again on its next pass.
                EO010OTAUpgradeActivity.this.finishRequested = false;
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            return false;
        }
        return false;
    }

    /**
     * While running, moves smoothedOffset 1/25 of the way toward bytesSent each 100 ms when the
     * gap exceeds 500, and snaps to it otherwise. For example, bytesSent 10500 and smoothed 8000
     * give a gap of 2500, so smoothed becomes 8100. It posts message 568 with the percentage of
     * bytesSent over totalSize: 5000 of 20000 posts 25.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            while (EO010OTAUpgradeActivity.this.running) {
                int seconds = EO010OTAUpgradeActivity.this.elapsedMillis / 1000;
                EO010OTAUpgradeActivity.this.offsetLock.lock();
                if (EO010OTAUpgradeActivity.this.bytesSent - EO010OTAUpgradeActivity.this.smoothedOffset > 500) {
                    EO010OTAUpgradeActivity.this.smoothedOffset += (EO010OTAUpgradeActivity.this.bytesSent - EO010OTAUpgradeActivity.this.smoothedOffset) / 25;
                    if (EO010OTAUpgradeActivity.this.smoothedOffset > EO010OTAUpgradeActivity.this.bytesSent) {
                        EO010OTAUpgradeActivity.this.smoothedOffset = EO010OTAUpgradeActivity.this.bytesSent;
                    }
                } else {
                    EO010OTAUpgradeActivity.this.smoothedOffset = EO010OTAUpgradeActivity.this.bytesSent;
                }
                EO010OTAUpgradeActivity.this.offsetLock.unlock();
                if (seconds > 0) {
                    if (EO010OTAUpgradeActivity.this.bytesSent - EO010OTAUpgradeActivity.this.startOffset > 0) {
                        EO010OTAUpgradeActivity.this.handler.obtainMessage(568, (int) ((EO010OTAUpgradeActivity.this.bytesSent * 100) / EO010OTAUpgradeActivity.this.totalSize)).sendToTarget();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
                // Once the smoothed offset reaches the end, the timer is stopped, but the loop
                // itself keeps running until running is cleared.
                if (EO010OTAUpgradeActivity.this.smoothedOffset == EO010OTAUpgradeActivity.this.totalSize) {
                    if (EO010OTAUpgradeActivity.this.progressTimer != null) {
                        EO010OTAUpgradeActivity.this.progressTimer.cancel();
                        EO010OTAUpgradeActivity.this.progressTimer.purge();
                    }
                    if (EO010OTAUpgradeActivity.this.progressTask != null) {
                        EO010OTAUpgradeActivity.this.progressTask.cancel();
                    }
                    EO010OTAUpgradeActivity.this.progressTask = null;
                }
            }
        }
    };
    /**
     * Posted 7 s after a repeated type-6 packet; each new repeat removes the pending one first, so
     * the 7 s restart from the latest repeat.
     */
    private Runnable clearRetryFlag = new Runnable() {
        @Override
        public void run() {
            timeoutFlag = false;
        }
    };
    /**
     * Sends at most one packet per pass, then sleeps pollInterval milliseconds as set by the
     * device in type-4 or type-9 packets.
     */
    private Runnable transferLoop = new Runnable() {
        @Override
        public final void run() {
            while (EO010OTAUpgradeActivity.this.running) {
                EO010OTAUpgradeActivity.this.sendNextChunk();
                try {
                    Thread.sleep(EO010OTAUpgradeActivity.this.pollInterval);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
        }
    };

    /**
     * Does one of three things per call: sends the pending status packet, sends the next data
     * chunk, or, once bytesSent reaches totalSize, dispatches the end command once.
     */
    private void sendNextChunk() {
        if (running) {
            if (sendStatusPending) {
                // Status packet of 11 bytes: type 10, sessionId, payload length 7 in low/high
                // order, a zero byte, then blockSize, pollInterval and windowSize, each low byte
                // first.
                if (sendPacket(new byte[]{10, sessionId, ByteUtil.lowByte(7L), ByteUtil.highByte(7L), 0, ByteUtil.lowByte(blockSize), ByteUtil.highByte(blockSize), ByteUtil.lowByte(pollInterval), ByteUtil.highByte(pollInterval), ByteUtil.lowByte(windowSize), ByteUtil.highByte(windowSize)})) {
                    // Cleared only on success, so a rejected status packet is retried on the next
                    // loop pass.
                    sendStatusPending = false;
                    return;
                }
            } else {
                long offset = bytesSent;
                long total = totalSize;
                if (offset < total) {
                    // The 8-byte header is type, sequence, 2-byte length and 4-byte offset. With
                    // blockSize 200 and only 50 bytes left, packetSize becomes 58, payloadLength
                    // 54 and chunkLength 50.
                    int packetSize = (int) blockSize + 8;
                    // payload length counts the 4 offset bytes plus the data
                    long payloadLength = 4L + blockSize;
                    finishRequested = false;
                    if (total - offset < blockSize) {
                        packetSize = (int) (total - offset) + 8;
                        payloadLength = (int) (total - offset) + 4;
                    }

                    int chunkLength = packetSize - 8;
                    if (offset < 0 || chunkLength < 0 || offset + chunkLength > firmwareData.length) {
                        return;
                    }
                    pendingChunk = new byte[packetSize];
                    System.arraycopy(firmwareData, (int) offset, pendingChunk, 8, chunkLength);
                    pendingChunk[0] = 5;
                    pendingChunk[1] = btConnection.getChannel().sequence;
                    pendingChunk[2] = ByteUtil.lowByte(payloadLength);
                    pendingChunk[3] = ByteUtil.highByte(payloadLength);
                    // The offset is written low byte first from bytesSent, the value the device
                    // reports back in type-6 packets.
                    pendingChunk[4] = ByteUtil.byte0(bytesSent);
                    pendingChunk[5] = ByteUtil.byte1(bytesSent);
                    pendingChunk[6] = ByteUtil.byte2(bytesSent);
                    pendingChunk[7] = ByteUtil.byte3(bytesSent);
                    // bytesSent advances only after a successful send, so a rejected chunk is
                    // rebuilt from the same offset on the next pass.
                    if (sendPacket(pendingChunk)) {
                        stateLock.lock();
                        // A type-6 correction arrived while this chunk was in flight; keep the
                        // device's offset rather than adding chunkLength to it.
                        if (offsetOverridden) {
                            offsetOverridden = false;
                        } else {
                            bytesSent += chunkLength;
                        }
                        stateLock.unlock();
                    }
                    return;
                }
                if (!finishRequested) {
                    finishRequested = true;
                    dispatchStep(7);
                }
            }
        }
    }

    /**
     * Stops both worker loops first. Code 2 (success reported by the device) waits for a
     * reconnect: it cancels the watchdog and schedules the completion message 2940 in 20 s as a
     * fallback. Codes 3 and 4 show the error dialog.
     */
    private void onTransferResult(int errorCode) {
        running = false;
        switch (errorCode) {
            case 2:
                waitingReconnect = true;
                removeMessages(569);
                sendEmptyMessageDelayed(2940, 20000L);
                break;
            case 3:
                showErrorDialog();
                return;
            case 4:
                showErrorDialog();
                return;
        }
    }

    /**
     * Maps step numbers to the command senders; unknown steps are ignored.
     */
    private void dispatchStep(int step) {
        switch (step) {
            case 1:
                sendStartCommand();
                return;
            case 3:
                beginUpload();
                return;
            case 5:
                startTransferThreads();
                return;
            case 7:
                sendEndCommand();
                return;
            case 10:
                queryTransferStatus();
                return;
            case 11:
                sendVerifyCommand();
                return;
            default:
                return;
        }
    }

    /**
     * Marks the error state, cancels the watchdog and timers, and shows the dialog only if it is
     * not already showing.
     */
    private void showErrorDialog() {
        uiState = -1;
        removeMessages(569);
        stopTimers();
        if (!errorDialog.isShowing()) {
            errorDialog.setMessage(getString(R.string.main_activity_text_23));
            errorDialog.show();
        }
    }

    /**
     * Reads the image into a fresh zero-filled buffer of the fixed size, so bytes past the end of
     * the file stay zero. Returns false on any IOException, and beginUpload then sends nothing.
     */
    private boolean loadFirmwareFile() {
        if (firmwareFile == null) {
            firmwareFile = new File(AppConfig.resolvePath(AppConfig.DEFAULT_OTA_FIRMWARE_FILE));
        }
        if (firmwareFile != null) {

            try {
                FileInputStream fileInputStream = new FileInputStream(firmwareFile);
                EO010OTAUpgradeActivity.this.firmwareData = new byte[2162688];
                fileInputStream.read(EO010OTAUpgradeActivity.this.firmwareData, 0, EO010OTAUpgradeActivity.this.firmwareData.length);
                fileInputStream.close();
                StringBuilder stringBuilder = new StringBuilder(8);
                for (byte b = 0; b < 8; b++) {
                    stringBuilder.append(String.format("%02X", EO010OTAUpgradeActivity.this.firmwareData[b]));
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The watchdog is armed before loading, so a header that gets no reply still ends in the error
     * dialog after 20 s. This runs both from the start button and after a type-2 reply asks for a
     * restart.
     */
    private void beginUpload() {
        sendEmptyMessageDelayed(569, 20000);
        if (loadFirmwareFile()) {
            if (btConnection != null) {
                // The header is built with this advanced sequence, and sendPacket advances it
                // again on success; the type-4 reply must carry the header's sequence, which is
                // the current sequence minus one.
                btConnection.getChannel().sequence++;
            }
            sendFirmwareHeader();
        }
    }

    private void sendStartCommand() {
        running = true;
        if (btConnection != null) {
            sendPacket(new byte[]{1, btConnection.getChannel().sequence, 0, 0});
        }
    }

    /**
     * The timer counts elapsed time, the progress thread reports, and the transfer thread sends;
     * running is set before the transfer thread starts so its loop does not exit at once.
     */
    private void startTransferThreads() {
        progressTimer = new Timer();
        progressTask = new ProgressTask();
        progressTimer.scheduleAtFixedRate(progressTask, 0L, 500L);
        progressThread = new Thread(progressUpdater);
        progressThread.start();
        statusThread = new Thread(transferLoop);
        running = true;
        statusThread.start();
    }

    /**
     * Sends the first 32 bytes of the firmware file as a 36-byte type-3 packet: type, sequence,
     * length 32 low byte first, then the header bytes.
     */
    private void sendFirmwareHeader() {
        byte[] ctrlData = new byte[36];
        byte[] headerInfo = new byte[32];
        try {
            InputStream inputStream = new FileInputStream(firmwareFile);
            // A file with 32 bytes or fewer available sends nothing, and the watchdog armed by
            // beginUpload later reports the failure.
            if (inputStream.available() <= 32) {
                inputStream.close();
                return;
            }
            inputStream.read(headerInfo, 0, 32);
            inputStream.close();
        } catch (IOException e) {
            Log.e(logTag, e.toString());
            return;
        }
        System.arraycopy(headerInfo, 0, ctrlData, 4, headerInfo.length);
        ctrlData[0] = 3;
        ctrlData[1] = btConnection.getChannel().sequence;
        ctrlData[2] = 32;
        ctrlData[3] = 0;
        sendPacket(ctrlData);
    }

    /**
     * Zero-length type-7 packet telling the device all data has been sent.
     */
    private void sendEndCommand() {
        sendPacket(new byte[]{7, btConnection.getChannel().sequence, 0, 0});
    }

    /**
     * Acts only when the transfer thread is not running, since otherwise that loop sends the full
     * status packet itself. A rejected send reposts 2936, so the handler retries until the packet
     * is accepted.
     */
    private void queryTransferStatus() {
        if (!statusThread.isAlive()) {
            if (sendPacket(new byte[]{10, sessionId, 0, 0})) {
                sendStatusPending = false;
            } else {
                sendEmptyMessage(2936);
            }
        }
    }

    /**
     * Type-11 packet with a one-byte zero payload; only a successful send arms reconnectPending.
     */
    private void sendVerifyCommand() {
        if (sendPacket(new byte[]{11, btConnection.getChannel().sequence, 1, 0, 0})) {
            reconnectPending = true;
        }
    }

    @Override
    public final void resetState() {
        super.resetState();
    }

    /**
     * Only status 0 posts 2939, which shows the error unless a successful result is awaiting
     * reconnect.
     */
    @Override
    public final void onStatusChanged(int status) {
        if (status == 2) {
            return;
        }
        if (status != 0) {
            return;
        }
        sendEmptyMessage(2939);
    }

    /**
     * Forwards every packet to the handler as message 2938, so parsing and state changes happen on
     * the handler thread.
     */
    @Override
    public final void onPacketReceived(int command, byte[] packet) {
        super.onPacketReceived(command, packet);
        this.handler.obtainMessage(2938, packet).sendToTarget();
    }

    /**
     * The reason decides in dispatchMessage whether BtStateActivity or MainActvitiy opens next.
     */
    @Override
    protected final void onFatalError(String reason) {
        super.onFatalError(reason);
        Message message = new Message();
        message.obj = reason;
        message.what = 394;
        sendMessage(message);
    }

    @Override
    public final void refreshDeviceImage() {
        super.refreshDeviceImage();
        BluetoothManager.getInstance().refresh();
        int imageRes = AppConfig.getDeviceImageResId();
        // A negative id means no device-specific image, so the eo010_white drawable is used.
        if (imageRes >= 0) {
            this.deviceImage.setImageDrawable(getDrawable(imageRes));
        } else {
            this.deviceImage.setImageDrawable(getDrawable(R.drawable.eo010_white));
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the transfer is running.
        if (!this.running) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initViews();
        // Keeps the screen on for the length of the upgrade.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.lastProgress = -1;

        this.firmwareFile = new File(AppConfig.resolvePath(AppConfig.DEFAULT_OTA_FIRMWARE_FILE));
    }

    /**
     * Leaves OTA mode, cancels the watchdog and timer, and ends both threads by clearing running
     * and interrupting their sleeps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OmthingApplication.getInstance().setOtaMode(false);
        this.lastProgress = -1;
        removeMessages(569);
        this.retryCount = 0;
        this.running = false;
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
        }
        if (this.progressThread != null) {
            this.progressThread.interrupt();
        }
        if (this.statusThread != null) {
            this.statusThread.interrupt();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // During an upgrade, back only shows the in-progress message and the key is consumed.
            if (this.uiState == 1) {
                showMessage(getString(R.string.main_activity_text_9));
                return true;
            }
            finish();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected final void onViewClick(View view) {

        super.onViewClick(view);
        int viewId = view.getId();
        if (viewId != R.id.device_ota__activity_return) {
            if (viewId == R.id.main_activity_update_start) {
                // Refuses to start when the reported battery level is below 50 and shows a warning
                // instead.
                if (btConnection != null && btConnection.getDeviceInfo().batteryLevel < 50) {
                    showWarning(getString(R.string.ota_battery_low));
                    return;
                }
                EO010OTAUpgradeActivity.this.retryCount = 0;
                EO010OTAUpgradeActivity.this.uiState = 1;
                EO010OTAUpgradeActivity.this.startButton.setVisibility(View.GONE);
                EO010OTAUpgradeActivity.this.statusView.setVisibility(View.VISIBLE);
                EO010OTAUpgradeActivity.this.statusView.setText(getString(R.string.main_activity_text_9));
                EO010OTAUpgradeActivity.this.progressBar.setVisibility(View.VISIBLE);
                EO010OTAUpgradeActivity.this.noticeLayout.setVisibility(View.GONE);
                EO010OTAUpgradeActivity.this.resetProgressViews();
                // Starts the upload after the views are switched to the progress layout; OTA mode
                // is entered right after.
                EO010OTAUpgradeActivity.this.beginUpload();
                OmthingApplication.getInstance().setOtaMode(true);
                EO010OTAUpgradeActivity.this.noticeText.setText(getString(R.string.main_activity_ota_notice));
                return;
            }
        } else {
            // The return button closes the screen unless an upgrade is in progress.
            if (EO010OTAUpgradeActivity.this.uiState != 1) {
                finish();
                return;
            }
            showMessage(getString(R.string.main_activity_text_9));
        }
    }

    @Override
    public final void onConnectionChanged(boolean connected, BluetoothDevice device) {
        // Only the first connection after the verify command counts. If the device already
        // reported success, completion is shown at once rather than after the 20 s fallback.
        if (connected && EO010OTAUpgradeActivity.this.reconnectPending) {
            EO010OTAUpgradeActivity.this.reconnectPending = false;
            if (EO010OTAUpgradeActivity.this.waitingReconnect) {
                EO010OTAUpgradeActivity.this.sendEmptyMessage(2940);
            }
            OmthingApplication.getInstance().setOtaMode(false);
        }
    }

    /**
     * Handler-thread message table: 394 navigation, 568 progress, 569 watchdog, 2934 to 2937
     * protocol steps, 2938 received packets, 2939 disconnect, 2940 completion.
     */
    @Override
    public final void dispatchMessage(Message message) {
        int what = message.what;
        if (what == 394) {
            if ("".equals(message.obj)) {
                EO010OTAUpgradeActivity.this.startActivity(new Intent(EO010OTAUpgradeActivity.this, BtStateActivity.class));
                EO010OTAUpgradeActivity.this.finish();
                return;
            }
            EO010OTAUpgradeActivity.this.startActivity(new Intent(EO010OTAUpgradeActivity.this, MainActvitiy.class));
            EO010OTAUpgradeActivity.this.finish();
        } else if (what == 568) {
            int intValue = (Integer) message.obj;
            // Each new percentage cancels the pending watchdog and arms a fresh 20 s one, except
            // at 100. Going from 42 to 43 rearms it; repeated 43s do not, so 20 s without any
            // change fires 569.
            if (intValue != this.lastProgress) {
                this.lastProgress = intValue;
                removeMessages(569);
                if (intValue != 100) {
                    sendEmptyMessageDelayed(569, 20000);
                }
            }
            this.percentText.setText(String.valueOf(intValue));
        } else if (what == 569) {
            // Watchdog expiry closes the channel before showing the error.
            if (EO010OTAUpgradeActivity.this.btConnection != null) {
                EO010OTAUpgradeActivity.this.btConnection.getChannel().close();
            }
            EO010OTAUpgradeActivity.this.showErrorDialog();
        } else if (what == 2934) {
            EO010OTAUpgradeActivity.this.dispatchStep(3);
        } else if (what == 2935) {
            EO010OTAUpgradeActivity.this.dispatchStep(5);
        } else if (what == 2936) {
            EO010OTAUpgradeActivity.this.dispatchStep(10);
        } else if (what == 2937) {
            EO010OTAUpgradeActivity.this.dispatchStep(7);
        } else if (what == 2938) {
            byte seqExpected;

            byte[] packet = (byte[]) message.obj;

            if (packet[0] == 2) {
                byte[] arrayBuffer = new byte[2];
                System.arraycopy(packet, 8, arrayBuffer, 0, arrayBuffer.length);
                seqExpected = EO010OTAUpgradeActivity.this.btConnection.getChannel().sequence;

                // A valid reply echoes the sequence of the packet it answers, which sendPacket has
                // already advanced past. A status byte of 1 or 2 restarts from the header.
                if (packet[0] == 2 && packet[1] == (byte) (seqExpected - 1) && packet[2] == 7 && packet[3] == 0) {
                    if (packet[10] == 1) {
                        EO010OTAUpgradeActivity.this.sendEmptyMessage(2934);
                    } else if (packet[10] == 2) {
                        EO010OTAUpgradeActivity.this.sendEmptyMessage(2934);
                    }
                }
            } else if (packet[0] == 4) {
                StringBuilder sb = new StringBuilder(15);
                for (byte b = 0; b < 15; b++) {
                    sb.append(String.format("%02X", packet[b]));
                }
                // Type-4 reply to the header: the sequence must match the header's and the payload
                // length must be 15, making a 19-byte packet.
                seqExpected = EO010OTAUpgradeActivity.this.btConnection.getChannel().sequence;

                if (packet[0] == 4 && packet[1] == (byte) (seqExpected - 1) && packet[2] == 15 && packet[3] == 0) {
                    if (EO010OTAUpgradeActivity.this.pendingRequest != null) {
                        EO010OTAUpgradeActivity.this.pendingRequest = null;
                    }
                    // Values are little-endian: offset in bytes 5 to 8, remaining size in 9 to 12,
                    // then blockSize, pollInterval and windowSize as 2-byte fields. A status byte
                    // of 1 or a mismatched header instead falls through and leaves running false.
                    if (packet[4] != 1) {
                        EO010OTAUpgradeActivity.this.bytesSent = ByteUtil.combineFourBytes(packet[8], packet[7], packet[6], packet[5]);
                        EO010OTAUpgradeActivity.this.totalSize = ByteUtil.combineFourBytes(packet[12], packet[11], packet[10], packet[9]);
                        EO010OTAUpgradeActivity.this.blockSize = ByteUtil.combineShort(packet[14], packet[13]);
                        EO010OTAUpgradeActivity.this.pollInterval = ByteUtil.combineShort(packet[16], packet[15]);
                        EO010OTAUpgradeActivity.this.windowSize = ByteUtil.combineShort(packet[18], packet[17]);
                        EO010OTAUpgradeActivity.this.startOffset = EO010OTAUpgradeActivity.this.bytesSent;
                        EO010OTAUpgradeActivity.this.smoothedOffset = EO010OTAUpgradeActivity.this.bytesSent;
                        // Turns the remaining size into an absolute end offset so it can be
                        // compared with bytesSent.
                        EO010OTAUpgradeActivity.this.totalSize += EO010OTAUpgradeActivity.this.bytesSent;
                        EO010OTAUpgradeActivity.this.sendEmptyMessage(2935);
                        return;
                    }
                }
                EO010OTAUpgradeActivity.this.running = false;
            } else if (packet[0] == 6) {
                // Type-6 offset correction with a 4-byte payload holding the offset low byte
                // first.
                if (packet[0] == 6 && packet[2] == 4 && packet[3] == 0) {
                    byte packetSeq = packet[1];
                    long offset = ByteUtil.combineFourBytes(packet[7], packet[6], packet[5], packet[4]);

                    // A repeat of the last accepted sequence or offset is not applied. It sets
                    // timeoutFlag for 7 s so that data keeps flowing even if a status packet is
                    // pending.
                    if (packetSeq == EO010OTAUpgradeActivity.this.lastPacketSeq || offset == EO010OTAUpgradeActivity.this.lastOffset) {
                        EO010OTAUpgradeActivity.this.timeoutFlag = true;
                        EO010OTAUpgradeActivity.this.handler.removeCallbacks(EO010OTAUpgradeActivity.this.clearRetryFlag);
                        EO010OTAUpgradeActivity.this.handler.postDelayed(EO010OTAUpgradeActivity.this.clearRetryFlag, 7000);
                    } else {
                        // Adopts the device's sequence and offset under stateLock and marks the
                        // offset as overridden, so the chunk send in flight does not advance it.
                        EO010OTAUpgradeActivity.this.stateLock.lock();
                        EO010OTAUpgradeActivity.this.offsetOverridden = true;
                        EO010OTAUpgradeActivity.this.btConnection.getChannel().sequence = packet[1];
                        EO010OTAUpgradeActivity.this.bytesSent = ByteUtil.combineFourBytes(packet[7], packet[6], packet[5], packet[4]);

                        EO010OTAUpgradeActivity.this.lastPacketSeq = EO010OTAUpgradeActivity.this.btConnection.getChannel().sequence;
                        EO010OTAUpgradeActivity.this.lastOffset = EO010OTAUpgradeActivity.this.bytesSent;
                        EO010OTAUpgradeActivity.this.stateLock.unlock();
                        EO010OTAUpgradeActivity.this.timeoutFlag = false;
                    }
                }
            } else if (packet[0] == 8) {
                // End result: forcing the smoothed offset to the end lets the progress thread stop
                // the timer. A mismatched header or a status byte of 1 is treated as failure, any
                // other status as success awaiting reconnect, and the verify command is sent in
                // every case.
                EO010OTAUpgradeActivity.this.offsetLock.lock();
                EO010OTAUpgradeActivity.this.smoothedOffset = EO010OTAUpgradeActivity.this.totalSize;
                EO010OTAUpgradeActivity.this.offsetLock.unlock();
                byte currentSeq = EO010OTAUpgradeActivity.this.btConnection.getChannel().sequence;

                if (packet[0] != 8 || packet[1] != (byte) (currentSeq - 1) || packet[2] != 1 || packet[3] != 0) {
                    EO010OTAUpgradeActivity.this.onTransferResult(3);
                    EO010OTAUpgradeActivity.this.dispatchStep(11);
                } else {
                    EO010OTAUpgradeActivity.this.running = false;
                    if (packet[4] == 1) {
                        EO010OTAUpgradeActivity.this.onTransferResult(3);
                    } else {
                        EO010OTAUpgradeActivity.this.onTransferResult(2);
                    }
                    EO010OTAUpgradeActivity.this.dispatchStep(11);
                }
            } else if (packet[0] == 9) {
                // Type 9 replaces blockSize, pollInterval and windowSize, and takes the session id
                // from byte 1. It then holds data sends until the status packet has gone out.
                if (packet[0] == 9 && packet[2] == 2 && packet[3] == 0) {
                    EO010OTAUpgradeActivity.this.blockSize = ByteUtil.combineShort(packet[5], packet[4]);
                    EO010OTAUpgradeActivity.this.pollInterval = ByteUtil.combineShort(packet[7], packet[6]);
                    EO010OTAUpgradeActivity.this.windowSize = ByteUtil.combineShort(packet[9], packet[8]);
                    EO010OTAUpgradeActivity.this.sessionId = packet[1];
                    EO010OTAUpgradeActivity.this.sendStatusPending = true;
                    EO010OTAUpgradeActivity.this.sendEmptyMessage(2936);
                }
            }
        } else if (what == 2939) {
            // A disconnect is an error unless success was already reported and a reconnect is
            // expected.
            if (!EO010OTAUpgradeActivity.this.waitingReconnect) {
                EO010OTAUpgradeActivity.this.onTransferResult(4);
            }
        } else if (what == 2940) {
            // Completion: cancels the watchdog and timers and shows the finished text.
            EO010OTAUpgradeActivity.this.uiState = 2;
            EO010OTAUpgradeActivity.this.removeMessages(569);
            EO010OTAUpgradeActivity.this.stopTimers();
            EO010OTAUpgradeActivity.this.statusView.setVisibility(View.VISIBLE);
            EO010OTAUpgradeActivity.this.statusView.setText(getString(R.string.main_activity_text_10));
        }
    }
}
