/*
 * Defines the byte, char and short constants for building and reading RSM messages: function IDs,
 * message codes, attribute value type letters and attribute numbers. The class holds no state and
 * no methods, so callers only read its public static finals. Each attribute number in the class is
 * distinct, and each type letter is distinct. Because some numbers are 0x8000 or higher, several
 * short constants hold negative values at run time.
 */
package com.symbol.scanning.ssi;

/**
 * RSM Command Constants
 */
public class RSMCommand {  
    // Function IDs
    public static final byte RMS_GET_PACKETSIZE   = 0x20;

    // Attribute Message Codes
    public static final byte ATTRIBUTE_GETALL     = 0x01; // Get all attributes in a group.
    /**
     * These message codes run from 0x01 to 0x06 with no gaps. A code beyond this range, such as
     * 0x07, has no constant here and would need a new one.
     */
    public static final byte ATTRIBUTE_GET        = 0x02; // Request the current action value.
    public static final byte ATTRIBUTE_GET_NEXT   = 0x03; // Request the next action value
    public static final byte ATTRIBUTE_GET_OFFSET = 0x04; // Request the current action value PLUS an offset value contained in the message.
    public static final byte ATTRIBUTE_SET        = 0x05; // Set an action value to a volatile memory.
    public static final byte ATTRIBUTE_STORE      = 0x06; // Set an action value to non-volatile memory.

    // Flash Message Codes
    public static final byte FLASH_START = 0x65;
    /**
     * Every byte constant in this class is below 0x80, so each stays positive as a Java byte. A
     * byte read from a stream can therefore be compared with plain equality, without masking.
     */
    public static final byte FLASH_RECORD = 0x64;

    // Error Codes
    public static final byte MGMT_ERROR = 0x50;

    /** RSM Saved Commands */
    public static final byte PROTOCOL_ENCAPSULATION  = 0x70;

    // RSM attribute types
    public static final char RSM_TYPE_BYTE    = 'B';
    /**
     * Each attribute type is one ASCII letter, and all nine letters differ. A received type char
     * can pick exactly one case, and an unknown letter matches none of them.
     */
    public static final char RSM_TYPE_CHAR    = 'C';
    public static final char RSM_TYPE_WORD    = 'W';
    /**
     * The letters do not always follow the constant's initial: SWORD is 'I' and SDWORD is 'L'.
     * Look each one up here rather than deriving it from the name.
     */
    public static final char RSM_TYPE_SWORD   = 'I';
    public static final char RSM_TYPE_DWORD   = 'D';
    public static final char RSM_TYPE_SDWORD  = 'L'; 
    public static final char RSM_TYPE_STRING  = 'S';
    public static final char RSM_TYPE_ARRAY   = 'A'; // byte arrays
    public static final char RSM_TYPE_BIT_FLAG = 'F'; 

    // RESERVED ATTRIBUTE NUMBERS
    public static final short ATTR_MAX                = (short)0xFFFF;

    // Bluetooth
    public static final short ATTR_BT_ADDR              = 0x021D;
    /**
     * Attribute numbers are 16-bit values stored in Java shorts. Values up to 0x7FFF fit directly,
     * as this one (0x0220, 544) does.
     */
    public static final short ATTR_BATCH_MODE           = 0x0220;
    public static final short ATTR_PAIR_ON_CONTACT      = 0x0221;
    public static final short ATTR_BT_AUTHENTICATION    = 0x0225;
    public static final short ATTR_BT_ENCRYPTION        = 0x0226;
    public static final short ATTR_BT_PINCODE           = 0x0228;
    public static final short ATTR_PIN_CODE_TYPE        = 0x0260;
    public static final short ATTR_BT_FRIENDLY_NAME     = 0x025F;
    public static final short ATTR_RECONNECT_ATTEMPTS   = 0x022E;
    public static final short ATTR_BEEP_ON_RECON_ATTEMPT= 0x022F;
    /**
     * This number belongs to the run 0x1388 to 0x138D, which is split across the boot-reset,
     * paging and Bluetooth constants. A new number in that run must avoid all six.
     */
    public static final short ATTR_BT_DISCONNECT        = 0x138C;
    public static final short ATTR_BT_UNPAIR            = 0x138D;
    public static final short ATTR_BT_INQUIRY_MODE      = 0x0262;

