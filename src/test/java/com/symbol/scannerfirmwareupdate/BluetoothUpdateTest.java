package com.symbol.scannerfirmwareupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symbol.scanning.Scanner;
import com.symbol.scanning.ssi.BTSSIScanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BTScannerServiceStandIn;
import standin.ScannerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** SFUService and the Bluetooth scanners, through the BT scanner service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUpdateTest
{
	private static final String FIRMWARE = "PAAAAS00-001-R01";
	private static final String NEW_FIRMWARE = "PAAAAS00-002-R05";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SFUHost host;

	@Before
	public void setUp() throws Exception
	{
		host = new SFUHost();
		// Registered before any update so host.events collects every status event as an int pair.
		host.binder.registerStatusCallback(host.callback);
	}

	private void updatePassesEveryRecordThrough(int type, String model) throws Exception
	{
		ScannerStandIn scanner = new ScannerStandIn(model, FIRMWARE);
		BTScannerServiceStandIn service = BTScannerServiceStandIn.register(scanner, type);
		byte[] file = Firmware.update(NEW_FIRMWARE, 4);

		assertEquals(0, host.binder.startUpdate(Firmware.write(folder.getRoot(), file), false, type));
		assertTrue(SFUHost.waitForEnd(60000));
		assertArrayEquals(new int[] { 4, 0 }, host.events.get(host.events.size() - 2));
		assertArrayEquals(new int[] { 5, 0 }, host.lastEvent());

		int offset = 0;
		for (byte[] record : scanner.records)
		{
			assertArrayEquals(Arrays.copyOfRange(file, offset, offset + record.length), record);
			offset += record.length;
		}
		assertEquals(file.length, offset);
		assertEquals(1, scanner.flashInstalls);

		assertTrue(SFUHost.idleUntil(service::isConnected, 10000));
		// getConnectedScannerId finds the reconnected scanner by its type number, and would give
		// -1 if none reported connected.
		Scanner reopened = Scanner.open(SFUHost.context(), Scanner.getConnectedScannerId(type));
		assertEquals(NEW_FIRMWARE, reopened.getCurrentScannerInfo().firmwareVersion);
		reopened.release();
	}

	@Test
	public void rs6000UpdatePassesEveryRecordThrough() throws Exception
	{
		updatePassesEveryRecordThrough(2, "RS6000");
	}

	@Test
	public void ds3678UpdatePassesEveryRecordThrough() throws Exception
	{
		updatePassesEveryRecordThrough(3, "DS3678");
	}

	@Test
	public void recoveryUpdateOfPassThroughModelSendsEveryRecord() throws Exception
	{
		ScannerStandIn scanner = new ScannerStandIn("RS6000", FIRMWARE);
		BTScannerServiceStandIn.register(scanner, 2);
		// Recovery mode reads no model: the file's product code AACS names it
		File file = new File(folder.getRoot(), "PAACSS00-002-R05.bin");
		Files.write(file.toPath(), Firmware.update(NEW_FIRMWARE, 2));

		assertEquals(0, host.binder.startUpdate(file.getPath(), true, 2));
		assertTrue(SFUHost.waitForEnd(60000));
		assertArrayEquals(new int[] { 5, 0 }, host.lastEvent());
		// Firmware.update with 2 blocks gives 6 records: session start, download start, 2 blocks,
		// download end and session end.
		assertEquals(6, scanner.records.size());
		assertEquals(1, scanner.flashInstalls);
	}

	@Test
	public void updateWithoutBluetoothScannerReportsNotConnected() throws Exception
	{
		// With no scanner registered, startUpdate still returns 0, and the failure arrives later
		// as the last event.
		BTScannerServiceStandIn.register(null, 3);
		String file = Firmware.write(folder.getRoot(), Firmware.update(NEW_FIRMWARE, 1));
		assertEquals(0, host.binder.startUpdate(file, false, 3));
		assertTrue(SFUHost.waitForEnd(20000));
		assertArrayEquals(new int[] { UpdateStatus.UPDATE_FAILED, Error.SCANNER_NOT_CONNECTED }, host.lastEvent());
	}

	@Test
	public void disconnectSetsTheAttributeAndTheScannerDrops() throws Exception
	{
		ScannerStandIn scanner = new ScannerStandIn("RS6000", FIRMWARE);
		BTScannerServiceStandIn service = BTScannerServiceStandIn.register(scanner, 2);
		// Opened through the table lookup, so the cast relies on the type 2 entry naming a
		// BTSSIScanner class.
		BTSSIScanner bt = (BTSSIScanner) Scanner.open(SFUHost.context(), Scanner.getConnectedScannerId(2));

		bt.disconnectBTSSIScanner();
		assertTrue(SFUHost.idleUntil(() -> !service.isConnected(), 5000));
		assertEquals(0, service.getNumberofConnectionObjects());
		bt.release();
	}
}
