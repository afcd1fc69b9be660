/*
 * Loads a table of scanners once, opens a scanner by building its configured class through
 * reflection, and keeps a list of open scanners so connection changes can be routed to them.
 * updateFirmware reads the whole firmware stream into memory and checks that its length-prefixed
 * records chain exactly to the end. Only then does it drive the subclass through
 * startFirmwareUpdate, one sendFirmwareUpdate per record and finishFirmwareUpdate, reporting each
 * stage to a callback. Subclasses supply these transport steps and call init once ready, and
 * release takes them off the open list.
 */
package com.symbol.scanning;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the scanner classes. The scanner table, scanners.properties beside this class, lists the
 * scanners with their class, type, name and properties; entry 0 is the default scanner. The system
 * property persist.scanner.ID.KEY, when set, replaces the table's value of KEY for entry ID.
 */
public abstract class Scanner
{
	private static final String TAG = "Scanner";

	/**
	 * Upper bound for the whole file held in memory. The check runs after each 4096-byte chunk, so
	 * a stream is refused on the chunk that passes 32 MiB, which is the 8193rd full chunk.
	 */
	private static final int MAX_FIRMWARE_SIZE = 32 * 1024 * 1024;
	// A record is lenHi, lenLo, 0x64, status, command, data, and must fit one SSI payload.
	private static final int MIN_RECORD_SIZE = 5;
	/**
	 * Both bounds apply to the record's declared length, which counts its own two length bytes.
	 * For example, 0x00 0xFA is 250, the largest length accepted.
	 */
	private static final int MAX_RECORD_SIZE = 250;

	// Library error codes, as FirmwareUpdater translates them
	private static final int ERROR_READING_FILE = -1;
	private static final int ERROR_UPDATE_FAILED = -3;
	private static final int ERROR_INVALID_RECORD = -4;
	private static final int ERROR_COMMUNICATION_FAILURE = -5;
	private static final int ERROR_FILE_TOO_LARGE = -6;

	// Error code of a scanner that can't be opened
	private static final int SCANNER_NOT_AVAILABLE = 14;

	/** Read by open: the scanner is in its boot loader and only takes a firmware update. */
	public static boolean bRecoveryMode = false;

	/**
	 * Built once when the class loads, and scanner ids are indexes into this list.
	 * getCurrentScannerInfo returns these same objects, so a change to their properties is seen by
	 * later opens.
	 */
	private static final List<ScannerInfo> m_ScannerTable = loadScannerTable();
	/**
	 * Guarded by its own lock in init, release and sendConnectionChange, and holds each scanner at
	 * most once.
	 */
	private static final List<Scanner> m_OpenScanners = new ArrayList<Scanner>();

	protected Context mContext = null;
	/**
	 * Index into the scanner table. It stays 0 for a scanner not made through open, so
	 * getCurrentScannerInfo then returns the default entry.
	 */
	protected int mScannerIndex = 0;
	/**
	 * Set from productName at the start of updateFirmware, before startFirmwareUpdate, so the
	 * subclass can read it during the update.
	 */
	protected String mModelName = null;
	/**
	 * Appended to the logged message when startFirmwareUpdate fails.
	 */
	protected String m_szResult = null;

	/**
	 * getConnectedScannerId compares against the value numbers, while the table's type key holds
	 * the constant's name rather than its number.
	 */
	public enum ScannerType
	{
		SCANNER_SERIAL_SSI(1),
		SCANNER_BLUETOOTH_RS6000(2),
		SCANNER_BLUETOOTH_DS3678(3);

		public final int value;

		ScannerType(int value)
		{
			this.value = value;
		}
	}

	public enum ScannerConnection
	{
		SCANNER_CONNECTED,
		SCANNER_DISCONNECTED
	}

