/*
 * Integer error codes, all negative from -1 to -13, that FirmwareUpdater returns from
 * startFirmwareUpdate and sends as event data to its StatusCallback; translateError maps the
 * scanner library's codes onto them.
 */
package com.symbol.scannerfirmwareupdate;

public class Error {
	
	public static final int UNKNOWN = -1;
	public static final int SCANNER_NOT_CONNECTED = -2;
	public static final int BAD_CRC = -3;
	public static final int UPDATE_TERMINATED = -4;
	public static final int UPDATE_FAILED = -5;
	public static final int INVALID_FILENAME = -6;
	public static final int OPENING_FILE = -7;
	public static final int READING_FILE = -8;
	public static final int UPDATE_ALREADY_STARTED = -9;
	public static final int FILE_TOO_LARGE = -10;
	public static final int INVALID_RECORD = -11;
	public static final int COMMUNICATION_FAILURE = -12;
	public static final int SCANNER_ERROR = -13;	
}
