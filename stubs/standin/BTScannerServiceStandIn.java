package standin;

import com.symbol.scanning.ScanningService.IBTAsyncDataCallback;
import com.symbol.scanning.ScanningService.IBTScannerService;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the platform's Bluetooth scanner service, a host service that is not rebuilt here:
 * "BTScannerService" in the service manager, carrying bytes between the host and a Bluetooth
 * ScannerStandIn. Notifications: 4 when the scanner disconnects, 3 when it connects again.
 * One instance lives for the whole process, as the platform's service does.
 */
public class BTScannerServiceStandIn extends IBTScannerService.Stub implements ScannerStandIn.Link
{
	public static final int NOTIFY_CONNECTED = 3;
	public static final int NOTIFY_DISCONNECTED = 4;
	private static final long REBOOT_MS = 1000;

	private static final BTScannerServiceStandIn service = new BTScannerServiceStandIn();

	private volatile ScannerStandIn scanner;
	private volatile int scannerType = -1;
	private volatile boolean connected;
	private volatile IBTAsyncDataCallback callback;

	/** Registers the service with a connected scanner of the given type, or none (null). */
	public static BTScannerServiceStandIn register(ScannerStandIn scanner, int scannerType)
	{
		service.scanner = scanner;
		service.scannerType = scannerType;
		service.connected = scanner != null;
		if (scanner != null)
			scanner.setLink(service);
		ShadowServiceManager.addBinderService("BTScannerService", IBTScannerService.class, service);
		return service;
	}

	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public int getConnectedScanner()
	{
		return connected ? scannerType : -1;
	}

	@Override
	public void RegisterCallback(IBTAsyncDataCallback cb, int scannerType)
	{
		callback = cb;
	}

	@Override
	public void startConnection()
	{
	}

	@Override
	public int getNumberofConnectionObjects()
	{
		return connected ? 1 : 0;
	}

	@Override
	public int BTWrite(byte[] data)
	{
		if (!connected)
			return -1;
		scanner.receive(data, data.length);
		return data.length;
	}

	@Override
	public void send(byte[] data)
	{
		try
		{
			if (callback != null)
				callback.OnData(data);
		}
		catch (Exception e)
		{
			// the host side's trouble, as a binder call would report it
		}
	}

	@Override
	public void disconnect()
	{
		connected = false;
		notifyHost(NOTIFY_DISCONNECTED);
	}

	@Override
	public void reboot()
	{
		disconnect();
		Thread restart = new Thread(() -> {
			try
			{
				Thread.sleep(REBOOT_MS);
			}
			catch (InterruptedException e)
			{
				return;
			}
			connected = true;
			notifyHost(NOTIFY_CONNECTED);
		}, "BTScannerReboot");
		restart.setDaemon(true);
		restart.start();
	}

	private void notifyHost(int notification)
	{
		try
		{
			if (callback != null)
				callback.BTNotification(notification);
		}
		catch (Exception e)
		{
			// the host side's trouble, as a binder call would report it
		}
	}
}
