package com.symbol.scannerfirmwareupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ScannerStandIn;
import standin.SerialLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** SFUService with the scanner stand-in on the serial port's pty. */
@RunWith(RobolectricTestRunner.class)
public class SerialUpdateTest
{
	private static final String FIRMWARE = "PAAAAS00-001-R01";
	private static final String NEW_FIRMWARE = "PAAAAS00-002-R05";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ScannerStandIn scanner;
	private SerialLink link;
	private SFUHost host;

	@Before
	public void setUp() throws Exception
	{
		scanner = new ScannerStandIn("DS4308", FIRMWARE);
		link = new SerialLink(scanner, SFUHost.PORT);
		host = new SFUHost();
		host.binder.registerStatusCallback(host.callback);
	}

	@After
	public void tearDown() throws Exception
	{
		link.close();
	}

	private String update() throws Exception
	{
		// 6 blocks give 10 records, enough for several in-progress percentages.
		return Firmware.write(folder.getRoot(), Firmware.update(NEW_FIRMWARE, 6));
	}

	private int[] event(int updateStatus, int status)
	{
		return new int[] { updateStatus, status };
	}

	@Test
	public void queryReturnsScannerFirmware() throws Exception
	{
		assertEquals(FIRMWARE, host.query());
	}

	@Test
	public void binderUpdateReportsEachStepAndInstallsFirmware() throws Exception
	{
		assertEquals(0, host.binder.startUpdate(update(), false, -1));
		assertTrue(SFUHost.waitForEnd(60000));

		List<Integer> percents = new ArrayList<Integer>();
		// Expected order: {1,100} and {2,0}, then a run of UPDATE_IN_PROGRESS percentages, then
		// {4,0} and {5,0}.
		assertArrayEquals(event(1, 100), host.events.get(0));
		assertArrayEquals(event(2, 0), host.events.get(1));
		int i = 2;
		for (; host.events.get(i)[0] == UpdateStatus.UPDATE_IN_PROGRESS; i++)
			percents.add(host.events.get(i)[1]);
		assertArrayEquals(event(4, 0), host.events.get(i));
		assertArrayEquals(event(5, 0), host.events.get(i + 1));
		// Exactly i + 2 events means nothing follows {5,0}.
		assertEquals(i + 2, host.events.size());

		List<Integer> sorted = new ArrayList<Integer>(percents);
		Collections.sort(sorted);
		// The percentages must never fall and must run from 0 to 100.
		assertEquals(sorted, percents);
		assertEquals(0, (int) percents.get(0));
		assertEquals(100, (int) percents.get(percents.size() - 1));

		List<Integer> quarters = new ArrayList<Integer>();
		List<String> statuses = new ArrayList<String>();
		for (Intent b : SFUHost.statusBroadcasts())
		{
			if (b.hasExtra("PERCENT_COMPLETE"))
				quarters.add(Integer.valueOf(b.getStringExtra("PERCENT_COMPLETE")));
			else
				statuses.add(b.getStringExtra("STATUS") + "/" + b.getStringExtra("INFO"));
		}
		// Only in-progress percentages that are multiples of 25 are expected as PERCENT_COMPLETE
		// broadcasts, in the same order. Every other broadcast carries STATUS and INFO instead.
		percents.removeIf(p -> p % 25 != 0);
		assertEquals(percents, quarters);
		assertEquals(List.of("1/100", "2/0", "4/0", "5/0"), statuses);

		assertEquals("Firmware update in progress: 0%", SFUHost.notifications.get(0));
		assertEquals("Update is ok, Let the scanner to reboot", SFUHost.notifications.get(SFUHost.notifications.size() - 1));
		assertEquals(NEW_FIRMWARE, host.query());
	}

	@Test
	public void intentUpdateInstallsFirmware() throws Exception
	{
		SFUHost.sendUpdateIntent(update(), false);
		assertTrue(SFUHost.waitForEnd(60000));
		assertArrayEquals(event(5, 0), host.lastEvent());
		assertEquals(NEW_FIRMWARE, host.query());
	}

	@Test
	public void recoveryUpdateReachesScannerInBootLoader() throws Exception
	{
		scanner.bootloader = true;
		assertEquals(0, host.binder.startUpdate(update(), true, -1));
		assertTrue(SFUHost.waitForEnd(60000));
		assertArrayEquals(event(5, 0), host.lastEvent());
		assertEquals(NEW_FIRMWARE, host.query());
	}

