/*
 * Builds firmware files for the tests from records in the layout updateFirmware checks: a two-byte
 * big-endian length that counts the whole record, then 0x64, status 0, a command and data. update
 * chains a full session, and write concatenates records into a new file.
 */
package com.symbol.scannerfirmwareupdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Firmware files for the tests: runs of records lenHi, lenLo, 0x64, status, command, data. */
public class Firmware
{
	public static final int SESSION_START = 2, SESSION_END = 3, DL_START = 4, DL_BLOCK = 5, DL_END = 6;

	public static byte[] record(int command, byte[] data)
	{
		// The length counts the 5 header bytes. write(int) keeps the low 8 bits, so a 200-byte
		// block gives 205 as 0x00, 0xCD.
		int length = 5 + data.length;
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(length >> 8);
		r.write(length);
		r.write(0x64);
		r.write(0);
		r.write(command);
		r.writeBytes(data);
		return r.toByteArray();
	}

	/** A DL_START record: the component name SCRN sits at record byte 22, zero-terminated. */
	public static byte[] downloadStart(String scrn)
	{
		// The 17 leading data bytes and the terminator after the name stay zero from the new
		// array.
		byte[] data = new byte[17 + scrn.length() + 1];
		System.arraycopy(scrn.getBytes(StandardCharsets.US_ASCII), 0, data, 17, scrn.length());
		return record(DL_START, data);
	}

	/** A whole update to component scrn, in blocks of 200 bytes. */
	public static byte[] update(String scrn, int blocks)
	{
		// Gives 4 + blocks records. With name NEW and 3 blocks that is 5 + 26 + 3 × 205 + 5 + 5 =
		// 656 bytes.
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.writeBytes(record(SESSION_START, new byte[0]));
		f.writeBytes(downloadStart(scrn));
		for (int i = 0; i < blocks; i++)
			f.writeBytes(record(DL_BLOCK, new byte[200]));
		f.writeBytes(record(DL_END, new byte[0]));
		f.writeBytes(record(SESSION_END, new byte[0]));
		return f.toByteArray();
	}

	public static String write(File folder, byte[]... records) throws IOException
	{
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		for (byte[] r : records)
			f.writeBytes(r);
		// The nanoTime name keeps several files written to one folder in a test apart.
		File file = new File(folder, "fw" + System.nanoTime() + ".bin");
		Files.write(file.toPath(), f.toByteArray());
		return file.getPath();
	}
}
