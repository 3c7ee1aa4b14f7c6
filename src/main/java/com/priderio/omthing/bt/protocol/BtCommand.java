package com.priderio.omthing.bt.protocol;

/**
 * A request to the headset that waits for its answer.
 */
public class BtCommand {
}
