/*
 * Connects the SSI protocol layer to a Bluetooth scanner reached through a binder service that is
 * looked up by name. Outgoing bytes go through BTOutputStream to the service's BTWrite. Incoming
 * bytes arrive on the callback's OnData, are written into a connected pipe, and are read back by
 * BTInputStream, which waits on the pipe's monitor. Connection notifications become messages to a
 * main-looper handler that informs every registered NotifyScannerCallback. The service proxy,
 * messenger, active transport and scanner are static, so the constructor installs the instance
 * that callbacks route to and CloseSSITransPort clears them.
 */
package com.symbol.scanning.ssi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.symbol.scanning.Scanner;
import com.symbol.scanning.Scanner.Debug;
import com.symbol.scanning.Scanner.ScannerExceptions;
import com.symbol.scanning.ScanningService.IBTAsyncDataCallback;
import com.symbol.scanning.ScanningService.IBTScannerService;
import com.symbol.scanning.ssi.SSIProtocol.SSIProtocolContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Class for Symbol Bluetooth SSI Scanner.<BR>
 */

public class BTSSITransport extends SSITransport {

	private static final String TAG = "BTSSIScannerTransport";

	/**
	 * Scanner passed to connection-change listeners; set by the constructor and cleared by
	 * CloseSSITransPort, so notifications after close report a null scanner.
	 */
	protected static Scanner m_Scanner = null;

	/**
	 * Instance that the static callback forwards data and notifications to; while it is null, both
	 * are dropped, and isScannerConnected reports true whenever it is set.
	 */
	protected static BTSSITransport m_Transport = null;

	/**
	 * Binder proxy to the Bluetooth scanner service; stays null until connectToBTService finds the
	 * service, and once set it stops connectToBTService from registering again.
	 */
	public static IBTScannerService ibt = null;

	//Messenger used for getting Events from BTService to Scanning Service
	public static Messenger m_BTMessnger = null;

	/**
	 * Registered with the service in connectToBTService; it runs on binder threads and only
	 * forwards to whichever transport is current.
	 */
	private static IBTAsyncDataCallback callback = new IBTAsyncDataCallback.Stub() {

		@Override
		public void OnData(byte[] data) throws RemoteException {
			if(m_Transport != null) {
				m_Transport.OnData(data);
			}
		}

		@Override
		public void BTNotification(int iNotificationID) throws RemoteException {
			Log.i(TAG, "BTNotification("+m_Transport+"): " + iNotificationID);
			if(m_Transport != null) {
				m_Transport.BTNotification(iNotificationID);
			}
		}
	};
    /**
     * BTNotification uses the service's notification ID directly as the message code, so these
     * values must match the IDs the service sends.
     */
    public static final int MSG_BTSCANNER_CONNECTED = 3;
    public static final int MSG_BTSCANNER_DISCONNECTED= 4;