	/**
	 * Progress of updateFirmware. progressType 0 reading the file, 1 sending it, 2 waiting for the
	 * scanner to install it; progressInfo is a percentage, or a negative error code.
	 */
	public interface updateStatusCallback
	{
		void onUpdateEvent(int progressType, int progressInfo);
	}

	public static class ScannerInfo
	{
		public String friendlyName;
		public String modelNumber;
		public String firmwareVersion;
		public ScannerType scannerType;
		/**
		 * Holds every table key of the entry other than class, type and name, with any system
		 * property override already applied.
		 */
		public Map<String, String> properties = new HashMap<String, String>();
		private String className;
	}

	public static class ScannerExceptions extends Exception
	{
		public ScannerExceptions(int error)
		{
			super("Scanner error " + error);
		}
	}

	public static class Debug
	{
		public static void LogInfo(String tag, String msg)
		{
			Log.i(tag, msg);
		}

		public static void LogError(String tag, String msg)
		{
			Log.e(tag, msg);
		}

		/** 1 logs the native serial port's calls, 0 only its errors. */
		public static int getJniDebugLevel()
		{
			return Log.isLoggable("ssiserial_port", Log.DEBUG) ? 1 : 0;
		}
	}

	/**
	 * Builds entries 0, 1, 2 and so on until an id has no ID.class key, so ids must be contiguous:
	 * with keys only for 0 and 2, just entry 0 is loaded. Any failure to read the resource, a
	 * missing one included, leaves the table empty.
	 */
	private static List<ScannerInfo> loadScannerTable()
	{
		List<ScannerInfo> table = new ArrayList<ScannerInfo>();
		Properties entries = new Properties();
		try (InputStream is = Scanner.class.getResourceAsStream("scanners.properties"))
		{
			entries.load(is);
		}
		catch (Exception e)
		{
			Debug.LogError(TAG, "Scanner table not read: " + e);
			return table;
		}

		for (int id = 0; entries.containsKey(id + ".class"); id++)
		{
			ScannerInfo si = new ScannerInfo();
			String prefix = id + ".";
			// Scans all keys for each id. The prefix includes the dot so that id 1 does not pick
			// up keys of id 10.
			for (String name : entries.stringPropertyNames())
			{
				if (!name.startsWith(prefix))
					continue;
				String key = name.substring(prefix.length());
				// Only keys already present in the table are looked up as system properties, so
				// persist.scanner.ID.KEY can replace a value but never add a key.
				String value = SystemProperties.get("persist.scanner." + name, entries.getProperty(name));
				if (key.equals("class"))
					si.className = value;
				else if (key.equals("type"))
					si.scannerType = ScannerType.valueOf(value);
				else if (key.equals("name"))
					si.friendlyName = value;
				else
					si.properties.put(key, value);
			}
			Debug.LogInfo(TAG, "Scanner " + id + ": " + si.friendlyName + " " + si.properties);
			table.add(si);
		}
		return table;
	}

	public static int getNumberOfScanners()
	{
		return m_ScannerTable.size();
	}

	public static ScannerInfo getScannerInfo(int scannerId) throws ScannerExceptions
	{
		// An id outside the table is logged and reported as SCANNER_NOT_AVAILABLE, the same code
		// open uses when the class cannot be built.
		if (scannerId < 0 || scannerId >= m_ScannerTable.size())
		{
			Debug.LogError(TAG, "No scanner " + scannerId);
			throw new ScannerExceptions(SCANNER_NOT_AVAILABLE);
		}
		return m_ScannerTable.get(scannerId);
	}

