package com.priderio.omthing.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.priderio.omthing.OmthingApplication;
import com.priderio.omthing.R;
import com.priderio.omthing.activity.BtStateActivity;
import com.priderio.omthing.activity.MainActvitiy;
import com.priderio.omthing.bt.BluetoothManager;
import com.priderio.omthing.bt.PacketChecker;
import com.priderio.omthing.bt.protocol.BtCommand;
import com.priderio.omthing.bt.protocol.BtSession;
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
    private boolean offsetOverridden = false;
    private byte lastPacketSeq;
    private long lastOffset;
    private boolean finishRequested = false;
    private long totalSize = 0L;

    private Thread progressThread;
    private int elapsedMillis;
    private byte[] pendingChunk;
    private long windowSize;
    private BtCommand pendingRequest;
    private boolean sendStatusPending = false;
    private boolean timeoutFlag = false;

    private Thread statusThread;
    private volatile long bytesSent = 0L;
    private volatile boolean running;
    private long startOffset = 0L;
    private long blockSize = 0L;
    private long pollInterval = 0L;
    private byte sessionId = 0;
    private long smoothedOffset;
    private byte[] firmwareData = new byte[2162688];

    private final Lock stateLock = new ReentrantLock();
    private final Lock offsetLock = new ReentrantLock();
    private Timer progressTimer = null;
    private TimerTask progressTask = null;

    private int retryCount = 0;
    private boolean waitingReconnect = false;

    private File firmwareFile = null;

    private int lastProgress = -1;

    private int uiState = 0;
    private boolean reconnectPending = false;

    final class ProgressTask extends TimerTask {
        private ProgressTask() {
        }

        @Override
        public final void run() {
            EO010OTAUpgradeActivity.this.elapsedMillis += 500;
        }
    }

    private boolean sendPacket(byte[] bArr) {
        if (!EO010OTAUpgradeActivity.this.sendStatusPending || EO010OTAUpgradeActivity.this.timeoutFlag || bArr[0] == 10) {
            if (EO010OTAUpgradeActivity.this.btConnection != null) {
                EO010OTAUpgradeActivity.this.btConnection.getChannel();
                if (PacketChecker.verify(bArr)) {
                    EO010OTAUpgradeActivity.this.stateLock.lock();
                    byte byte0 = bArr[0];
                    if (byte0 != (byte) 10) {

                        EO010OTAUpgradeActivity.this.btConnection.getChannel();
                        byte0 = (byte) (BtSession.getInstance().sequence + 1);

                        EO010OTAUpgradeActivity.this.btConnection.getChannel();
                        BtSession.getInstance().sequence = byte0;
                    }
                    EO010OTAUpgradeActivity.this.stateLock.unlock();
                    return true;
                }
            } else if (EO010OTAUpgradeActivity.this.finishRequested) {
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

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            while (EO010OTAUpgradeActivity.this.running) {
                int i = EO010OTAUpgradeActivity.this.elapsedMillis / 1000;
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
                if (i > 0) {
                    if (EO010OTAUpgradeActivity.this.bytesSent - EO010OTAUpgradeActivity.this.startOffset > 0) {
                        EO010OTAUpgradeActivity.this.handler.obtainMessage(568, Integer.valueOf((int) ((EO010OTAUpgradeActivity.this.bytesSent * 100) / EO010OTAUpgradeActivity.this.totalSize))).sendToTarget();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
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
    private Runnable clearRetryFlag = new Runnable() {
        @Override
        public void run() {
            timeoutFlag = false;
        }
    };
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

    private void sendNextChunk() {
        if (running) {
            if (sendStatusPending) {
                if (sendPacket(new byte[]{10, sessionId, ByteUtil.lowByte(7L), ByteUtil.highByte(7L), 0, ByteUtil.lowByte(blockSize), ByteUtil.highByte(blockSize), ByteUtil.lowByte(pollInterval), ByteUtil.highByte(pollInterval), ByteUtil.lowByte(windowSize), ByteUtil.highByte(windowSize)})) {
                    sendStatusPending = false;
                    return;
                }
            } else {
                long offset = bytesSent;
                long total = totalSize;
                if (offset < total) {
                    int i = (int) blockSize + 8;
                    // payload length counts the 4 offset bytes plus the data
                    long payloadLength = 4L + blockSize;
                    finishRequested = false;
                    if (total - offset < blockSize) {
                        i = (int) (total - offset) + 8;
                        payloadLength = (int) (total - offset) + 4;
                    }

                    int i2 = i - 8;
                    if (offset < 0 || i2 < 0 || offset + i2 > firmwareData.length) {
                        return;
                    }
                    pendingChunk = new byte[i];
                    System.arraycopy(firmwareData, (int) offset, pendingChunk, 8, i2);
                    pendingChunk[0] = 5;
                    btConnection.getChannel();
                    pendingChunk[1] = BtSession.getInstance().sequence;
                    pendingChunk[2] = ByteUtil.lowByte(payloadLength);
                    pendingChunk[3] = ByteUtil.highByte(payloadLength);
                    pendingChunk[4] = ByteUtil.byte0(bytesSent);
                    pendingChunk[5] = ByteUtil.byte1(bytesSent);
                    pendingChunk[6] = ByteUtil.byte2(bytesSent);
                    pendingChunk[7] = ByteUtil.byte3(bytesSent);
                    if (sendPacket(pendingChunk)) {
                        stateLock.lock();
                        if (offsetOverridden) {
                            offsetOverridden = false;
                        } else {
                            bytesSent += (long) i2;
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

    private void onTransferResult(int errorCode) {
        running = false;
        switch (errorCode) {
            case 2:
                waitingReconnect = true;
                removeMessages(569);
                sendEmptyMessageDelayed(569 + 2371, 20000L);
                break;
            case 3:
                showErrorDialog();
                return;
            case 4:
                showErrorDialog();
                return;
        }
        return;
    }

    private void dispatchStep(int i) {
        switch (i) {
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

    private void showErrorDialog() {
        uiState = -1;
        removeMessages(569);
        stopTimers();
        if (!errorDialog.isShowing()) {
            errorDialog.setMessage(getString(R.string.main_activity_text_23));
            errorDialog.show();
        }
    }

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
                    stringBuilder.append(String.format("%02X", new Object[]{EO010OTAUpgradeActivity.this.firmwareData[b]}));
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    private void beginUpload() {
        sendEmptyMessageDelayed(569, 20000);
        if (loadFirmwareFile()) {
            if (btConnection != null) {
                btConnection.getChannel();
                byte byte0 = (byte) (BtSession.getInstance().sequence + 1);
                btConnection.getChannel();
                BtSession.getInstance().sequence = byte0;
            }
            sendFirmwareHeader();
        }
    }

    private void sendStartCommand() {
        running = true;
        if (btConnection != null) {
            btConnection.getChannel();
            sendPacket(new byte[]{1, BtSession.getInstance().sequence, 0, 0});
        }
    }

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

    private void sendFirmwareHeader() {
        byte[] ctrlData = new byte[36];
        byte[] headerInfo = new byte[32];
        try {
            InputStream inputStream = new FileInputStream(firmwareFile);
            if (inputStream.available() <= 32) {
                inputStream.close();
                return;
            }
            inputStream.read(headerInfo, 0, 32);
            inputStream.close();
        } catch (IOException e) {
            Log.e(EO010OTAUpgradeActivity.logTag, e.toString());
            return;
        }
        System.arraycopy(headerInfo, 0, ctrlData, 4, headerInfo.length);
        ctrlData[0] = 3;
        btConnection.getChannel();
        ctrlData[1] = BtSession.getInstance().sequence;
        ctrlData[2] = 32;
        ctrlData[3] = 0;
        sendPacket(ctrlData);
    }

    private void sendEndCommand() {
        btConnection.getChannel();
        sendPacket(new byte[]{7, BtSession.getInstance().sequence, 0, 0});
    }

    private void queryTransferStatus() {
        if (!statusThread.isAlive()) {
            if (sendPacket(new byte[]{10, sessionId, 0, 0})) {
                sendStatusPending = false;
            } else {
                sendEmptyMessage(569 + 2367);
            }
        }
    }

    private void sendVerifyCommand() {
        btConnection.getChannel();
        if (sendPacket(new byte[]{11, BtSession.getInstance().sequence, 1, 0, 0})) {
            reconnectPending = true;
        }
    }

    @Override
    public final void resetState() {
        super.resetState();
    }

    @Override
    public final void onStatusChanged(int status) {
        if (status == 2) {
            return;
        }
        if (status != 0) {
            return;
        }
        sendEmptyMessage(569 + 2370);
    }

    @Override
    public final void onPacketReceived(int i, byte[] bArr) {
        super.onPacketReceived(i, bArr);
        this.handler.obtainMessage(569 + 2369, bArr).sendToTarget();
    }

    @Override
    protected final void onFatalError(String str) {
        super.onFatalError(str);
        Message message = new Message();
        message.obj = str;
        message.what = 394;
        sendMessage(message);
    }

    @Override
    public final void refreshDeviceImage() {
        super.refreshDeviceImage();
        BluetoothManager.getInstance().refresh();
        int k = AppConfig.getDeviceImageResId();
        if (k >= 0) {
            this.deviceImage.setImageDrawable(getDrawable(k));
        } else {
            this.deviceImage.setImageDrawable(getDrawable(R.drawable.eo010_white));
        }
    }

    @Override
    public void onBackPressed() {
        if (!this.running) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initViews();
        getWindow().addFlags(128);
        this.lastProgress = -1;

        this.firmwareFile = new File(AppConfig.resolvePath(AppConfig.DEFAULT_OTA_FIRMWARE_FILE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OmthingApplication.getInstance().setOtaInProgress(false);
        this.lastProgress = -1;
        removeMessages(569);
        this.retryCount = 0;
        this.running = false;
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
        }
        Thread thread = this.progressThread;
        if (thread != null) {
            thread.interrupt();
        }
        Thread thread2 = this.statusThread;
        if (thread2 != null) {
            thread2.interrupt();
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        if (i == 4 && keyEvent.getRepeatCount() == 0) {
            if (this.uiState == 1) {
                showMessage(getString(R.string.main_activity_text_9));
                return true;
            }
            finish();
            return super.onKeyDown(i, keyEvent);
        }
        return super.onKeyDown(i, keyEvent);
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
            int i = R.id.main_activity_update_start;
            if (viewId == i) {
                if (btConnection != null && btConnection.getDeviceInfo().batteryLevel < 50) {
                    showWarning(getString(R.string.ota_battery_low));
                    return;
                }
                EO010OTAUpgradeActivity.this.retryCount = 0;
                EO010OTAUpgradeActivity.this.uiState = 1;
                EO010OTAUpgradeActivity.this.startButton.setVisibility(8);
                EO010OTAUpgradeActivity.this.statusView.setVisibility(0);
                EO010OTAUpgradeActivity.this.statusView.setText(getString(R.string.main_activity_text_9));
                EO010OTAUpgradeActivity.this.progressBar.setVisibility(0);
                EO010OTAUpgradeActivity.this.noticeLayout.setVisibility(8);
                EO010OTAUpgradeActivity.this.resetProgressViews();
                EO010OTAUpgradeActivity.this.beginUpload();
                OmthingApplication.getInstance().setOtaInProgress(true);
                EO010OTAUpgradeActivity.this.noticeText.setText(getString(R.string.main_activity_ota_notice));
                return;
            }
        } else {
            if (EO010OTAUpgradeActivity.this.uiState != 1) {
                finish();
                return;
            }
            showMessage(getString(R.string.main_activity_text_9));
        }
    }

    @Override
    public final void onConnectionChanged(boolean z, BluetoothDevice bluetoothDevice) {
        if (z && EO010OTAUpgradeActivity.this.reconnectPending) {
            EO010OTAUpgradeActivity.this.reconnectPending = false;
            if (EO010OTAUpgradeActivity.this.waitingReconnect) {
                EO010OTAUpgradeActivity.this.sendEmptyMessage(569 + 2371);
            }
            OmthingApplication.getInstance().setOtaInProgress(false);
        }
    }

    @Override
    public final void dispatchMessage(Message message) {
        int i = message.what;
        if (i == 394) {
            if ("".equals((String) message.obj)) {
                EO010OTAUpgradeActivity.this.startActivity(new Intent(EO010OTAUpgradeActivity.this, BtStateActivity.class));
                EO010OTAUpgradeActivity.this.finish();
                return;
            }
            EO010OTAUpgradeActivity.this.startActivity(new Intent(EO010OTAUpgradeActivity.this, MainActvitiy.class));
            EO010OTAUpgradeActivity.this.finish();
        } else if (i == 568) {
            int intValue = ((Integer) message.obj).intValue();
            if (intValue != this.lastProgress) {
                this.lastProgress = intValue;
                removeMessages(569);
                if (intValue != 100) {
                    sendEmptyMessageDelayed(569, 20000);
                }
            }
            this.percentText.setText(String.valueOf(intValue));
        } else if (i == 569) {
            if (EO010OTAUpgradeActivity.this.btConnection != null) {
                EO010OTAUpgradeActivity.this.btConnection.getChannel().close();
            }
            EO010OTAUpgradeActivity.this.showErrorDialog();
        } else if (i == 2934) {
            EO010OTAUpgradeActivity.this.dispatchStep(3);
        } else if (i == 2935) {
            EO010OTAUpgradeActivity.this.dispatchStep(5);
        } else if (i == 2936) {
            EO010OTAUpgradeActivity.this.dispatchStep(10);
        } else if (i == 2937) {
            EO010OTAUpgradeActivity.this.dispatchStep(7);
        } else if (i == 2938) {
            byte seqExpected;

            byte[] bArr = (byte[]) message.obj;

            if (bArr[0] == 2) {
                byte[] arrayBuffer = new byte[2];
                System.arraycopy(bArr, 8, arrayBuffer, 0, arrayBuffer.length);
                EO010OTAUpgradeActivity.this.btConnection.getChannel();
                seqExpected = BtSession.getInstance().sequence;

                if (bArr[0] == 2 && bArr[1] == (byte) (seqExpected - 1) && bArr[2] == 7 && bArr[3] == 0) {
                    if (bArr[10] == 1) {
                        EO010OTAUpgradeActivity.this.sendEmptyMessage(2934);
                    } else if (bArr[10] == 2) {
                        EO010OTAUpgradeActivity.this.sendEmptyMessage(2934);
                    }
                }
            } else if (bArr[0] == 4) {
                StringBuilder sb = new StringBuilder(15);
                for (byte b = 0; ((int) b) < 15; b = (byte) (b + 1)) {
                    sb.append(String.format("%02X", new Object[]{Byte.valueOf(bArr[b])}));
                }
                EO010OTAUpgradeActivity.this.btConnection.getChannel();
                seqExpected = BtSession.getInstance().sequence;

                if (bArr[0] == 4 && bArr[1] == (byte) (seqExpected - 1) && bArr[2] == 15 && bArr[3] == 0) {
                    if (EO010OTAUpgradeActivity.this.pendingRequest != null) {
                        EO010OTAUpgradeActivity.this.pendingRequest = null;
                    }
                    if (bArr[4] != 1) {
                        EO010OTAUpgradeActivity.this.bytesSent = ByteUtil.combineFourBytes(bArr[8], bArr[7], bArr[6], bArr[5]);
                        EO010OTAUpgradeActivity.this.totalSize = ByteUtil.combineFourBytes(bArr[12], bArr[11], bArr[10], bArr[9]);
                        EO010OTAUpgradeActivity.this.blockSize = ByteUtil.combineShort(bArr[14], bArr[13]);
                        EO010OTAUpgradeActivity.this.pollInterval = ByteUtil.combineShort(bArr[16], bArr[15]);
                        EO010OTAUpgradeActivity.this.windowSize = ByteUtil.combineShort(bArr[18], bArr[17]);
                        EO010OTAUpgradeActivity.this.startOffset = EO010OTAUpgradeActivity.this.bytesSent;
                        EO010OTAUpgradeActivity.this.smoothedOffset = EO010OTAUpgradeActivity.this.bytesSent;
                        EO010OTAUpgradeActivity.this.totalSize += EO010OTAUpgradeActivity.this.bytesSent;
                        EO010OTAUpgradeActivity.this.sendEmptyMessage(2935);
                        return;
                    }
                }
                EO010OTAUpgradeActivity.this.running = false;
            } else if (bArr[0] == 6) {
                if (bArr[0] == 6 && bArr[2] == 4 && bArr[3] == 0) {
                    byte packetSeq = bArr[1];
                    long long0 = ByteUtil.combineFourBytes(bArr[7], bArr[6], bArr[5], bArr[4]);

                    if (packetSeq == EO010OTAUpgradeActivity.this.lastPacketSeq || long0 == EO010OTAUpgradeActivity.this.lastOffset) {
                        EO010OTAUpgradeActivity.this.timeoutFlag = true;
                        EO010OTAUpgradeActivity.this.handler.removeCallbacks(EO010OTAUpgradeActivity.this.clearRetryFlag);
                        EO010OTAUpgradeActivity.this.handler.postDelayed(EO010OTAUpgradeActivity.this.clearRetryFlag, 7000);
                    } else {
                        EO010OTAUpgradeActivity.this.stateLock.lock();
                        EO010OTAUpgradeActivity.this.offsetOverridden = true;
                        EO010OTAUpgradeActivity.this.btConnection.getChannel();
                        byte byte02 = bArr[1];
                        BtSession.getInstance().sequence = byte02;
                        EO010OTAUpgradeActivity.this.bytesSent = ByteUtil.combineFourBytes(bArr[7], bArr[6], bArr[5], bArr[4]);

                        EO010OTAUpgradeActivity.this.btConnection.getChannel();
                        EO010OTAUpgradeActivity.this.lastPacketSeq = BtSession.getInstance().sequence;
                        EO010OTAUpgradeActivity.this.lastOffset = EO010OTAUpgradeActivity.this.bytesSent;
                        EO010OTAUpgradeActivity.this.stateLock.unlock();
                        EO010OTAUpgradeActivity.this.timeoutFlag = false;
                    }
                }
            } else if (bArr[0] == 8) {
                EO010OTAUpgradeActivity.this.offsetLock.lock();
                EO010OTAUpgradeActivity.this.smoothedOffset = EO010OTAUpgradeActivity.this.totalSize;
                EO010OTAUpgradeActivity.this.offsetLock.unlock();
                EO010OTAUpgradeActivity.this.btConnection.getChannel();
                byte currentSeq = BtSession.getInstance().sequence;

                if (bArr[0] != 8 || bArr[1] != (byte) (currentSeq - 1) || bArr[2] != 1 || bArr[3] != 0) {
                    EO010OTAUpgradeActivity.this.onTransferResult(3);
                    EO010OTAUpgradeActivity.this.dispatchStep(11);
                } else {
                    EO010OTAUpgradeActivity.this.running = false;
                    if (bArr[4] == 1) {
                        EO010OTAUpgradeActivity.this.onTransferResult(3);
                    } else {
                        EO010OTAUpgradeActivity.this.onTransferResult(2);
                    }
                    EO010OTAUpgradeActivity.this.dispatchStep(11);
                }
            } else if (bArr[0] == 9) {
                if (bArr[0] == 9 && bArr[2] == 2 && bArr[3] == 0) {
                    EO010OTAUpgradeActivity.this.blockSize = ByteUtil.combineShort(bArr[5], bArr[4]);
                    EO010OTAUpgradeActivity.this.pollInterval = ByteUtil.combineShort(bArr[7], bArr[6]);
                    EO010OTAUpgradeActivity.this.windowSize = ByteUtil.combineShort(bArr[9], bArr[8]);
                    EO010OTAUpgradeActivity.this.sessionId = bArr[1];
                    EO010OTAUpgradeActivity.this.sendStatusPending = true;
                    EO010OTAUpgradeActivity.this.sendEmptyMessage(569 + 2367);
                }
            }
        } else if (i == 2939) {
            if (!EO010OTAUpgradeActivity.this.waitingReconnect) {
                EO010OTAUpgradeActivity.this.onTransferResult(4);
            }
        } else if (i == 2940) {
            EO010OTAUpgradeActivity.this.uiState = 2;
            EO010OTAUpgradeActivity.this.removeMessages(569);
            EO010OTAUpgradeActivity.this.stopTimers();
            EO010OTAUpgradeActivity.this.statusView.setVisibility(0);
            EO010OTAUpgradeActivity.this.statusView.setText(getString(R.string.main_activity_text_10));
        }
    }
}
