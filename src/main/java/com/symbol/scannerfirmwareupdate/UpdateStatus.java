/*
 * Event type codes from FirmwareUpdater; SFUService treats IN_PROGRESS, FINISHED and FAILED
 * specially.
 */
package com.symbol.scannerfirmwareupdate;

public class UpdateStatus
{
    public static final int CHECK_FIRMWARE = 0x1;
    public static final int START_UPDATE = 0x2;
    public static final int UPDATE_IN_PROGRESS = 0x3;
    public static final int WAIT_FOR_REBOOT = 0x4;
    public static final int UPDATE_FINISHED = 0x5;
    public static final int UPDATE_FAILED = 0x6;
}