	@Test
	public void rejectedRecordReportsCommunicationFailure() throws Exception
	{
		// A download block before its download start is out of order
		String file = Firmware.write(folder.getRoot(), Firmware.record(Firmware.SESSION_START, new byte[0]),
				Firmware.record(Firmware.DL_BLOCK, new byte[10]), Firmware.record(Firmware.SESSION_END, new byte[0]));
		assertEquals(0, host.binder.startUpdate(file, false, -1));
		assertTrue(SFUHost.waitForEnd(60000));
		// A failed update ends with the failure {6, code} followed by {5, code} carrying the same
		// code.
		assertArrayEquals(event(6, Error.COMMUNICATION_FAILURE), host.events.get(host.events.size() - 2));
		assertArrayEquals(event(5, Error.COMMUNICATION_FAILURE), host.lastEvent());
	}

	@Test
	public void recordsThatDoNotChainReportInvalidRecord() throws Exception
	{
		byte[] truncated = Firmware.update(NEW_FIRMWARE, 1);
		// Cutting one byte makes the last record end past the file, so the file is refused before
		// anything is sent and {6, INVALID_RECORD} is the first event.
		String file = Firmware.write(folder.getRoot(), java.util.Arrays.copyOf(truncated, truncated.length - 1));
		assertEquals(0, host.binder.startUpdate(file, false, -1));
		assertTrue(SFUHost.waitForEnd(60000));
		assertArrayEquals(event(6, Error.INVALID_RECORD), host.events.get(0));
		assertArrayEquals(event(5, Error.INVALID_RECORD), host.lastEvent());
	}

	@Test
	public void secondStartWhileUpdatingReportsAlreadyStarted() throws Exception
	{
		String file = update();
		assertEquals(0, host.binder.startUpdate(file, false, -1));
		// Waits until two events show the first update under way before the second start.
		assertTrue(SFUHost.idleUntil(() -> host.events.size() >= 2, 30000));
		// The second start is still accepted with 0. Its refusal arrives as an
		// UPDATE_ALREADY_STARTED event while the first update completes.
		assertEquals(0, host.binder.startUpdate(file, false, -1));
		assertTrue(SFUHost.waitForFinished(60000));
		assertTrue(contains(event(6, Error.UPDATE_ALREADY_STARTED)));
		assertArrayEquals(event(5, 0), host.lastEvent());
	}

	@Test
	public void queryWhileUpdatingLeavesTheUpdateRunning() throws Exception
	{
		assertEquals(0, host.binder.startUpdate(update(), false, -1));
		assertTrue(SFUHost.idleUntil(() -> host.events.size() >= 2, 30000));
		// A query during the update gets the old firmware and does not stop the update.
		assertEquals(FIRMWARE, host.query());
		assertTrue(SFUHost.waitForEnd(60000));
		assertArrayEquals(event(5, 0), host.lastEvent());
	}

	private boolean contains(int[] wanted)
	{
		// Holds the list's lock while streaming it, so the scan does not overlap events still
		// being added.
		synchronized (host.events)
		{
			return host.events.stream().anyMatch(e -> e[0] == wanted[0] && e[1] == wanted[1]);
		}
	}

	@Test
	public void deregisteredCallbackHearsNothing() throws Exception
	{
		host.binder.deregisterStatusCallback(host.callback);
		assertEquals(0, host.binder.startUpdate(update(), false, -1));
		assertTrue(SFUHost.waitForFinished(60000));
		// After deregistering, not even the end event reaches the callback.
		assertTrue(host.events.isEmpty());
	}

	@Test
	public void corruptReplyIsRefusedAndTheRequestRetried() throws Exception
	{
		scanner.corruptNextReply = true;
		// The query still returns the firmware, so the retried request got a good reply.
		assertEquals(FIRMWARE, host.query());
		// CAP_REQUEST, the host's NAK of the corrupt reply, CAP_REQUEST again
		assertEquals(List.of(0xD3, 0xD1, 0xD3), scanner.opcodes.subList(0, 3));
	}

	@Test
	public void downloadBaudRateFallsBackToOneTheScannerTakes() throws Exception
	{
		scanner.baudCodes.remove(5); // 115200
		assertEquals(0, host.binder.startUpdate(update(), false, -1));
		assertTrue(SFUHost.waitForEnd(60000));
		assertArrayEquals(event(5, 0), host.lastEvent());
		assertEquals(3, scanner.baudCode); // 57600
	}
}
