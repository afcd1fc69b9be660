/*
 * Holds the byte and short constants used to build and read serial SSI scanner messages: command
 * opcodes, parameter numbers, the values for selected parameters, event codes and beep patterns.
 * The class has no logic or state; callers compare against these fields or copy them into packets.
 */
package com.symbol.scanning.ssi;

/**
 * Every field is a compile-time constant, so Java copies its value into each class that uses it;
 * after changing a value, recompile the users too or they keep the old one.
 */
public class SSICommand {
	/* General */
	public final static byte CAP_REPLY = -44;
	/**
	 * Java bytes are signed, so opcodes of 0x80 and above are written as negatives. For example,
	 * -45 is the wire byte 0xD3 (256 − 45 = 211). Mask with 0xFF before printing it or comparing
	 * it as an int.
	 */
	public final static byte CAP_REQUEST = -45;
	public final static byte DISABLE = 0;
	public final static byte ENABLE = 1;
	public final static byte NO_BEEP = -1;

	/* Scanner Commands */
	public final static byte BEEP_CMD = -26;
	public final static byte DECODE_DATA = -13;
	public final static byte FIRMWARE_UPDATE = -18;
	public final static byte IMAGER_MODE = -9;
	public final static byte IMAGE_DATA = -79;
	public final static byte SLEEP = -21;
	public final static byte SCAN_DISABLE = -22;
	public final static byte SCAN_ENABLE = -23;
	public final static byte START_DECODE = -28;
	public final static byte STOP_DECODE = -27;
	public final static byte VIDEO_DATA = -76;
	/**
	 * WAKEUP shares the value 0 with DISABLE, DECODE_DATA_FORMAT_ROW and several other constants.
	 * The meaning of 0 depends on where it appears in a message, not on the value alone.
	 */
	public final static byte WAKEUP = 0;
	
	/* Parameter Commands */
	public final static byte PARAM_DEFAULTS = -56;
	public final static byte PARAM_PERMANENT = 8;
	public final static byte PARAM_REQUEST = -57;
	public final static byte PARAM_SEND = -58;
	
	/* Parameters */
	public final static short AZTEC_INVERSE_NEW = 589;
	/**
	 * Parameter numbers are shorts because many exceed the byte maximum of 127, such as 156 here
	 * and 855 further down.
	 */
	public final static short BAUD_RATE = 156;
	public final static short CHECK_PARITY = 151;
	public final static short DATAMATRIX_INVERSE_NEW = 588;
	public final static short DECODE_DATA_FORMAT = 238;
	public final static short ENABLE_DISABLE_LCDMODE = 716;
	public final static short ENABLE_DISABLE_ISS_EAN = 617;
	public final static short ENABLE_DISABLE_US4STATE_NEW = 592;
	public final static short ENGINE_DECODE_LED = 744;
	public final static short HOST_RTS = 154;
	public final static short HOST_SERIAL_TIMEOUT = 155;
	public final static short HS_CHARACTER_TIMEOUT = 239;
	public final static short LASER_ON_TIME = 136;
	public final static short MULTIPACKET_OPTION = 334;
	public final static short ONED_INVERSE_NEW = 586;
	public final static short PARAMETER_EVENT = 259;
	public final static short PARAMETER_SCANNING = 236;
	public final static short PARITY = 158;
	public final static short QR_INVERSE_NEW = 587;
	public final static short SOFTWARE_HANDSHAKING = 159;
	public final static short SSI_CODABAR_LOWERCASE = 855;
	public final static short TRANSMIT_NO_READ_MESSAGE = 94;

	/* AZTEC_INVERSE (589d) */
	public final static byte INVERSE_AUTODETECT = 2;
	
	/* BAUD_RATE (156d)*/
	/* Bit flags for supported baud rates */
	public final static short SUPPORT_BAUD_RATE_115200 = 1024;
	/**
	 * Each support flag is a distinct power of two, from 300 at bit 0 (value 1) to 921600 at bit
	 * 13 (value 8192), so flags combine into one mask. For example, 9600 | 115200 = 32 + 1024 =
	 * 1056, and a rate is supported when (mask & flag) != 0.
	 */
	public final static short SUPPORT_BAUD_RATE_1200 = 4;
	public final static short SUPPORT_BAUD_RATE_19200 = 64;
	public final static short SUPPORT_BAUD_RATE_230400 = 2048;
	public final static short SUPPORT_BAUD_RATE_2400 = 8;
	public final static short SUPPORT_BAUD_RATE_28800 = 128;
	public final static short SUPPORT_BAUD_RATE_300 = 1;
	public final static short SUPPORT_BAUD_RATE_38400 = 256;
	public final static short SUPPORT_BAUD_RATE_4800 = 16;
	public final static short SUPPORT_BAUD_RATE_57600 = 512;
	public final static short SUPPORT_BAUD_RATE_600 = 2;
	public final static short SUPPORT_BAUD_RATE_9600 = 32;
	public final static short SUPPORT_BAUD_RATE_460800 = 4096;
	public final static short SUPPORT_BAUD_RATE_921600 = 8192;
	
