/*
 * Runs a scanner firmware update on request and reports how it goes. Requests arrive through the
 * bound ISFUService binder or through a broadcast that needs a permission. Both paths check that
 * the file exists and is readable, post the work to the main looper one second later and return at
 * once. FirmwareUpdater reports back through onUpdateEvent, which sends each event to a status
 * notification, the registered remote callbacks and a status broadcast. Version queries also run
 * on the main looper while the calling binder thread blocks for the answer.
 */
package com.symbol.scannerfirmwareupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SFUService extends Service implements FirmwareUpdater.StatusCallback
{
	public final static String TAG = "SFUService";
	
	public SFUService()
	{
		Log.v(TAG, "SFU Service created.");
		// The updater gets this service both as its context and as its status callback, so all its
		// events come back through onUpdateEvent.
		m_FirmwareUpdater = new FirmwareUpdater(this, this);
	}
	
	private static final String UPDATE_REQUEST_ACTION = "com.symbol.scannerfirmwareupdate.START_UPDATE";
	// Held by the apps that may ask for an update (see AndroidManifest.xml)
	private static final String UPDATE_PERMISSION = "com.symbol.scannerfirmwareupdate.permission.START_UPDATE";
	
	/**
	 * Holds the remote clients registered through the binder. Binder calls and status reports can
	 * run on different threads, so the list is guarded by its own monitor. An entry whose remote
	 * call fails is dropped while reporting.
	 */
	private List<ISFUStatusCallback> m_Callbacks = new ArrayList<ISFUStatusCallback>();
	private boolean m_StartedByIntent = false;
	
	private boolean m_RecoveryMode = false;
	private String m_FileName = "";
	private String m_FirmwareVersion = "Unknown";
	private int m_SelectedScannerType = 0;
	
	private Context m_Context = null;
	
	private NotificationManager m_NotificationManager = null;
	/**
	 * Every notice uses this one id, so each progress, completion or failure notice replaces the
	 * one before it.
	 */
	public static final int NOTIFICATION_ID = 1545040;
	
	// Firmware Updater
	private FirmwareUpdater m_FirmwareUpdater = null;
	
	@Override
	public void onUpdateEvent(int updateType, int status)
	{
		reportStatusUpdate(updateType, status);
	}
	
	@Override
	public void onCreate()
	{
		m_Context = this;
		
		try
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(UPDATE_REQUEST_ACTION);
			
			// Only senders that hold UPDATE_PERMISSION can deliver the request broadcast. With a
			// null scheduler, onReceive runs on the main thread.
			registerReceiver(m_FirmwareUpdateRequestReceiver, filter, UPDATE_PERMISSION, null);
			m_NotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy()
	{
		Log.v(TAG, "onDestroy called");
		
		unregisterReceiver(m_FirmwareUpdateRequestReceiver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.v(TAG, "Service started");
		// The system does not recreate the service after killing it. Requests come through the
		// binder and the receiver, not through start intents.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.v(TAG, "onBind called");
		return m_Binder;
	}

	private ISFUService.Stub m_Binder = new ISFUService.Stub()
	{
		@Override
		public void registerStatusCallback(ISFUStatusCallback cb)
		{
			Log.i(TAG, "Register: " + cb);
			
			synchronized (m_Callbacks)
			{
				// A null callback is not stored, so the report loops never call through null.
				if (cb != null)
				{
					m_Callbacks.add(cb);
				}
			}
		}
		
		@Override
		public void deregisterStatusCallback(ISFUStatusCallback cb)
		{
			Log.i(TAG, "Deregister: " + cb);
			
			synchronized (m_Callbacks)
			{
				if (cb != null)
				{
					// Removing a callback that is not in the list leaves the list unchanged.
					m_Callbacks.remove(cb);
				}
			}
		}
		
		@Override
		public int startUpdate(String filename, boolean recoveryMode, int selectedScannerType)
		{
			Log.i(TAG, "startUpdate: " + filename);
			
			// This value is returned when the name is null or the file is missing or unreadable.
			// Otherwise the caller gets 0 once the work is posted. The update has not started yet,
			// so later failures arrive only through the callbacks.
			int status = Error.INVALID_FILENAME;
			
            if (filename != null && validateFirmwareFile(filename))
            	status = startFirmwareUpdate(filename, recoveryMode, selectedScannerType);
            else
            {
            	Log.e(TAG, "Invalid filename");
            }
            
            return status;
		}

		@Override
		public String queryFirmwareVersion()
		{
			Log.i(TAG, "queryFirmwareVersion");
			// Blocks this binder thread until the main looper has run the query.
			return getFirmwareVersion();
		}
	};

	/**
	 * Validate the Intent that has requested an update.
	 * @param intent
	 * @return
	 */
	private int validateUpdateIntentAndStart(Intent intent)
	{
		int status = Error.INVALID_FILENAME;
		Bundle b = intent.getExtras();
		// Without a filename extra the request stays INVALID_FILENAME, and the receiver reports it
		// as a failure.
		if (b != null && b.containsKey("filename"))
		{
			for (String key : b.keySet())
			{
				Log.i(TAG, "Bundle: " + key);
			}
			
			boolean recoveryMode = false;
			
            // Only the presence of the recovery key counts: any value, even false, turns recovery
            // mode on.
            if (b.containsKey("recovery") == true)
            {		                			
            	recoveryMode = true;
            }
            
            String filename = b.getString("filename");
            if (validateFirmwareFile(filename))
            {
            	// Intent requests carry no scanner type, so this overload passes -1. Any
            	// non-negative result is folded to 0, the value the receiver treats as started.
            	status = startFirmwareUpdate(filename, recoveryMode);
            	if (status >= 0)
            		status = 0;
            }
		}
		
		return status;
	}
	
	/**
	 * Verify that filename exists and is readable
	 * @param filename
	 * @return
	 */
	private boolean validateFirmwareFile(String filename)
	{
		Log.i(TAG, "Extras filename = " + filename);
		boolean valid = false;
		File f = new File(filename);
		// Both checks must pass. A file that exists but cannot be read is rejected here, and the
		// caller then reports INVALID_FILENAME.
		if (f.exists() && f.canRead())
			valid = true;
		else
			Log.i(TAG, "File " + filename + " exists=" + f.exists() + " canRead=" + f.canRead());
		
		return valid;
	}
	
    /**
     * Start the firmware update (in the background!)
     * @param filename
     * @param recoveryMode
     * @return
     */
    private int startFirmwareUpdate(String filename, boolean recoveryMode)
    {
        return startFirmwareUpdate(filename, recoveryMode, -1);
    }

    private int startFirmwareUpdate(String filename, boolean recoveryMode, int selectedScannerType)
    {
        m_FileName = filename;
        m_RecoveryMode = recoveryMode;
        m_SelectedScannerType = selectedScannerType;

        Runnable firmwareUpdateLauncher = new Runnable()
        {
            @Override
            public void run()
            {
                // This request's own values: a later request replaces the fields before this runs
                int err = m_FirmwareUpdater.startFirmwareUpdate(filename, recoveryMode, selectedScannerType);
                if (err < 0)
                {
                    reportUpdateFailure(err);
                }
            }
        };

        // The update runs one second later on the main looper, so the caller gets 0 before any
        // work starts. A negative code from FirmwareUpdater is reported afterwards as
        // UPDATE_FAILED through reportUpdateFailure.
        new Handler(m_Context.getMainLooper()).postDelayed( firmwareUpdateLauncher, 1000);

        return 0;
    }
	
    /**
     * Query the current firmware version (in the background!)
     * @return
     */
    private String getFirmwareVersion()
    {
        // Set by the query so the waiter can tell a finished query from a spurious wakeup, or from
        // a query that ended before the wait began.
        final AtomicBoolean done = new AtomicBoolean(false);
        Runnable firmwareQueryLauncher = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // If the query throws, the version falls back to "Unknown" and the waiter is
                    // still released.
                    m_FirmwareVersion = m_FirmwareUpdater.getFirmwareVersion();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception while querying firmware version: " + e);
                    e.printStackTrace();
                    m_FirmwareVersion = "Unknown";
                }
                
                // Here "this" is the runnable itself, the same monitor the caller waits on below,
                // so notifyAll reaches that wait.
                synchronized (this)
                {
                    done.set(true);
                    notifyAll();
                }
            }
        };
        
        // run the query on the main message queue, or at once when called on the main thread
        if (Looper.myLooper() == m_Context.getMainLooper())
            firmwareQueryLauncher.run();
        else
            new Handler(m_Context.getMainLooper()).post(firmwareQueryLauncher);

        // wait for the query to finish...
        synchronized (firmwareQueryLauncher)
        {
            // On the main thread the query has already run inline, so done is true and the loop is
            // skipped; waiting there would block the looper the query needs. An interrupt ends the
            // wait early, and the last stored version is returned.
            try
            {
                // the query may have finished before this wait starts
                while (!done.get())
                    firmwareQueryLauncher.wait();
            }
            catch (InterruptedException e)
            {
                // do nothing
            }
        }
        
        return m_FirmwareVersion;
    }

    
	private final BroadcastReceiver m_FirmwareUpdateRequestReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// If the Intent is a firmware update intent...
			Log.i(TAG, "Received intent: " + intent.toString());
			if (intent.getAction().equals(UPDATE_REQUEST_ACTION))
			{
				// validate the Intent and start the update...
				int status = validateUpdateIntentAndStart(intent);
				// 0 means the update was posted. Any other value, such as INVALID_FILENAME for a
				// missing file, is reported at once as UPDATE_FAILED.
				if (status == 0)
					m_StartedByIntent = true;
				else
					reportUpdateFailure(status);
			}
		}
	};
	

    private void showNotification(int percent_complete)
    {
	        // The progress notice sets no sound defaults, unlike the completion and failure
	        // notices, so repeated per-step updates stay silent.
	        Notification.Builder noti1 = new Notification.Builder(m_Context)
	        .setContentTitle(getResources().getString(R.string.name))
	        .setContentText(getResources().getString(R.string.progress) + " " + percent_complete + "%")
	        .setSmallIcon(R.drawable.icon1);

	        m_NotificationManager.notify(NOTIFICATION_ID, noti1.build());
    }
    
    private void showNotificationComplete()
    {
    	Notification.Builder noti1 = new Notification.Builder(m_Context)
    	.setContentTitle(getResources().getString(R.string.name))
    	.setContentText("Update is ok, Let the scanner to reboot").setSmallIcon(R.drawable.icon1)
    	.setDefaults(Notification.DEFAULT_SOUND);
    	
    	m_NotificationManager.notify(NOTIFICATION_ID, noti1.build());
    }
    
    private void showNotificationFailed()
    {
    	Notification.Builder noti1 = new Notification.Builder(m_Context)
    	.setContentTitle(getResources().getString(R.string.name))
    	.setContentText("Firmware update failed")
    	.setSmallIcon(R.drawable.icon1)
    	.setDefaults(Notification.DEFAULT_SOUND);

    	m_NotificationManager.notify(NOTIFICATION_ID, noti1.build());
    }
    
    private void hideNotification()
    {
    	m_NotificationManager.cancel(NOTIFICATION_ID);
    }
   
    private void reportUpdateFailure(int status)
    {
       // A local failure takes the same path as an UPDATE_FAILED event from FirmwareUpdater:
       // failure notice, callbacks, then broadcast.
       reportStatusUpdate(UpdateStatus.UPDATE_FAILED, status);
    }

    private void reportStatusUpdate(int updateStatus, int status)
    {
    	
        // Progress events carry the percentage in status and go only to the callbacks, the
        // progress notice and the every-25-percent broadcast. Every other event type takes the
        // branch below.
        if (updateStatus == UpdateStatus.UPDATE_IN_PROGRESS)
        {
        	reportStatusUpdatePercentComplete(status);
        	showNotification(status);
        }
        else
        {
        	if (updateStatus == UpdateStatus.UPDATE_FINISHED)
        	{
        		// For UPDATE_FINISHED, status 0 means success and any other code shows the failure
        		// notice. Types such as CHECK_FIRMWARE or WAIT_FOR_REBOOT show no notice but still
        		// reach the callbacks and the broadcast.
        		if(status == 0)
        			showNotificationComplete();
        		else
        			showNotificationFailed();
        	}
        	else if (updateStatus == UpdateStatus.UPDATE_FAILED)
        	{
        		showNotificationFailed();
        	}

            // if local listeners...
            if (m_Callbacks.size() > 0)
            {
                // notify them...
                synchronized (m_Callbacks)
                {
                    // Removing through the iterator drops a client whose process is gone without
                    // breaking the walk or throwing ConcurrentModificationException.
                    Iterator<ISFUStatusCallback> iter = m_Callbacks.iterator();
                    while (iter.hasNext())
                    {
                        ISFUStatusCallback cb = iter.next();
                        try
                        {
                            cb.onUpdateStatus(updateStatus, status);
                        }
                        catch (RemoteException e)
                        {
                            // the client is gone
                            iter.remove();
                        }
                    }
                }
            }
            
            // send the broadcast last
            sendFirmwareStatusIntent(updateStatus, status);
        }
        
        return;
    }

    /**
     * Example: percents 0, 25, 50, 75 and 100 are also broadcast, while 30 reaches only the
     * callbacks and the notification.
     */
    private void reportStatusUpdatePercentComplete(int percent)
    {
        // if local listeners are registered...
        if (m_Callbacks.size() > 0)
        {
            // notify them...
            synchronized (m_Callbacks)
            {
                Iterator<ISFUStatusCallback> iter = m_Callbacks.iterator();
                while (iter.hasNext())
                {
                    ISFUStatusCallback cb = iter.next();
                    try
                    {
                        cb.onUpdateStatus(UpdateStatus.UPDATE_IN_PROGRESS, percent);
                    }
                    catch (RemoteException e)
                    {
                        // the client is gone
                        iter.remove();
                    }
                }
            }
        }
        
        // Broadcast progress only at every 25 percent
        if ((percent % 25) == 0)
            sendUpdateProgressIntent(percent);

        return;
    }
    
    /**
     * Send a broadcast notification about the general firmware update status.
     * @param updateStatus
     * @param status The error code for success or failure
     */
    private void sendFirmwareStatusIntent(int updateStatus, int status)
    {
    	Intent i = new Intent();
    	// Progress uses the same action. Receivers tell the two broadcasts apart by their extras:
    	// STATUS and INFO here, PERCENT_COMPLETE there.
    	i.setAction("com.symbol.scannerfirmwareupdate.ACTION_STATUSUPDATE");
    	// Both values go out as decimal strings, so receivers must read them as string extras, not
    	// int extras.
    	i.putExtra("STATUS", Integer.toString(updateStatus));
    	i.putExtra("INFO", Integer.toString(status));
    	sendBroadcastAsUser(i, new UserHandle(UserHandle.USER_CURRENT_OR_SELF));
    }
    
    /**
     * Send a broadcast notification about the firmware update progress.
     * @param percentComplete
     */
    private void sendUpdateProgressIntent(int percentComplete)
    {
        Intent i = new Intent();
        i.setAction("com.symbol.scannerfirmwareupdate.ACTION_STATUSUPDATE");
        i.putExtra("PERCENT_COMPLETE", Integer.toString(percentComplete));
        sendBroadcastAsUser(i, new UserHandle(UserHandle.USER_CURRENT_OR_SELF));
    }
}
