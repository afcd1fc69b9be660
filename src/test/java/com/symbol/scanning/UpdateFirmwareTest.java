/*
 * Tests Scanner.updateFirmware in isolation through RecordingScanner, a subclass made directly
 * rather than through open. Flags decide whether its start, send and finish steps succeed, and it
 * records each sent record's offset and each callback report. The tests cover the rising
 * percentages of a good file, the refusal of bad files before anything is sent, read errors and
 * oversized streams, and the code and stage reported by each failing step.
 */
package com.symbol.scanning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symbol.scannerfirmwareupdate.Firmware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Scanner.updateFirmware: the file checks, the order of the steps, and the codes it reports. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareTest
{
	/**
	 * Made with new, so mScannerIndex stays 0 and updateFirmware needs no table entry.
	 */
	private static class RecordingScanner extends Scanner
	{
		boolean start = true, finish = true;
		/**
		 * Offset of the record that sendFirmwareUpdate refuses; -1 matches none.
		 */
		int rejectAt = -1;
		final List<Integer> sent = new ArrayList<Integer>();
		final List<int[]> reports = new ArrayList<int[]>();
		/**
		 * Stores each report as {progressType, progressInfo}.
		 */
		final updateStatusCallback callback = (type, info) -> reports.add(new int[] { type, info });

		@Override
		public ScannerConnection getScannerConnection()
		{
			return ScannerConnection.SCANNER_CONNECTED;
		}

		@Override
		protected boolean startFirmwareUpdate()
		{
			return start;
		}

		@Override
		protected boolean sendFirmwareUpdate(byte[] buffer, int offset, int length, boolean bTestMode)
		{
			sent.add(offset);
			return offset != rejectAt;
		}

		@Override
		protected boolean finishFirmwareUpdate(boolean success)
		{
			return finish;
		}

		@Override
		protected String parseFirmwareUpdate(byte[] buffer, int offset, int length)
		{
			return null;
		}

		int update(byte[] file) throws Exception
		{
			return updateFirmware(new ByteArrayInputStream(file), callback, "RS507-");
		}
	}

	@Test
	public void sendsEveryRecordAndReportsRisingPercent() throws Exception
	{
		byte[] file = Firmware.update("NEW", 3);
		RecordingScanner scanner = new RecordingScanner();
		assertEquals(0, scanner.update(file));

		assertEquals("RS507-", scanner.mModelName);
		// Firmware.update with 3 blocks gives 7 records, the first at offset 0.
		assertEquals(7, scanner.sent.size());
		assertEquals(0, (int) scanner.sent.get(0));
		assertArrayEquals(new int[] { 0, 100 }, scanner.reports.get(0));
		assertArrayEquals(new int[] { 1, 0 }, scanner.reports.get(1));
		assertArrayEquals(new int[] { 1, 100 }, scanner.reports.get(scanner.reports.size() - 2));
		assertArrayEquals(new int[] { 2, 0 }, scanner.reports.get(scanner.reports.size() - 1));
		// From index 2 on, each percentage must exceed the one before it, starting from the {1,0}
		// at index 1.
		for (int i = 2; i < scanner.reports.size() - 1; i++)
			assertTrue(scanner.reports.get(i)[1] > scanner.reports.get(i - 1)[1]);
	}

	@Test
	public void filesWhoseRecordsDoNotChainAreRefusedBeforeSending() throws Exception
	{
		byte[] good = Firmware.update("NEW", 1);
		byte[] tooShort = { 0, 4, 0x64, 0 };
		byte[] tooLong = Firmware.record(Firmware.DL_BLOCK, new byte[246]);
		// Cases: an empty file; a length of 4; a length of 5 + 246 = 251; a good file cut by one
		// byte so its last record overruns; and a good file with 3 extra zero bytes, read as a
		// record of length 0.
		for (byte[] file : List.of(new byte[0], tooShort, tooLong, Arrays.copyOf(good, good.length - 1), Arrays.copyOf(good, good.length + 3)))
		{
			RecordingScanner scanner = new RecordingScanner();
			assertEquals(-4, scanner.update(file));
			assertTrue(scanner.sent.isEmpty());
			assertArrayEquals(new int[] { 0, -4 }, scanner.reports.get(0));
		}
	}

	@Test
	public void unreadableOrOversizedFilesAreRefused() throws Exception
	{
		RecordingScanner scanner = new RecordingScanner();
		InputStream broken = new InputStream()
		{
			@Override
			public int read() throws IOException
			{
				// The default read(byte[]) calls this read(), so the IOException reaches
				// updateFirmware and gives -1.
				throw new IOException("gone");
			}
		};
		assertEquals(-1, scanner.updateFirmware(broken, scanner.callback, ""));

		InputStream endless = new InputStream()
		{
			@Override
			public int read()
			{
				return 0;
			}

			@Override
			public int read(byte[] b, int off, int len)
			{
				// Always fills the whole request, so 4096 bytes arrive per read and the 8193rd
				// chunk passes the 32 MiB bound.
				return len;
			}
		};
		assertEquals(-6, scanner.updateFirmware(endless, scanner.callback, ""));
		// Index 1, because this scanner's first report was the {0,-1} from the broken stream.
		assertArrayEquals(new int[] { 0, -6 }, scanner.reports.get(1));
	}

	@Test
	public void eachFailingStepStopsTheUpdateWithItsCode() throws Exception
	{
		byte[] file = Firmware.update("NEW", 2);

		RecordingScanner notStarted = new RecordingScanner();
		notStarted.start = false;
		assertEquals(-3, notStarted.update(file));
		assertTrue(notStarted.sent.isEmpty());
		// Index 1 follows the {0,100} of the file check, and failing to start sends nothing.
		assertArrayEquals(new int[] { 1, -3 }, notStarted.reports.get(1));

		RecordingScanner rejecting = new RecordingScanner();
		// The first record, SESSION_START, is 5 bytes long, so the next record starts at offset 5.
		rejecting.rejectAt = 5; // the second record
		assertEquals(-5, rejecting.update(file));
		assertEquals(List.of(0, 5), rejecting.sent);
		assertArrayEquals(new int[] { 1, -5 }, rejecting.reports.get(rejecting.reports.size() - 1));

		RecordingScanner notFinished = new RecordingScanner();
		notFinished.finish = false;
		assertEquals(-3, notFinished.update(file));
		// A finish failure is reported under stage 2, after the {2,0} that starts that stage.
		assertArrayEquals(new int[] { 2, -3 }, notFinished.reports.get(notFinished.reports.size() - 1));
	}
}
