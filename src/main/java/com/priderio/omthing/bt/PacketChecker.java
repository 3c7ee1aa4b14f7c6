/*
 * Compares a packet's length field with its real size and, only when they agree, writes it through
 * the shared BtSession, returning the result of that write.
 */
package com.priderio.omthing.bt;

import com.priderio.omthing.bt.protocol.BtSession;

/**
 * Writes an EO010 packet (command, sequence, payload length low and high, payload) whose length
 * field matches its size.
 */
public class PacketChecker {

    public static boolean verify(byte[] packet) {
        if (packet == null || packet.length < 4
                || (packet[2] & 0xff) + ((packet[3] & 0xff) << 8) + 4 != packet.length) {
            return false;
        }
        return BtSession.getInstance().send(packet);
    }
}
