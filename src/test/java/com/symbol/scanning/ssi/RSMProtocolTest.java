package com.symbol.scanning.ssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symbol.scanning.Scanner;
import com.symbol.scannerfirmwareupdate.SFUHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ScannerStandIn;
import standin.SerialLink;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * RSM attribute access against the scanner stand-in on the serial port, model detection, and the
 * SSI protocol and scanner life cycle under them.
 */
@RunWith(RobolectricTestRunner.class)
public class RSMProtocolTest
{
	private static final String FIRMWARE = "PAAAAS00-001-R01";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ScannerStandIn standIn;
	private SerialLink link;
	private SSIScanner scanner;
	private RSMProtocol rsm;

	@Before
	public void setUp() throws Exception
	{
		standIn = new ScannerStandIn("DS4308", FIRMWARE);
		link = new SerialLink(standIn, SFUHost.PORT);
		new SFUHost();
		scanner = (SSIScanner) Scanner.open(SFUHost.context());
		rsm = scanner.m_ssiRSMProtocol;
	}

	@After
	public void tearDown() throws Exception
	{
		scanner.release();
		link.close();
	}

	private static <T> FutureTask<T> start(Callable<T> call)
	{
		// Runs call on a new thread and returns its future, so the test can wait for the result
		// with a time limit instead of blocking on the protocol.
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		return task;
	}

	@Test
	public void modelDetectionReadsModelAndFirmware()
	{
		// Both values are filled in while the scanner opens.
		assertEquals("DS4308", scanner.getCurrentScannerInfo().modelNumber);
		assertEquals(FIRMWARE, scanner.getCurrentScannerInfo().firmwareVersion);
	}

	@Test
	public void getsOneAttributeAndSeveral()
	{
		// Attribute 533 holds the model as a string, type 'S'.
		RSMProtocol.RSMAttribute model = rsm.GetAttribute(533);
		assertEquals((byte) 'S', (byte) model.type);
		assertEquals("DS4308", model.value);

		ArrayList<Integer> ids = new ArrayList<Integer>(List.of(20004, 533));
		// Results come back in the order the ids were asked for: 20004 first, then 533.
		List<RSMProtocol.RSMAttribute> attrs = rsm.GetAttributes(ids);
		assertEquals(FIRMWARE, attrs.get(0).value);
		assertEquals("DS4308", attrs.get(1).value);
	}

	@Test
	public void listsAttributeIdsUpToTheEndTag()
	{
		// The list keeps 0xFFFF, the end tag, as its last element.
		assertEquals(List.of(533, 5004, 20004, 20009, 0xFFFF), rsm.ListAttributes());
	}

	@Test
	public void setsOnlyWritableAttributes()
	{
		RSMProtocol.RSMAttribute disconnect = new RSMProtocol.RSMAttribute();
		disconnect.attribute = 5004;
		disconnect.type = (byte) 'X';
		disconnect.bWrite = true;
		assertTrue(disconnect.generateByteStream());
		assertTrue(rsm.SetAttribute(disconnect));

		RSMProtocol.RSMAttribute model = new RSMProtocol.RSMAttribute();
		model.attribute = 533;
		model.type = (byte) 'S';
		model.value = "OTHER";
		assertTrue(model.generateByteStream());
		assertFalse(rsm.SetAttribute(model));
	}

	@Test(timeout = 20000)
	public void initAfterReleaseBuildsANewRSMProtocol() throws Exception
	{
		scanner.release();
		// init after release builds a new m_ssiRSMProtocol, which must answer again; the timeout
		// guards against a hang.
		scanner.init();
		assertEquals("DS4308", scanner.m_ssiRSMProtocol.GetAttribute(533).value);
	}

	@Test
	public void terminatedProtocolRefusesCommandsAndStartsAgain() throws Exception
	{
		SSIProtocol protocol = scanner.m_ssiProtocol;
		protocol.TerminateProtocol();
		// A terminated protocol answers GetRevision with null rather than blocking.
		assertNull(start(protocol::GetRevision).get(5, TimeUnit.SECONDS));

		// A new transport on the same port lets the same protocol object start again through
		// InitSSIProtocol with the scanner's notify handler.
		SerialSSITransport transport = new SerialSSITransport(scanner);
		transport.setSerialPortName(SFUHost.PORT);
		assertTrue(protocol.InitSSIProtocol(scanner.m_NotifyScannerThread.getHandler(), transport));
		assertEquals(FIRMWARE, start(protocol::GetRevision).get(10, TimeUnit.SECONDS));
	}

	@Test
	public void concurrentCommandsEachGetTheirOwnReply() throws Exception
	{
		SSIProtocol protocol = scanner.m_ssiProtocol;
		standIn.bootloader = true; // SSI goes unanswered, so the first request waits for its retry
		FutureTask<String> revision = start(protocol::GetRevision);
		Thread.sleep(300);
		FutureTask<Boolean> capabilities = start(protocol::GetCapabilities);
		Thread.sleep(300);
		standIn.bootloader = false;
		assertEquals(FIRMWARE, revision.get(10, TimeUnit.SECONDS));
		assertTrue(capabilities.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void everyWaitingCallerGetsAnAnswer() throws Exception
	{
		SSIProtocol protocol = scanner.m_ssiProtocol;
		standIn.bootloader = true; // SSI goes unanswered

		// interrupted while it waits
		FutureTask<String> interrupted = new FutureTask<String>(protocol::GetRevision);
		Thread caller = new Thread(interrupted);
		caller.start();
		Thread.sleep(300);
		caller.interrupt();
		// An interrupted caller gets null within the timeout instead of waiting for a reply.
		assertNull(interrupted.get(5, TimeUnit.SECONDS));

		// still queued behind the current request when the protocol stops
		FutureTask<String> queued = start(protocol::GetRevision);
		// Waits until the second request sits in m_RequestList before stopping the protocol.
		assertTrue(SFUHost.idleUntil(() -> protocol.m_RequestList.size() == 1, 1000));
		protocol.StopProtocol();
		assertNull(queued.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void powerFileThatCannotBeWrittenLeavesThePowerStateAsItWas() throws Exception
	{
		// Released first so the scanner can be opened again with the power path set.
		scanner.release();
		File power = new File(folder.getRoot(), "power/enable");
		// This is the same table entry that open reads, so the powerenable key reaches the next
		// open. finally removes it so later tests in the run do not see it.
		Map<String, String> properties = scanner.getCurrentScannerInfo().properties;
		properties.put("powerenable", power.getPath());
		try
		{
			// its folder is missing while the scanner opens
			scanner = (SSIScanner) Scanner.open(SFUHost.context());
			assertTrue(power.getParentFile().mkdir());
			// Once the folder exists, SetPower(true) writes 1 to the file.
			assertTrue(scanner.m_ssiTransPort.SetPower(true));
			assertEquals("1", Files.readString(power.toPath()));
			scanner.release();
			// Release writes 0, switching the power off.
			assertEquals("0", Files.readString(power.toPath()));
			// a second release finds no transport
			scanner.release();
		}
		finally
		{
			properties.remove("powerenable");
		}
	}
}