	/**
	 * The first scanner of the given type (ScannerType.value) whose class reports it connected,
	 * or -1.
	 */
	public static int getConnectedScannerId(int scannerType)
	{
		// Asks each entry of the wanted type through a static isScannerConnected(ScannerInfo) of
		// its class, invoked with no receiver. A class that lacks the method or throws is logged
		// and skipped, and the search goes on to the next id.
		for (int id = 0; id < m_ScannerTable.size(); id++)
		{
			ScannerInfo si = m_ScannerTable.get(id);
			if (si.scannerType.value != scannerType)
				continue;
			try
			{
				Object connected = Class.forName(si.className).getMethod("isScannerConnected", ScannerInfo.class).invoke(null, si);
				if (Boolean.TRUE.equals(connected))
					return id;
			}
			catch (Exception e)
			{
				Debug.LogError(TAG, "isScannerConnected of " + si.className + " failed: " + e);
			}
		}
		Debug.LogInfo(TAG, "No connected scanner of type " + scannerType);
		return -1;
	}

	/** Opens the default scanner. */
	public static Scanner open(Context context) throws ScannerExceptions
	{
		return open(context, 0);
	}

	public static Scanner open(Context context, int scannerId) throws ScannerExceptions
	{
		// Builds the entry's class through its public constructor taking a Context, and any
		// reflection failure becomes SCANNER_NOT_AVAILABLE. mContext and mScannerIndex are set
		// before init, so a subclass's init can already read its own table entry.
		ScannerInfo si = getScannerInfo(scannerId);
		Scanner scanner;
		try
		{
			scanner = (Scanner) Class.forName(si.className).getConstructor(Context.class).newInstance(context);
		}
		catch (Exception e)
		{
			Debug.LogError(TAG, "Cannot create " + si.className + ": " + e);
			throw new ScannerExceptions(SCANNER_NOT_AVAILABLE);
		}
		scanner.mContext = context;
		scanner.mScannerIndex = scannerId;
		scanner.init();
		return scanner;
	}

	public ScannerInfo getCurrentScannerInfo()
	{
		return m_ScannerTable.get(mScannerIndex);
	}

	/** Subclasses call this once their scanner is ready; it is then open until release. */
	protected void init() throws ScannerExceptions
	{
		synchronized (m_OpenScanners)
		{
			// The contains check keeps a scanner that is initialised again, as after release and
			// then init, from being listed twice.
			if (!m_OpenScanners.contains(this))
				m_OpenScanners.add(this);
		}
	}

	public void release()
	{
		synchronized (m_OpenScanners)
		{
			m_OpenScanners.remove(this);
		}
	}

	public abstract ScannerConnection getScannerConnection();

	/** Reached when the scanner (re)connects. */
	protected void onScannerConnect()
	{
	}

	protected static void sendConnectionChange(Scanner scanner, ScannerConnection connection)
	{
		Debug.LogInfo(TAG, "Scanner " + scanner.mScannerIndex + " " + connection);
		// Only a connect reaches onScannerConnect; a disconnect is just logged.
		if (ScannerConnection.SCANNER_CONNECTED == connection)
		{
			scanner.onScannerConnect();
		}
	}

	/** For a change that no scanner object reported: it goes to the open scanner with that id. */
	protected static void sendConnectionChange(ScannerConnection connection, ScannerInfo info, int scannerId)
	{
		// If several open scanners share the id, the loop keeps the last one in open order. The
		// lookup runs under the lock but the notification runs after it, so onScannerConnect is
		// called without holding the open list.
		Scanner target = null;
		synchronized (m_OpenScanners)
		{
			for (Scanner s : m_OpenScanners)
			{
				if (s.mScannerIndex == scannerId)
					target = s;
			}
		}
		if (target != null)
			sendConnectionChange(target, connection);
		else
			Debug.LogInfo(TAG, "Scanner " + scannerId + " " + connection + " while not open");
	}

	protected abstract boolean startFirmwareUpdate();

	protected abstract boolean sendFirmwareUpdate(byte[] buffer, int offset, int length, boolean bTestMode);

	protected abstract boolean finishFirmwareUpdate(boolean success);

	/** The component name (SCRN) of a download start record, else null. */
	protected abstract String parseFirmwareUpdate(byte[] buffer, int offset, int length);