	/**
	 * These are setting codes for BAUD_RATE, not bit flags, so don't mix the two sets.
	 * BAUD_RATE_9600 is 6 while its support flag is 32.
	 */
	public final static byte BAUD_RATE_115200 = 11;
	public final static byte BAUD_RATE_1200 = 3;
	public final static byte BAUD_RATE_19200 = 7;
	public final static byte BAUD_RATE_230400 = 13;
	public final static byte BAUD_RATE_2400 = 4;
	public final static byte BAUD_RATE_28800 = 9;
	public final static byte BAUD_RATE_300 = 1;
	public final static byte BAUD_RATE_38400 = 8;
	public final static byte BAUD_RATE_4800 = 5;
	public final static byte BAUD_RATE_57600 = 10;
	public final static byte BAUD_RATE_600 = 2;
	public final static byte BAUD_RATE_9600 = 6;
	public final static byte BAUD_RATE_460800 = 14;
	public final static byte BAUD_RATE_921600 = 15;
	/**
	 * 187500 has a setting code (12) but no matching SUPPORT_BAUD_RATE flag among the constants
	 * above.
	 */
	public final static byte BAUD_RATE_187500 = 12;
	
	/* CHECK_PARITY (151d)*/
	public final static byte DO_NOT_CHECKPARITY = 0;
	
	/* DECODE_DATA_FORMAT (238d)*/
	public final static byte DECODE_DATA_FORMAT_ROW = 0;
	public final static byte DECODE_DATA_FORMAT_PACKET  = 1;
	
	/* HS_CHARACTER_TIMEOUT (239d)*/
	public final static byte HS_CHARACTER_TIMEOUT_500MS = 0x32;
	
	/* HOST_RTS (154d)*/
	public final static byte HOST_RTS_LOW = 0;
	public final static byte HOST_RTS_HIGH = 1;
	
	/* HOST_SERIAL_TIMEOUT (155d) */
	public final static byte HS_TIMEOUT_2SECONDS = 20;
	public final static byte HS_TIMEOUT_5SECONDS = 50;
	
	/* LASER_ON_TIME (136d)*/
	public final static byte MIN_LASER_ON_TIME = 5;
	/**
	 * Only the bounds of the laser-on-time range are defined here. Nothing in this class clamps or
	 * checks a value against them.
	 */
	public final static byte MAX_LASER_ON_TIME = 99;
	
	/* MULTIPACKET_OPTION (334d)*/
	public final static byte MULTIPACKET_OPTION_1 = 0;
	
	/* PARAMETER_EVENT (259d) */
	public final static byte NACK_RESEND = 1;
	public final static byte NACK_CANCEL = 10;
	
	/* PARITY (158d)*/
	public final static byte PARITY_NONE  = 4;

	/* Event Commands */
	public final static byte CMD_ACK = -48;
	public final static byte CMD_NACK = -47;
	public final static byte RSM_COMMAND = -128;
	public final static byte EVENT = -10;

	public final static byte FLUSH_QUEUE = -46;
	public static final byte SSI_SCANNER_CONNECTION_EVENT = -2;
	public static final byte SSI_SCANNER_DATA_EVENT = -1;
	public static final byte SSI_SCANNER_LOADDEFAULT = -3;
	public static final byte SSI_DECODE_EVENT = 1;

	public static final byte SSI_IMAGE_EVENT = 0x10;
	public static final byte SSI_SYSTEM_EVENT = 2;
	public static final byte SSI_BOOT_UP_EVENT = 3;
	public static final byte SSI_SYSTEM_ERROR = 5;
	public static final byte SSI_SCANNING_ERROR = 6;
	/**
	 * Hex literals up to 0x7F fit a byte without a cast, which holds for every hex value in this
	 * class.
	 */
	public static final byte SSI_PARAMETER_EVENT_NUMBER = 0xF;
	public static final byte SSI_PARAMETER_EVENT_ERROR = 7;
	public static final byte SSI_PARAMETER_EVENT_STORED = 8;
	public static final byte SSI_PARAMETER_EVENT_DEFAULT = 10;
	public static final byte SSI_MISCELLANEOUS_EVENT1 = 0x9;
	public static final byte SSI_MISCELLANEOUS_EVENT2 = 0xB;
	
	public static final byte SSI_TRIGGER_PRESS_EVENT = 0x20;
	public static final byte SSI_TRIGGER_RELEASE_EVENT = 0x21;
	public static final byte SSI_TRIGGER_PROXIMITY_EVENT = 0x22;
	
	public static final byte REQUEST_REVISION = -93;
	public static final byte REPLY_REVISION = -92;

	/**
	 * REQUEST_TIMED_OUT, NO_BEEP and SSI_SCANNER_DATA_EVENT are all -1. They cannot be case labels
	 * in the same switch, because duplicate labels do not compile.
	 */
	public static final byte REQUEST_TIMED_OUT = -1;

	/* Beep patterns */
	public static final byte ONE_SHORT_LOW = 5; 
	public static final byte TWO_SHORT_LOW = 6;
	public static final byte TWO_LONG_LOW = 16;
	public static final byte FOUR_LONG_HIGH = 13;
}
