/*
 * Adapts the SSI scanner to an external Bluetooth scanner. init builds the Bluetooth transport,
 * and builds an SSI protocol with fixed timeouts only when a scanner is already connected.
 * Otherwise init is deferred to onScannerConnect, which reruns it, cancels the connection timeout
 * and closes the pairing utility. While no scanner is connected, the pairing activity can be
 * opened together with a 45-second timeout that reports onEstablishConectionTimeout. Registered
 * BTScannerEventCallback listeners hear about enable failures and timeouts and are always called
 * outside the list lock.
 */
package com.symbol.scanning.ssi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.widget.Toast;

import com.symbol.scanning.Scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BTSSIScanner extends SSIScanner
{

	 private static final String TAG = "BTSSIScanner";
	 
	 /**
	  * Response waits in milliseconds, given to the SSI protocol when init builds it: 5,000 ms in
	  * general and 1,500 ms for parameter responses.
	  */
	 private static final int BT_RESPONSE_TIMEOUT = 5000;		// 5 seconds
	 private static final int BT_PARAM_RESPONSE_TIMEOUT = 1500;	// 1.5 seconds

		public BTSSIScanner(Context context)
		{
			super(context);
			
			Scanner.Debug.LogInfo(TAG, "BTSSIScanner+");

			// Marks the scanner as external and externally powered. m_Handler targets the main
			// looper so the toast can be posted from any thread.
			m_bExternalScanner = true;
			m_bExternalPower = true;
			
			m_Handler = new Handler(context.getMainLooper());
		}

		public static void staticInitializer(Scanner.ScannerInfo si)
		{
			// nothing to do for now
		}
		
		/**
		 * These static hooks only forward the same ScannerInfo to BTSSITransport;
		 * staticInitializer does nothing.
		 */
		public static void startEventMonitor(Scanner.ScannerInfo si)
		{
			BTSSITransport.startEventMonitor(si);
		}
		
		public static void stopEventMonitor(Scanner.ScannerInfo si)
		{
			BTSSITransport.stopEventMonitor(si);
		}
		
		public static boolean isScannerConnected(Scanner.ScannerInfo si)
		{
			return BTSSITransport.isScannerConnected(si);
		}
		
		
		
		/**
		 * Set by init when no scanner was connected; it tells onScannerConnect to run init again
		 * once one is.
		 */
		private boolean m_bReInit = false;
		private boolean m_bReEnable = false;

		@Override
		protected void init() throws Scanner.ScannerExceptions
		{
			// The transport is created once and kept, so the second init from onScannerConnect
			// reuses it.
			if (m_ssiTransPort == null)
				m_ssiTransPort = new BTSSITransport(this);
			
			if (isScannerConnected(null)) {
				if (m_ssiProtocol == null)
				{
					m_ssiProtocol = new SSIProtocol();
					// Baud-rate negotiation is off for this link. The protocol is built only once,
					// so these settings survive repeated init calls.
					m_ssiProtocol.m_bNegotiateBaudRate = false;
					m_ssiProtocol.m_bUseBestBaudRate = false;
					m_ssiProtocol.m_iResponseTimeout = BT_RESPONSE_TIMEOUT;
					m_ssiProtocol.m_iParamResponseTimeout = BT_PARAM_RESPONSE_TIMEOUT;
				}
				
				super.init();
				m_bReInit = false;
			} else {
				// With no connection, no protocol is built and super.init is not called; only a
				// fixed model name is set and the real init waits for a connection.
				m_szModel = "RS507-Scanner";
				m_bReInit = true;
			}
		}

		@Override
		protected void onScannerConnect()
		{
			// A connection has arrived, so the pending 45-second timeout from
			// DisplayBTAddressBarcode must not fire.
			m_EstablishConectionTimeoutHandler.removeCallbacks(m_EstablishConectionTimeoutRunnable);
	
			if (m_bReInit)
			{
				try
				{
					// If this deferred init fails, listeners get onEnableFail. The pairing utility
					// is still closed and super.onScannerConnect still runs.
					init();
				} catch (Scanner.ScannerExceptions e)
				{
					Scanner.Debug.LogError(TAG, "init failed in onScannerConnect");
					e.printStackTrace();
					sendEnableFail();
				}
			}
			else {
					Scanner.Debug.LogInfo(TAG, "already initialized.");
				}
			
			CloseBTPairingUtility();
			super.onScannerConnect();
		}

		
		
		/**
		 * Built with no looper argument, so it runs on the looper of the thread that constructs
		 * this scanner; that thread must have a looper or construction throws.
		 */
		private Handler m_EstablishConectionTimeoutHandler = new Handler();

		private Handler m_Handler = null;
		
		// queue up a timer task
		private Timer m_Timer = null;
		/**
		 * The pending idle-disconnect task, kept so that a new schedule cancels the old one first
		 * and at most one stays active.
		 */
		private TimerTask m_ConnectionIdleTimerTask = null;
		
		
		private void scheduleConnectionIdleTimer()
		{
			CancelExistingConnectionIdleTimer();
			
			Scanner.Debug.LogInfo(TAG, "scheduling idle timer");
			
			// The task fires after 60 * 10 * 1000 = 600,000 ms, ten minutes, and runs on the
			// Timer's own thread, not on the main looper.
			m_ConnectionIdleTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// disconnect the scanner 
					Scanner.Debug.LogInfo(TAG, "disconnecting..");
					disconnectBTSSIScanner();
				}
			};
			
			// schedule a 10-minute timer...
			m_Timer.schedule(m_ConnectionIdleTimerTask, 60 * 10 * 1000);
		}

		private void CancelExistingConnectionIdleTimer()
		{
			// cancel any existing task
			Scanner.Debug.LogInfo(TAG, "cancelling idle timer");
			if (m_ConnectionIdleTimerTask != null)
			{
				m_ConnectionIdleTimerTask.cancel();
				m_ConnectionIdleTimerTask = null;
			}
			
			// purge takes cancelled tasks out of the timer queue, so repeated rescheduling does
			// not pile them up.
			if (m_Timer != null)
				m_Timer.purge();
		}
		
		public void disconnectBTSSIScanner( )
		{
			Scanner.Debug.LogInfo(TAG, "trying to disconnect");	

			// The disconnect is sent as a write-only, non-persistent RSM attribute.
			RSMProtocol.RSMAttribute rsmAttribute = new RSMProtocol.RSMAttribute();
			rsmAttribute.attribute = RSMCommand.ATTR_BT_DISCONNECT;
			rsmAttribute.type = (byte) 88;
			rsmAttribute.bRead = false;
			rsmAttribute.bWrite = true;
			rsmAttribute.bPersistent = false;
			// Nothing is sent when the byte stream cannot be built or no RSM protocol exists. In
			// the second case nothing is logged either, and the outcome is never returned to the
			// caller.
			if (rsmAttribute.generateByteStream()) {
				if (m_ssiRSMProtocol != null) {

					if (m_ssiRSMProtocol.SetAttribute(rsmAttribute)) {
						Scanner.Debug.LogInfo(TAG, "SetAttribute RSMCommand.ATTR_BT_DISCONNECT was successful.");		

					} else {
						Scanner.Debug.LogError(TAG, "SetAttribute RSMCommand.ATTR_BT_DISCONNECT was failed.");
					}
				}		
			} else {
				Scanner.Debug.LogError(TAG, "generateByteStream of RSMCommand.ATTR_BT_DISCONNECT was failed.");
			}

		}

		private void StartBTPairingUtility()
		{
			Scanner.Debug.LogInfo(TAG, "sending StartBTPairingUtility");
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.symbol.btapp", "com.symbol.btapp.BTActivity"));
			// NEW_TASK is required because mContext need not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The check runs first, so a device without the pairing activity skips the launch
			// instead of throwing ActivityNotFoundException.
			if (isCallable(intent)) {
				mContext.startActivity(intent);
			}
		}
		
		private boolean isCallable(Intent intent) {
			List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			// True when at least one activity resolves for the intent.
			return list.size() > 0;
		}
		
		private static final String ACTION_CLOSE = "com.symbol.btapp.CloseBTPairingUtility";
		private void CloseBTPairingUtility()
		{
			Scanner.Debug.LogInfo(TAG, "sending CloseBTPairingUtility");
			Intent intent = new Intent();
			intent.setAction(ACTION_CLOSE);
			
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// A plain broadcast with the default category. If no receiver is registered for
			// ACTION_CLOSE, it is simply dropped.
			mContext.sendBroadcast(intent);
		}
		
		// Will display connection toast
		private void DisplayBTAddressBarcode()
		{
			// Tell the user that the pairing utility will be started
			if (m_Handler != null)
			{
				m_Handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						int duration = Toast.LENGTH_LONG;
						CharSequence text = "Bluetooth Scanner is not connected, Therefore BTPairing Utility will be started.";
						Toast toast = Toast.makeText(mContext, text, duration);
						toast.show();
					}
				});
			}
			
			// Seconds to wait for a connection; 45 * 1000 = 45,000 ms below.
			int iEstablishConnectionTime = 45;
			// The pairing activity opens one second after the toast is posted. This Handler binds
			// to the calling thread's looper.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{	
					StartBTPairingUtility();
				}
			}, 1000);
			
			// Armed together with the launch, so the 45 s count includes the 1 s launch delay;
			// onScannerConnect cancels it.
			m_EstablishConectionTimeoutHandler.postDelayed(m_EstablishConectionTimeoutRunnable, iEstablishConnectionTime * 1000);
		}
		
		private Runnable m_EstablishConectionTimeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				Scanner.Debug.LogInfo(TAG, "m_EstablishConectionTimeoutRunnable is running.");
			 	// On timeout, listeners are told first, then the pairing utility is asked to
			 	// close.
			 	sendEstablishConectionTimeout();
			 	CloseBTPairingUtility();	
			}
		};
		
		
		@Override
		public void release()
		{
			super.release();
			Scanner.Debug.LogInfo(TAG, "release ");
		}
		
		private void sendEnableFail() {
			// Copies the listeners under the lock and calls them outside it, so a callback can
			// register or unregister without a ConcurrentModificationException.
			ArrayList<BTScannerEventCallback> tempBTScannerEventCallbacks = new ArrayList<BTSSIScanner.BTScannerEventCallback>();
			
			synchronized (m_BTScannerEventCallbacks) {
			for (BTScannerEventCallback b : m_BTScannerEventCallbacks) {
				tempBTScannerEventCallbacks.add(b);
			}
			}
			
			for (BTScannerEventCallback b : tempBTScannerEventCallbacks) {
				b.onEnableFail();
			}
		}
		
		private void sendEstablishConectionTimeout() {
			// Uses the same copy-then-call pattern as sendEnableFail.
			ArrayList<BTScannerEventCallback> tempBTScannerEventCallbacks = new ArrayList<BTSSIScanner.BTScannerEventCallback>();
			
			synchronized (m_BTScannerEventCallbacks) {
			for (BTScannerEventCallback b : m_BTScannerEventCallbacks) {
				tempBTScannerEventCallbacks.add(b);
			}
			}
			
			for (BTScannerEventCallback b : tempBTScannerEventCallbacks) {
				b.onEstablishConectionTimeout();
			}
		}
		
		/**
		 * Every method that reads or changes this list guards it with the list's own monitor.
		 */
		private ArrayList<BTScannerEventCallback> m_BTScannerEventCallbacks = new ArrayList<BTSSIScanner.BTScannerEventCallback>();
		
		public interface BTScannerEventCallback {
			
			/**
			 * This is a callback that will notify you about failed BT enable.
			 */
			public void onEnableFail();
			/**
			 * This is a callback that will notify you about time out for establishing a connection with the scanner.
			 */
			public void onEstablishConectionTimeout();			
		}
		
		/**
		 * Register a callback for receiving events.
		 * 
		 * @param callback
		 *            Your callback implementation
		 * @see BTScannerEventCallback
		 */
		public void registerBTScannerEventCallback(BTScannerEventCallback callback) {
			boolean bAdd = true;
			
			synchronized (m_BTScannerEventCallbacks) {
				
			for (int i = 0; i < m_BTScannerEventCallbacks.size(); i++) {
				// Compared by identity, so registering the same object twice keeps a single entry.
				if (m_BTScannerEventCallbacks.get(i) == callback) {
					bAdd = false;
					break;
				}
			}
			if (bAdd)
				m_BTScannerEventCallbacks.add (callback);
			}
		}

		/**
		 * Unregister a callback for receiving events.
		 * @param callback
		 *            Your callback implementation
		 * @see BTScannerEventCallback
		 */
		public void unregisterBTScannerEventCallback(BTScannerEventCallback callback) {
			boolean bRemove = false;
			int i;
			
			synchronized (m_BTScannerEventCallbacks) {
			
			for (i = 0; i < m_BTScannerEventCallbacks.size(); i++) {
				// Removes by the index found here. i is used only when bRemove is true, so an
				// unknown callback leaves the list unchanged.
				if (m_BTScannerEventCallbacks.get(i) == callback) {
					bRemove = true;
					break;
				}
			}
			if (bRemove)
				m_BTScannerEventCallbacks.remove (i);
			}
		}
}
