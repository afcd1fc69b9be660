/*
 * Opens a serial device through the native library ssiserial_port and exposes it as Java streams.
 * The constructor passes the device's absolute path, baud rate and flags to the native open with
 * hardware flow control off, and wraps the returned descriptor in an input stream and an output
 * stream that share it. CloseSerial closes both streams, then calls the native close and returns
 * its result. The static initializer loads the library and sets its log level before any native
 * method runs.
 */
package com.symbol.scanning.ssi;

import com.symbol.scanning.Scanner;
import com.symbol.scanning.Scanner.Debug;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private static final String TAG = "sfu-SerialPort";

	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	public String AbsolutePath = null ;
	public SerialPort(File device, int baudrate, int flags)
			throws SecurityException, IOException {
		Debug.LogError(TAG, "device. getAbsolutePath " + device.getAbsolutePath() + " baud rate " + baudrate);
		AbsolutePath = device.getAbsolutePath();
		// A null descriptor becomes an IOException, so a constructed object has both streams.
		mFd = open(device.getAbsolutePath(), baudrate, flags, false);
		if (mFd == null) {
			Debug.LogError(TAG, "native open returns null");
			throw new IOException();
		}
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}
	public int  CloseSerial()
	{

		try { mFileOutputStream.close(); } catch (Exception e) { }
		try { mFileInputStream.close(); } catch (Exception e) { }
		// Nulled so the stream getters return null after closing.
		mFileOutputStream = null ;
		mFileInputStream = null ;
		return close();
	}
	public String getAbsolutePath()
	{
		return AbsolutePath ;
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}
	// JNI
	public native FileDescriptor open(String path, int baudrate, int flags,
			boolean hardwareflow);

	public native int close();
	
	public native int getTxQSize();

	public native void FlushData();
	public native void setRTS(boolean holdRTS);
	public native boolean getCTS();
	public native int WaitForCTS();
	public native void resetCTS();
	public native int PollInput();
	public  native boolean getRTS();
	public native int WaitForTxEmpty();
	public native boolean setBaudrate(int baud);

	public static native int getVIDPID();

	public static native void setLogDebugLevel(int val);
	static {
		System.loadLibrary("ssiserial_port");
		setLogDebugLevel(Scanner.Debug.getJniDebugLevel());
	}
}