	/**
	 * Reads and checks the firmware file, then sends its records one by one and waits for the
	 * scanner to install them. Returns 0, or the library error code that it also reports.
	 */
	public int updateFirmware(InputStream firmware, updateStatusCallback callback, String productName) throws ScannerExceptions
	{
		byte[] buffer;
		try
		{
			// First pass: read the whole stream into memory.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = firmware.read(chunk)) != -1)
			{
				data.write(chunk, 0, n);
				if (data.size() > MAX_FIRMWARE_SIZE)
					return reportError(callback, 0, ERROR_FILE_TOO_LARGE, "Firmware file too large");
			}
			buffer = data.toByteArray();
		}
		catch (IOException e)
		{
			return reportError(callback, 0, ERROR_READING_FILE, "Reading the firmware failed: " + e);
		}

		// An empty file is refused here with the same code as a bad record, because the chaining
		// walk below would accept a file with no records.
		if (buffer.length == 0)
			return reportError(callback, 0, ERROR_INVALID_RECORD, "No records");
		// Second pass: walk the records by their declared lengths without sending anything, so a
		// file that does not end exactly on a record boundary is refused before the scanner is
		// touched. For example, 3 trailing zero bytes read as a length of 0 and fail the minimum.
		int offset = 0;
		while (offset < buffer.length)
		{
			int length = recordLength(buffer, offset);
			if (length < MIN_RECORD_SIZE || length > MAX_RECORD_SIZE || offset + length > buffer.length)
				return reportError(callback, 0, ERROR_INVALID_RECORD, "Invalid record at offset " + offset);
			offset += length;
		}
		// Stage 0 reaches 100 only after the whole file has been read and checked.
		callback.onUpdateEvent(0, 100);

		mModelName = productName;
		if (!startFirmwareUpdate())
			return reportError(callback, 1, ERROR_UPDATE_FAILED, "Starting the update failed: " + m_szResult);
		callback.onUpdateEvent(1, 0);

		int percent = 0;
		// Third pass: the lengths need no recheck, because the walk above proved they chain to the
		// end.
		for (offset = 0; offset < buffer.length; )
		{
			int length = recordLength(buffer, offset);
			String scrn = parseFirmwareUpdate(buffer, offset, length);
			if (scrn != null)
				Debug.LogInfo(TAG, "Downloading " + scrn);
			if (!sendFirmwareUpdate(buffer, offset, length, false))
				return reportError(callback, 1, ERROR_COMMUNICATION_FAILURE, "Record at offset " + offset + " failed");
			offset += length;
			// The product is taken as a long because offset times 100 passes the int range once
			// offset exceeds about 21 million bytes. A percentage is reported only when it rises.
			// For a 656-byte file, after the first 5-byte record 100*5/656 is 0, so nothing is
			// reported for it.
			int sent = (int) (100L * offset / buffer.length);
			if (sent > percent)
			{
				percent = sent;
				callback.onUpdateEvent(1, percent);
			}
		}

		// Stage 2 starts at 0 and carries no percentages; success shows only in the return value
		// 0.
		callback.onUpdateEvent(2, 0);
		if (!finishFirmwareUpdate(true))
			return reportError(callback, 2, ERROR_UPDATE_FAILED, "The scanner did not finish the update");
		return 0;
	}

	private static int recordLength(byte[] buffer, int offset)
	{
		// Reads the big-endian 16-bit length from the record's first two bytes, so 0x00 0xCD gives
		// 205. With fewer than two bytes left it returns 0, which the minimum-size check turns
		// into an invalid record.
		if (offset + 1 >= buffer.length)
			return 0;
		return ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
	}

	private static int reportError(updateStatusCallback callback, int progressType, int error, String message)
	{
		// Logs the message, reports the negative code under the stage that failed, and returns the
		// same code so updateFirmware can return it directly.
		Debug.LogError(TAG, message);
		callback.onUpdateEvent(progressType, error);
		return error;
	}
}
