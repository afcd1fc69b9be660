/*
 * Checks how SFUHost's update service fails when no scanner answers. setUp deletes the scanner's
 * port path before making the host, and each test then runs the binder or the update intent into a
 * missing file, a denied permission or an absent scanner.
 */
package com.symbol.scannerfirmwareupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** SFUService with nothing at the scanner's port. */
@RunWith(RobolectricTestRunner.class)
public class SFUServiceTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SFUHost host;

	@Before
	public void setUp() throws Exception
	{
		// Deleting the port path leaves no scanner reachable.
		new File(SFUHost.PORT).delete();
		host = new SFUHost();
		host.binder.registerStatusCallback(host.callback);
	}

	@Test
	public void startUpdateOfMissingFileReturnsInvalidFilename() throws Exception
	{
		// A missing file is refused at once with -6, and no status event reaches the callback.
		assertEquals(-6, host.binder.startUpdate(folder.getRoot() + "/missing.bin", false, -1));
		assertNull(host.lastEvent());
	}

	@Test
	public void updateIntentWithMissingFileBroadcastsFailure()
	{
		SFUHost.sendUpdateIntent(folder.getRoot() + "/missing.bin", false);
		assertTrue(SFUHost.idleUntil(() -> !SFUHost.statusBroadcasts().isEmpty(), 5000));

		Intent status = SFUHost.statusBroadcasts().get(0);
		// Broadcast extras are strings, so the status and code are compared as text.
		assertEquals("6", status.getStringExtra("STATUS"));
		assertEquals("-6", status.getStringExtra("INFO"));
		assertEquals(List.of("Firmware update failed"), SFUHost.notifications);
	}

	@Test
	public void updateIntentFromAppWithoutPermissionIsNotHeard()
	{
		// With the permission denied, the intent must go unheard, so no status broadcast follows.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(SFUHost.UPDATE_PERMISSION);
		SFUHost.sendUpdateIntent(folder.getRoot() + "/missing.bin", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SFUHost.statusBroadcasts().isEmpty());
	}

	@Test
	public void updateWithoutScannerReportsNotConnected() throws Exception
	{
		File firmware = folder.newFile("firmware.bin");
		// One SESSION_START record of length 5, so the file passes the record checks and the
		// failure comes from the absent scanner.
		Files.write(firmware.toPath(), new byte[] { 0, 5, 0x64, 0, 2 });

		assertEquals(0, host.binder.startUpdate(firmware.getPath(), false, -1));
		assertTrue(SFUHost.waitForEnd(20000));
		assertArrayEquals(new int[] { UpdateStatus.UPDATE_FAILED, Error.SCANNER_NOT_CONNECTED }, host.lastEvent());
	}

	@Test(timeout = 10000)
	public void queryWithoutScannerReturnsNull() throws Exception
	{
		// on the main thread itself, where the query runs at once
		assertNull(host.binder.queryFirmwareVersion());
		// host.query also gives null when no scanner answers.
		assertNull(host.query());
	}
}
