package com.symbol.scannerfirmwareupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.BTScannerServiceStandIn;
import standin.ScannerStandIn;
import standin.SerialLink;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host (not the product): creates SFUService in Robolectric and binds it
 * the way the platform would, with the default scanner's port pointed at a pty through its setting.
 * The caller's thread is the main thread, whose looper runs only while a wait here idles it.
 */
public class SFUHost
{
	/** The default scanner's port here: the host end of the stand-in's pty pair. */
	public static final String PORT = new File("target/tty-scanner").getAbsolutePath();
	public static final String STATUS_ACTION = "com.symbol.scannerfirmwareupdate.ACTION_STATUSUPDATE";
	public static final String UPDATE_ACTION = "com.symbol.scannerfirmwareupdate.START_UPDATE";
	/** What an app needs to ask for an update; the clients here hold it, as the platform grants it. */
	public static final String UPDATE_PERMISSION = "com.symbol.scannerfirmwareupdate.permission.START_UPDATE";

	/** The texts of the notifications posted, in order. */
	public static final List<String> notifications = new ArrayList<String>();
	private static Notification lastNotification = null;

	public final ISFUService binder;
	/** What the registered callback heard: {updateStatus, status} pairs. */
	public final List<int[]> events = new ArrayList<int[]>();

	public final ISFUStatusCallback callback = new ISFUStatusCallback.Stub()
	{
		@Override
		public void onUpdateStatus(int updateStatus, int status)
		{
			synchronized (events)
			{
				events.add(new int[] { updateStatus, status });
			}
		}
	};