    // MFG INFO
    public static final short ATTR_MODEL_NUMBER         = 0x0215;
    public static final short ATTR_DATE_OF_MANUFACTURE  = 0x0217;
    public static final short ATTR_DATE_OF_SERVICE      = 0x0218;

    // ASCII CHARACTERISTICS
    public static final short ATTR_EXCLUSIVE_CODE128_EN = 0x02A1;

    // STATISTICS
    public static final short ATTR_RESET_KEY_BUTTON_STATS = (short)0x9C60;
    
    /**
     * 0x9C5E is 40030, which is above Short.MAX_VALUE (32767), so the cast wraps it to 40030 -
     * 65536 = -25506. An unsigned 16-bit number held in an int will only equal this after masking
     * the constant with 0xFFFF, or after casting the int to short. Every constant written as
     * (short)0x9C.. follows the same rule, and so does ATTR_MAX, which becomes -1.
     */
    public static final short ATTR_PRESSED_SCAN_KEY       = (short)0x9C5E;
    public static final short ATTR_PRESSED_RESTORE_KEY    = (short)0x9C5F; 

    /**
     * 0x1389 (4969) already fits in a short, so this cast leaves the value unchanged and positive.
     */
    public static final short ATTR_RESET_COLD_BOOT        = (short)0x1389;
    public static final short ATTR_RESET_CLEAN_BOOT       = (short)0x138A;

    public static final short ATTR_RESET_WARM_BOOT        = (short)0x1388;
    public static final short ATTR_RESET_ALL_STATS        = (short)0x9C68;

    public static final short ATTR_HW_ID                  = (short)0x9C72;
    
    /**
     * This group uses numbers between 0x0231 and 0x023F. Declaration order is not numeric order;
     * for example, 0x023B is declared before 0x023A.
     */
    public static final short ATTR_IMG_JPEG_FILESIZEW     = 0x0231;
    public static final short ATTR_IMG_GAIN_EXP_PRIORITY  = 0x0232;
    public static final short ATTR_IMG_ENHANCEMENT        = 0x0234;

    public static final short ATTR_FIXED_EXPOSURE         = 0x0237;
    public static final short ATTR_FIXED_GAIN             = 0x0238;
    public static final short ATTR_ILLUM_BANK_CTRL        = 0x023B;
    public static final short ATTR_AE_METERING            = 0x023A;

    public static final short ATTR_SIGCAP2PASS            = 0x023F;
    /**
     * The battery numbers form a separate block from 0x7530 to 0x753A, with gaps at 0x7532 and
     * 0x7534 to 0x7538.
     */
    public static final short ATTR_BATTERY_VOLTAGE        = 0x7530;
    public static final short ATTR_BATTERY_TEMP           = 0x7531;
    public static final short ATTR_BATTERY_STATUS         = 0x7533;
    public static final short ATTR_DEVICE_CLASS           = 0x4E27;
    public static final short ATTR_FIRM_VERSION           = 0x4E24;

    public static final short ATTR_BATTERY_CAPACITY       = 0x7539;
    public static final short ATTR_BATTERY_ID             = 0x753A;
    public static final short ATTR_LEDS_ON_TEST           = (short)0x9C7A;
    public static final short ATTR_LEDS_OFF_TEST          = (short)0x9C7B;
    public static final short ATTR_FUNCTION_KEY_TEST      = (short)0x9C7C;
    public static final short ATTR_BUZZER_ON_TEST         = (short)0x9C78;
    public static final short ATTR_BUZZER_OFF_TEST        = (short)0x9C79;
    public static final short ATTR_SCANLINE_WIDTH         = 0x0192;
    public static final short ATTR_SCANKIT_VERSION        = 0x4E28;
    public static final short ATTR_HARDWARE_VERSION       = 0x4E26;
    public static final short ATTR_FIRM_VERSION_CONCAT    = 0x4E29;