	/**
	 * Bound to the main looper, so listener callbacks run on the main thread whichever thread
	 * posted the message; codes other than these two are only logged.
	 */
	public static Handler m_BTMessageHandler =  new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Debug.LogInfo(TAG,"Msg received +"+msg.what);
			switch(msg.what) {
				case MSG_BTSCANNER_DISCONNECTED:
					Debug.LogInfo(TAG,"BT Scanner Disconnected");
					if (!m_NotifyList.isEmpty())
					{
						for(NotifyScannerCallback n: m_NotifyList)
						{
							n.onConnectionChange(m_Scanner, false);

						}
					}
					break;
				case MSG_BTSCANNER_CONNECTED:
					Debug.LogInfo(TAG,"BT Scanner Connected");
					if (!m_NotifyList.isEmpty())
					{
						for(NotifyScannerCallback n: m_NotifyList)
						{
							n.onConnectionChange(m_Scanner, true);

						}
					}
					break;
			}
		}
	};

	/**
	 * Starts Scanner Event Monitoring
	 */
	public static void startEventMonitor(Scanner.ScannerInfo si) {
		connectToBTService();
	}

	/**
	 * Stops Scanner Event Monitoring
	 * @hide
	 */
	public static void stopEventMonitor(Scanner.ScannerInfo si) {
	}

	/**
	 * Does nothing while ibt is set. Otherwise it looks up the service, creates the messenger and
	 * registers the callback with the connected scanner value, or with -1 if that query throws. If
	 * the lookup fails, the error is logged and ibt stays null rather than an exception reaching
	 * the caller.
	 */
	private static void connectToBTService() {
		Debug.LogInfo(TAG,"connectToBTService+");
		if (null == ibt) {

			try {
				ibt = IBTScannerService.Stub.asInterface(ServiceManager.getService("BTScannerService"));

				if (ibt != null) {
					Debug.LogInfo(TAG,"connect from Service, Service Init Suceess");
					m_BTMessnger = new Messenger(m_BTMessageHandler);
					int connectedscanner = -1;
						try{
							Debug.LogInfo(TAG,"calling getConnectedScanner()");
							connectedscanner = ibt.getConnectedScanner();
				        	}catch(Exception e)
						{
							Debug.LogError(TAG,"getConnectedScanner() ERROR"+e);
						}
					Debug.LogInfo(TAG,"getConnectedScanner() return value is 2(RS6000) or 3(DS3678). In this case it is "+connectedscanner);
					ibt.RegisterCallback(callback, connectedscanner);
				}
			} catch (Exception e) {
				Debug.LogError(TAG,"BTSSIService Not Found " + e);
			}
		}
	}

	/**
	 * Only drops the local references, so the next connectToBTService looks the service up and
	 * registers the callback again.
	 */
	private static void disconnectFromBTService() {
		if (ibt != null) {
			Debug.LogInfo(TAG,"Disconnect from Service");
			try {
				m_BTMessnger = null;
				ibt = null;
				Debug.LogInfo(TAG,"messenger was unset.");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private InputStream mInputStream = null;

	private OutputStream mOutputStream = null;

	/**
	 * Carries bytes from the binder callback thread to the SSI reader; the constructor connects
	 * the two ends before the service is contacted.
	 */
	private PipedInputStream  mDataPipeIn = new PipedInputStream();
	private PipedOutputStream mDataPipeOut = new PipedOutputStream();

	/**
	 * Checks whether a Bluetooth scanner is connected
	 * @return true, if a transport already exists or a Bluetooth scanner of the given type is connected
	 */
	public static boolean isScannerConnected(Scanner.ScannerInfo si) {
		// Starts as true, so an existing transport counts as connected without querying the
		// service. For the two Bluetooth types, zero connection objects gives false; if ibt is
		// still null, the call throws, which is caught and also gives false.
		boolean retv = true;
		if(m_Transport == null) {
			switch(si.scannerType) {
			case SCANNER_BLUETOOTH_RS6000:
			case SCANNER_BLUETOOTH_DS3678:
				connectToBTService();
				try {
					int num = ibt.getNumberofConnectionObjects();
					if(num > 0) {
						Debug.LogInfo(TAG,"Number of BT Scanners " + num);
					}
					else {
						retv = false;
					}
				}
				catch(Exception e) {
					Debug.LogError(TAG,"BTScanner getInfo " + e);
					retv = false;
				}
				break;

			default:
				Debug.LogInfo(TAG,"FW update not supported for "+ si.scannerType);
				retv = false;
				break;
			}
		}
		return retv;
	}

	/**
	 * Constructor
	 */
	public BTSSITransport(Scanner scanner) {
		super(scanner);
		Debug.LogInfo(TAG,"BTSSITransport +");
		m_Scanner = scanner;
		// The instance becomes the callback target before connecting, so data arriving right after
		// registration reaches it.
		m_Transport = this;

		mInputStream = new BTInputStream();
		mOutputStream = new BTOutputStream();
		try {
			mDataPipeOut.connect(mDataPipeIn);
		} catch (IOException e) {
			Log.e(TAG,"Pipe could not be connected.");
		}
		connectToBTService();
	}

	/**
	 * Initializes SSI transport
	 * @param pc SSI Protocol context
	 * @return true, if the transport was initialized
	 * @throws ScannerExceptions
	 */
	@Override
	public boolean InitTransPortObject(SSIProtocolContext pc,int iBaudRate) throws ScannerExceptions {
		Debug.LogInfo(TAG,"InitTransPortObject +");
		connectToBTService();
		if(ibt != null) {
			try {
				// The service is asked to start its connection before the base class initializes
				// the protocol; a RemoteException here is ignored and left to the base
				// initialization to surface.
				ibt.startConnection();
			} catch (RemoteException e) {
			}
		}
		boolean fret = super.InitTransPortObject(pc,iBaudRate);
		// On failure the service references are dropped, so a later attempt looks the service up
		// afresh.
		if(fret == false) {
			disconnectFromBTService();
		}
		return fret;
	}

	/**
	 * Opens the Bluetooth port and starts the serial port
	 * @throws ScannerExceptions
	 * @return true, if successful
	 */
	@Override
	public boolean startSerialPort() throws ScannerExceptions {
		Debug.LogInfo(TAG,"Bluetooth SSI Scanner");
		boolean fret = false;
		try {
			// OpenBTPort only installs the Bluetooth streams; the base serial port is started only
			// when that succeeds.
			fret = OpenBTPort();
			if(fret == false)
				Debug.LogError(TAG,"OpenBTPort Failed");
		} catch(Exception e) {
			Debug.LogError(TAG,"OpenBTPort Failed: " + e);
			throw new ScannerExceptions(14);
		}
		if (true == fret)
		{
			fret = super.startSerialPort();
		}

		return fret;
	}

	/**
	 * Stops the serial port
	 */
	@Override
	public void stopSerialPort() {
		super.stopSerialPort();
	}

	/**
	 * Closes SSI transport.
	 */
	@Override
	public void CloseSSITransPort() {
		Debug.LogInfo(TAG,"CloseSSITransPort+");
		// Streams are closed and service references dropped before the statics are cleared, so
		// callbacks arriving afterwards find no transport and are ignored.
		CloseBTPort();
		disconnectFromBTService();
		m_BTMessnger = null;
		m_Transport = null;
		m_Scanner = null;
		super.CloseSSITransPort();
	}

	/**
	 * Requires ibt; if m_Input is already set, the existing streams are kept rather than replaced.
	 */
	private boolean OpenBTPort() throws IOException, RemoteException {
		boolean retv = true;

		Debug.LogInfo(TAG,"Calling OpenBTPort here ");
		if(ibt != null) {
			if(m_Input != null ) {
				Debug.LogInfo(TAG,"Port already opened... ");
			}
			else {
				m_Input = mInputStream;
				m_Output = mOutputStream;
			}
		}
		else {
			Debug.LogError(TAG,"ibt is null");
			retv = false;
		}
		return retv;
	}

	/**
	 * Each stream reference is cleared only when its close succeeds.
	 */
	private void CloseBTPort() {
		Debug.LogInfo(TAG,"Calling CloseBTPort here ");
		if (m_Input != null)
		{
			try {
				m_Input.close();
				m_Input = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (m_Output != null)
		{
			try {
				m_Output.close();
				m_Output = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes under the pipe's monitor and calls notifyAll to wake a BTInputStream reader waiting
	 * in its one-second wait loop.
	 */
	public void OnData(byte[] data) {
		try {
			synchronized (mDataPipeIn) {
				mDataPipeOut.write(data, 0, data.length);
				mDataPipeIn.notifyAll();
			}
		} catch (IOException e) {
			Log.e(TAG,"Pipe could not be connected.");
		}
	}

	public void BTNotification(int iNotificationID) {
		try {
			Message m = Message.obtain(m_BTMessageHandler,iNotificationID);
			// The Messenger wraps m_BTMessageHandler, so the ID is handled on the main thread.
			// Without it (the service references were dropped), the message goes to the handler.
			if (m_BTMessnger != null)
				m_BTMessnger.send(m);
			else
				m.sendToTarget();
		} catch (RemoteException e) {
			Log.e(TAG,"Pipe could not be connected.");
		}

	}

	/**
	 * Only the array form of write forwards bytes to the service; a result of -1, or an exception
	 * from BTWrite, becomes an IOException for the protocol layer.
	 */
	public class BTOutputStream extends OutputStream {
		private static final String TAG = "BTOutputStream";

		@Override
		public void write(int oneByte) throws IOException {
			Debug.LogError(TAG,"write single byte....... ");
		}

		@Override
		public void write(byte[] b) throws IOException{
			int iNum = -1;
			try {
				iNum = ibt.BTWrite(b);
			} catch (Exception e) {
				Debug.LogError(TAG,"BTOutputStream write caught " + e);
			}
			if (-1 == iNum)
				throw new IOException();
		}

	}

	/**
	 * read(byte[]) is the path the SSI layer uses for incoming data from the pipe.
	 */
	public class BTInputStream extends InputStream {
		private static final String TAG = "BTInputStream";

		@Override
		public int read() throws IOException {
			return 0;
		}

		@Override
		public int read(byte[] b) throws IOException {
			int iNum = -1;
			try {
				try {
					synchronized (mDataPipeIn) {
						// Waits in one-second slices until the pipe holds data, then reads up to
						// b.length bytes, possibly fewer than one full packet.
						while(mDataPipeIn.available() == 0) {
							mDataPipeIn.wait(1000);
						}
					}
				}
				catch (InterruptedException e) {
				}
				iNum = mDataPipeIn.read(b, 0, b.length);

			} catch (Exception e) {
				Debug.LogError(TAG,"BTInputStream read caught " + e);
				// An IOException is raised only when nothing was read; otherwise the count read is
				// returned.
				if (-1 == iNum)
					throw new IOException();
			}
			return iNum;
		}
	}
}
