package com.symbol.scannerfirmwareupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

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

	/** Runs the main looper until the callback hears updateStatus 5 or 6. */
	public boolean waitForEnd(long timeoutMs)
	{
		return idleUntil(() -> lastEvent() != null && lastEvent()[0] >= UpdateStatus.UPDATE_FINISHED, timeoutMs);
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
}