    // Quickie Security Setup
    public static final short ATTR_FORCE_PAIRING_SAVE     = 0x031B;
    public static final short ATTR_GOOD_SCANS_DELAY       = 0x031A;

    // ---- Priority 3 Attributes ----
    public static final short ATTR_SUPP_USER_1            = 0x0243; // 579
    public static final short ATTR_SUPP_USER_2            = 0x0244; // 580
    public static final short ATTR_DEVICE_CLOCK           = 0x030D;
    public static final short ATTR_BLUETOOTH_ENABLE       = 0x030E;
    public static final short ATTR_BLUETOOTH_INTERFACE    = 0x030F;
    public static final short ATTR_BLUETOOTH_AUTO_RECON   = 0x0310;
    public static final short ATTR_ILLUMINATION_MODE      = 0x0311;
    public static final short ATTR_BOOT_ON_EXCEPTION      = 0x0312;
    /**
     * Together with the MEMS, logging and paging constants below, the numbers 0x0300 through
     * 0x031B are all taken except 0x030C. New attributes must pick a number outside that set.
     */
    public static final short ATTR_LOW_BATTERY_IND_EN     = 0x030B;

    public static final short ATTR_LOW_BATTERY_IND_CYCLE  = 0x0313;
    public static final short ATTR_BATTERY_MONITOR_CYCLE  = 0x0314;
    public static final short ATTR_PREFERRED_WIRELESSHOST = 0x0315;
    public static final short ATTR_PROXIMITY_PATTERN_LSB  = 0x0317;
    public static final short ATTR_PROXIMITY_PATTERN_MSB  = 0x0318;
    /**
     * 0x0316 is declared after 0x0317 and 0x0318. Code that relies on these declarations being in
     * ascending order would see them out of order.
     */
    public static final short ATTR_TRIGGER_EVENT_ENABLE   = 0x0316;
    public static final short ATTR_PROXIMITY_CONTINUOUS_EN = 0x0319;

    public static final short ATTR_DISABLE_GOOD_DECODE_LED_BEEP = 0x0199;

    /**
     * 0x9C46 sits inside the 0x9C40 to 0x9C48 block used by the Bluetooth statistics constants at
     * the end of the class. As a short it is negative, like them.
     */
    public static final short ATTR_BT_WAKEUP               = (short)0x9C46;
    public static final short ATTR_PDF_SECURITY_LEVEL = 0x0258;
    public static final short ATTR_HID_AUTO_RECON = 0x025C;
    
    // ---- Reference Board Attributes ----
    public static final short ATTR_SERIAL_NUMBER          = 0x0216;

    // MEMS Sensor Attribues
    public static final short ATTR_MEMS_ENABLE                = 0x0300;
    public static final short ATTR_PROXIMITY_ENABLE           = 0x0301;
    public static final short ATTR_PROXIMITY_DISTANCE         = 0x0302;
    public static final short ATTR_PROXIMITY_THRESHOLD        = 0x0303;
    public static final short ATTR_PROXIMITY_TIMEOUT          = 0x0304;
    public static final short ATTR_PROXIMITY_RETRY            = 0x0305;

    /**
     * 0x271C (10012) is positive as a short. It is the only constant here in the 0x27xx range.
     */
    public static final short ATTR_SYSTEM_UPTIME                 = 0x271C;

