/*
 * Tracks one upgrade: the file bytes, how far the transfer has come, and a state number that
 * isFinished reads. Each action updates the state and then forwards to the Callback, which does
 * the actual sending and screen updates. The callback field must be set before any command is
 * sent. The byte helpers convert big-endian values.
 */
package app.omthing.core.ota;

/**
 * State of a 0xAA firmware upgrade: the file and how much of it the headset holds. Results go
 * to the callback.
 */
public class OtaUpgrader {
    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTED = 2;
    public static final int STATE_SENDING = 4;
    public static final int STATE_STOPPED = 7;

    public interface Callback {
        void sendCommand(byte[] data);

        void updateProgress(int percent);

        void onError(String text);

        void stopUpgrade();
    }

    public Callback callback;
    public int fileLength;
    public int transferredLength;
    public byte[] fileData;
    public int rawResId;
    public String filePath;
    private int state = STATE_IDLE;

    public void setState(int state) {
        this.state = state;
    }

    /**
     * True when no upgrade is under way: before one, after one (state 6) and after a stop.
     */
    public boolean isFinished() {
        // States 1, 2 and 4 count as under way; 0, 6, 7 and anything higher count as finished.
        return state == STATE_IDLE || state >= 6;
    }

    public void sendCommand(byte[] data) {
        callback.sendCommand(data);
    }

    public void updateProgress(int percent) {
        callback.updateProgress(percent);
    }

    public void onError(String text) {
        // The state changes before the callback runs, so anything the callback triggers already
        // sees isFinished as true.
        state = STATE_STOPPED;
        callback.onError(text);
    }

    public void stopUpgrade() {
        state = STATE_STOPPED;
        callback.stopUpgrade();
    }

    public void startUpgrade() {
        state = STATE_STARTED;
        sendCommand(new byte[]{-86, 64, 0, 0});
    }

    /**
     * Sends the next packet of at most size bytes from transferredLength as command 66.
     */
    public void sendNextPacket(int size) {
        // Clamps to what remains: with fileLength 1000, transferredLength 900 and size 256, length
        // is 100 and the packet is 104 bytes.
        int length = Math.min(size, fileLength - transferredLength);
        byte[] packet = new byte[4 + length];
        packet[0] = -86;
        packet[1] = 66;
        // The length goes high byte first, so 100 gives bytes 0 and 100; only lengths up to 65535
        // fit in these two bytes.
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        System.arraycopy(fileData, transferredLength, packet, 4, length);
        state = STATE_SENDING;
        sendCommand(packet);
        // Progress comes from transferredLength as it stood before this packet, which is not
        // advanced here, so 900 of 1000 reports 90. The long product keeps large files from
        // overflowing an int, and a fileLength of 0 throws ArithmeticException.
        updateProgress((int) (transferredLength * 100L / fileLength));
    }

    /**
     * The lowest n bytes of value, most significant first.
     */
    public byte[] intToBytes(int value, int n) {
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            // Only n from 1 to 4 gives meaningful bytes, because Java masks int shift distances to
            // 0-31. Example: 0x012345 with n 3 gives 0x01, 0x23, 0x45.
            bytes[i] = (byte) (value >> (8 * (n - 1 - i)));
        }
        return bytes;
    }

    public int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Masking stops sign extension, so {0x01, 0xF4} gives 500 rather than a negative
            // number; with more than four bytes only the last four remain.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public String padHex(String hex) {
        // A one-digit hex string such as "a" becomes "0a"; longer strings pass through unchanged.
        return hex.length() < 2 ? "0" + hex : hex;
    }
}
