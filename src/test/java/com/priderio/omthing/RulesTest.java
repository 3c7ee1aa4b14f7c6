/*
 * Plain JUnit checks of two pure rules. An Equalizer must survive toJson and then fromJson with
 * its type, name and band values intact, while null or cut-off JSON must give null. ByteUtil must
 * combine bytes as unsigned values, high byte first.
 */
package com.priderio.omthing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priderio.omthing.util.ByteUtil;

import lib.headset.app.equalizer.Equalizer;

import org.junit.Test;

public class RulesTest {

    @Test
    public void equalizerJsonRoundTripsAndRejectsUnreadableText() {
        Equalizer equalizer = new Equalizer();
        equalizer.type = -2;
        equalizer.name = "Custom2";
        equalizer.setValues(Equalizer.JAZZ);
        Equalizer read = Equalizer.fromJson(equalizer.toJson());
        assertEquals(-2, read.type);
        assertEquals("Custom2", read.name);
        assertArrayEquals(Equalizer.JAZZ, read.eqValue);
        assertNull(Equalizer.fromJson(null));
        // JSON cut off before its closing brace must give null instead of a half-filled object.
        assertNull(Equalizer.fromJson("{\"type\":1"));
    }

    @Test
    public void eo010BytesCombineUnsigned() {
        // Four 0xFF bytes must give 4294967295 as a long, not -1, so each byte is taken as 255.
        assertEquals(0xFFFFFFFFL, ByteUtil.combineFourBytes((byte) -1, (byte) -1, (byte) -1, (byte) -1));
        // 0x80 then 1 gives 0x8001, which shows that the first byte is the high one and that it
        // does not sign-extend.
        assertEquals(0x8001, ByteUtil.combineShort((byte) 0x80, (byte) 1));
    }
}
