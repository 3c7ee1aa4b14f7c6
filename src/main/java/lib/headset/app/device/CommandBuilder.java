/*
 * Returns zero-filled frames with the fixed header; build leaves the payload zero, and
 * buildWithData copies it in.
 */
package lib.headset.app.device;

/**
 * Builds command frames: 0xFE 0xEF, command, type, 0, payload length, 0, 0, 0, then the payload.
 */
public class CommandBuilder {

    public static byte[] build(int command, byte type, int length) {
        byte[] frame = new byte[9 + length];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) 0xEF;
        frame[2] = (byte) command;
        frame[3] = type;
        // Only the low 8 bits are stored, so the payload length must stay within 0-255 for this
        // byte to match.
        frame[5] = (byte) length;
        return frame;
    }

    public static byte[] buildWithData(int command, byte[] data, int length) {
        byte[] frame = build(command, (byte) 2, length);
        // data must hold at least length bytes; for example, 10 bytes with command 84 give a
        // 19-byte frame of type 2.
        System.arraycopy(data, 0, frame, 9, length);
        return frame;
    }
}