	public SFUHost()
	{
		// A pty has no RTS/CTS lines
		ShadowSystemProperties.override("persist.scanner.0.port", PORT);
		ShadowSystemProperties.override("persist.scanner.0.HWhandshaking", "false");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UPDATE_PERMISSION);
		notifications.clear();
		lastNotification = null;
		SFUService service = Robolectric.buildService(SFUService.class).create().get();
		binder = ISFUService.Stub.asInterface(service.onBind(new Intent()));
	}

	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main looper's tasks one by one, moving its clock to each, until done holds; false
	 * after timeoutMs. Each notification that a task posts is noted.
	 */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMs)
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			if (!main.getNextScheduledTaskTime().isZero())
			{
				main.runOneTask();
				noteNotification();
				continue;
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs the main looper until a status broadcast tells UPDATE_FINISHED, or UPDATE_FAILED with no
	 * broadcast after it for two seconds; false after timeoutMs.
	 */
	public static boolean waitForEnd(long timeoutMs)
	{
		long[] last = { 0, System.currentTimeMillis() };
		return idleUntil(() -> {
			List<Intent> sent = statusBroadcasts();
			if (sent.size() != last[0])
			{
				last[0] = sent.size();
				last[1] = System.currentTimeMillis();
			}
			String status = sent.isEmpty() ? "" : sent.get(sent.size() - 1).getStringExtra("STATUS");
			return "5".equals(status) || "6".equals(status) && System.currentTimeMillis() - last[1] > 2000;
		}, timeoutMs);
	}

	/** Runs the main looper until a status broadcast tells UPDATE_FINISHED. */
	public static boolean waitForFinished(long timeoutMs)
	{
		return idleUntil(() -> statusBroadcasts().stream().anyMatch(i -> "5".equals(i.getStringExtra("STATUS"))), timeoutMs);
	}

	public int[] lastEvent()
	{
		synchronized (events)
		{
			return events.isEmpty() ? null : events.get(events.size() - 1);
		}
	}

	/** queryFirmwareVersion as a client calls it, off the main thread. */
	public String query() throws Exception
	{
		FutureTask<String> task = new FutureTask<String>(binder::queryFirmwareVersion);
		new Thread(task).start();
		if (!idleUntil(task::isDone, 30000))
			throw new IllegalStateException("queryFirmwareVersion did not return");
		return task.get();
	}

	public static void sendUpdateIntent(String filename, boolean recovery)
	{
		Intent intent = new Intent(UPDATE_ACTION).putExtra("filename", filename);
		if (recovery)
			intent.putExtra("recovery", true);
		context().sendBroadcast(intent);
	}

	/** The ACTION_STATUSUPDATE broadcasts sent so far. */
	public static List<Intent> statusBroadcasts()
	{
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if (STATUS_ACTION.equals(i.getAction()))
				sent.add(i);
		}
		return sent;
	}

	private static void noteNotification()
	{
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = nm == null ? null : shadowOf(nm).getNotification(SFUService.NOTIFICATION_ID);
		if (n != null && n != lastNotification)
		{
			lastNotification = n;
			notifications.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
	}

	/**
	 * The program's start: SFUHost query | update FILE [intent] [recovery] [type N] [deregister]
	 * [twice] [noscanner]. Runs SFUService in Robolectric with the scanner stand-in and prints what
	 * the service reports.
	 */
	public static void main(String[] args)
	{
		System.setProperty("sfu.request", String.join(" ", args));
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println("error: " + failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Start
	{
		@Test
		public void run() throws Exception
		{
			List<String> request = List.of(System.getProperty("sfu.request", "").trim().split("\\s+"));
			boolean recovery = request.contains("recovery");
			int type = request.contains("type") ? Integer.parseInt(request.get(request.indexOf("type") + 1)) : -1;

			boolean bluetooth = type == 2 || type == 3;
			boolean noScanner = request.contains("noscanner");
			ScannerStandIn scanner = new ScannerStandIn(bluetooth ? (type == 2 ? "RS6000" : "DS3678") : "DS4308", "PAAAAS00-001-R01");
			scanner.bootloader = recovery;
			BTScannerServiceStandIn.register(bluetooth && !noScanner ? scanner : null, type);
			new File(PORT).delete();
			SerialLink link = bluetooth || noScanner ? null : new SerialLink(scanner, PORT);
			try
			{
				SFUHost host = new SFUHost();
				host.binder.registerStatusCallback(host.callback);
				if (request.contains("deregister"))
					host.binder.deregisterStatusCallback(host.callback);
				if (request.get(0).equals("query"))
				{
					System.out.println("queryFirmwareVersion: " + host.query());
				}
				else if (request.get(0).equals("update") && request.size() > 1)
				{
					update(host, request, recovery, type);
				}
				else
				{
					System.out.println("usage: query | update FILE [intent] [recovery] [type N] [deregister] [twice] [noscanner]");
				}
			}
			finally
			{
				if (link != null)
					link.close();
			}
		}

		private static void update(SFUHost host, List<String> request, boolean recovery, int type) throws Exception
		{
			String file = request.get(1);
			if (request.contains("intent"))
			{
				System.out.println("sent START_UPDATE filename=" + file + (recovery ? " recovery" : ""));
				sendUpdateIntent(file, recovery);
				waitForEnd(200000);
			}
			else
			{
				int status = host.binder.startUpdate(file, recovery, type);
				System.out.println("startUpdate: " + status);
				if (status == 0 && request.contains("twice"))
				{
					// once the first update is under way
					idleUntil(() -> statusBroadcasts().size() >= 2, 30000);
					System.out.println("startUpdate again: " + host.binder.startUpdate(file, recovery, type));
					waitForFinished(200000);
				}
				else if (status == 0)
					waitForEnd(200000);
			}
			for (int[] event : host.events)
				System.out.println("onUpdateStatus: " + event[0] + " " + event[1]);
			for (Intent i : statusBroadcasts())
				System.out.println("ACTION_STATUSUPDATE: " + (i.hasExtra("PERCENT_COMPLETE")
						? "PERCENT_COMPLETE=" + i.getStringExtra("PERCENT_COMPLETE")
						: "STATUS=" + i.getStringExtra("STATUS") + " INFO=" + i.getStringExtra("INFO")));
			for (String text : notifications)
				System.out.println("notification: " + text);
			// The version query reads the default (serial) scanner.
			if (type != 2 && type != 3)
				System.out.println("queryFirmwareVersion: " + host.query());
		}
	}
}
