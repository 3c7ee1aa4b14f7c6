/*
 * Callback contract that hands a received raw byte frame to its implementer.
 */
package com.priderio.omthing.bt.eo5.cmd;

public interface EO005DataRead {
    void onEO005DataRead(byte[] data);
}