    // Logging
    public static final short ATTR_LOGGING_ENABLE           = 0x0306;
    public static final short ATTR_LOGGING_LEVEL            = 0x0307;
    public static final short ATTR_LOG_TO_DEBUG_EN          = 0x0308;
    public static final short ATTR_PAGING_ENABLE            = 0x0309;
    public static final short ATTR_PAGING_BEEP_SEQ          = 0x030A;
    
    // Test Attributes
    public static final short ATTR_MEMS_GRAVITATION_TEST      = (short)0x9C77;
    /**
     * The test numbers 0x9C73 to 0x9C77 are contiguous, and the LED, buzzer and function-key tests
     * continue from 0x9C78 to 0x9C7C. Every value in 0x9C73 to 0x9C7C is therefore taken.
     */
    public static final short ATTR_MEMS_SELFTEST_TEST         = (short)0x9C76;
    public static final short ATTR_PROXIMITY_READ_FROM_TEST   = (short)0x9C75;
    public static final short ATTR_PROXIMITY_RETRY_TEST       = (short)0x9C74;
    public static final short ATTR_PROXIMITY_TEST             = (short)0x9C73;

    // Reset Attributes
    public static final short ATTR_RESET_SCANNING_STATS     = (short)0x9C58;
    /**
     * As a cast short, 0x9C4F is -25521 (40015 - 65536). When comparing against a value read from
     * a message, mask or cast as described above.
     */
    public static final short ATTR_RESET_MEMS_PROXI_STATS  = (short)0x9C4F;
    public static final short ATTR_RESET_BLUETOOTH_STATS    = (short)0x9C49;

    public static final short ATTR_PAGING_ACTIVATE          = 0x138B;

    // Failed
    public static final short ATTR_FAILED_SCAN          = (short)0x9C55;
    public static final short ATTR_FAILED_PARAM_SETUP   = (short)0x9C57;
    /**
     * The failed and good results for scanning, parameter setup and proximity are paired on
     * adjacent numbers (0x9C54/0x9C55, 0x9C56/0x9C57, 0x9C4A/0x9C4B). Each failed value is the
     * good value plus one.
     */
    public static final short ATTR_FAILED_PROXIMITY          = (short)0x9C4B;

    // Good
    public static final short ATTR_GOOD_SCAN            = (short)0x9C54;
    public static final short ATTR_GOOD_PARAM_SETUP     = (short)0x9C56;
    public static final short ATTR_GOOD_PROXIMITY            = (short)0x9C4A;
    public static final short ATTR_GOOD_MEMS_PROXIMITY       = (short)0x9C4C;
    public static final short ATTR_GOOD_MEMS_PROXIMITY_LABEL = (short)0x9C4D;

    ///////////////////////////////////////////////////////////////////////////
    //                          BT-STAT
    ///////////////////////////////////////////////////////////////////////////

    // Disconnects/Reconnects
    public static final short ATTR_TOTAL_BT_DISCONNECT        = (short)0x9C43;
    /**
     * The Bluetooth connection statistics fill 0x9C40 to 0x9C48, with 0x9C46 taken by
     * ATTR_BT_WAKEUP. A new statistic cannot reuse any number in that range.
     */
    public static final short ATTR_UNEXPECT_BT_DISCONNECT     = (short)0x9C42;
    public static final short ATTR_FAILED_BT_CONNECT          = (short)0x9C41;
    public static final short ATTR_FAILED_BT_RECONNECT        = (short)0x9C45;
    public static final short ATTR_GOOD_BT_CONNECT            = (short)0x9C40;
    public static final short ATTR_GOOD_BT_RECONNECT          = (short)0x9C44;
    public static final short ATTR_REJECTED_BT_CONNECT        = (short)0x9C47;
    /**
     * Each attribute number in this class is distinct. Keep new ones distinct so that a switch or
     * map keyed on these constants stays unambiguous; a duplicate case label would not compile.
     */
    public static final short ATTR_REJECTED_BT_RECONNECT      = (short)0x9C48;
}
