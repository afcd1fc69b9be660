package com.symbol.scanning.ssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symbol.scanning.Scanner;
import com.symbol.scannerfirmwareupdate.SFUHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ScannerStandIn;
import standin.SerialLink;

import java.util.ArrayList;
import java.util.List;

/** RSM attribute access against the scanner stand-in on the serial port, and model detection. */
@RunWith(RobolectricTestRunner.class)
public class RSMProtocolTest
{
	private static final String FIRMWARE = "PAAAAS00-001-R01";

	private SerialLink link;
	private SSIScanner scanner;
	private RSMProtocol rsm;

	@Before
	public void setUp() throws Exception
	{
		link = new SerialLink(new ScannerStandIn("DS4308", FIRMWARE), SFUHost.PORT);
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

	@Test
	public void modelDetectionReadsModelAndFirmware()
	{
		assertEquals("DS4308", scanner.getCurrentScannerInfo().modelNumber);
		assertEquals(FIRMWARE, scanner.getCurrentScannerInfo().firmwareVersion);
	}

	@Test
	public void getsOneAttributeAndSeveral()
	{
		RSMProtocol.RSMAttribute model = rsm.GetAttribute(533);
		assertEquals((byte) 'S', (byte) model.type);
		assertEquals("DS4308", model.value);

		ArrayList<Integer> ids = new ArrayList<Integer>(List.of(20004, 533));
		List<RSMProtocol.RSMAttribute> attrs = rsm.GetAttributes(ids);
		assertEquals(FIRMWARE, attrs.get(0).value);
		assertEquals("DS4308", attrs.get(1).value);
	}

	@Test
	public void listsAttributeIdsUpToTheEndTag()
	{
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
}
