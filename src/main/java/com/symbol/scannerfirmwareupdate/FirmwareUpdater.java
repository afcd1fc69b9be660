/*
 * Drives a scanner firmware update from a file and reports progress to a caller-supplied
 * StatusCallback. startFirmwareUpdate opens the scanner into the shared m_Scanner field and starts
 * UpdateFirmwareTask, which holds a partial wake lock while the scanner library streams the file.
 * Library progress is republished through publishProgress, and onProgressUpdate maps it to
 * UpdateStatus events carrying Error codes. The task records the outcome in m_ErrorCode and
 * m_FirmwareUpdateFinished, then releases the scanner. CheckFirmwareTask and checkCanUpdate read
 * those fields to compare the scanner's reported firmware version with the file name, and
 * getFirmwareVersion reads the version over a short-lived connection.
 */
package com.symbol.scannerfirmwareupdate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.symbol.scanning.Scanner;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FirmwareUpdater {
	
	/**
	 * Receives every status report: progressType is an UpdateStatus constant, and progressData is
	 * a progress count, zero or an Error code depending on the event.
	 */
	public interface StatusCallback {
		public void onUpdateEvent(int progressType, int progressData);
	}
	
	public static final String TAG = "FirmwareUpdater";
	
	/**
	 * Number of characters of the file name, counted from index 1, that checkCanUpdate compares
	 * against the firmware version string.
	 */
	private static final int FIRMWARE_NAME_LENGTH = 15;
	private static final int FIRMWARE_PRODUCTNAME_LENGTH = 4;
	/**
	 * Length of the product code that starts at index 1 of the file name; checkCanUpdate and
	 * getModelName both use it.
	 */
	private static final int PRODUCT_NAME_LENGTH=4;
	
	private StatusCallback m_ServiceCallback = null;
	/**
	 * Open scanner handle shared by the connect methods, both tasks and getFirmwareVersion; while
	 * it is non-null, the connect loops skip opening again.
	 */
	private Scanner m_Scanner = null;
	private Context m_Context = null;
	/**
	 * Set by startFirmwareUpdate just before the task starts and cleared in the task's finally
	 * block, so a second start is rejected while an update runs.
	 */
	private boolean m_UpdateInProgress = false;
	/**
	 * True once updateFirmware has returned, even with an error code; checkCanUpdate clears it
	 * after its check.
	 */
	private boolean m_FirmwareUpdateFinished=false;
	private int m_ErrorCode = 0;
	/**
	 * Path of the firmware file last passed to the task, read later by checkCanUpdate.
	 */
	private String m_FileName="";	
	
	public FirmwareUpdater(Context context, StatusCallback callback) {
		m_Context = context;
		m_ServiceCallback = callback;
	}
	
	/**
	 * Makes a single connection attempt and releases the scanner straight after reading its info.
	 * A scanner that a running update holds is read as it is, neither reopened nor released.
	 * Returns null when no scanner opens.
	 */
	public String getFirmwareVersion() {
		
		String  firmwareVersion=null;
		// Reusing the held handle avoids opening a second connection while an update owns the
		// scanner.
		Scanner heldScanner = m_Scanner;
		if (heldScanner != null) {
			return heldScanner.getCurrentScannerInfo().firmwareVersion;
		}
		 if (connectScanner(false, 1)) {
		   	 if (m_Scanner != null) {
					
					Scanner.ScannerInfo scannerInfo = m_Scanner.getCurrentScannerInfo();
					// The info is read before the release, so the version taken below no longer
					// needs the handle.
					disconnectScanner();
					
					firmwareVersion=scannerInfo.firmwareVersion;
					
		   	 }
			
		 }
		 else{
		     Log.i(TAG, "Failed to connect the scanner.") ;
		 }
		 
		 return firmwareVersion;
		
	   
	   
	}
	
	/**
	 * Connects, then launches the update task and returns 0 at once; the outcome arrives later
	 * through the callback. A selectedScannerType of -1 opens the default scanner, and any other
	 * value looks up the id of a connected scanner of that type. If an update already holds
	 * m_Scanner, the connect loop makes no attempt and returns true, so the in-progress check that
	 * follows returns UPDATE_ALREADY_STARTED.
	 */
	public int startFirmwareUpdate(String fileName, boolean recoverymode, int selectedScannerType) {
	
		
		// Cleared so a code left from an earlier run does not carry into this run's results.
		m_ErrorCode = 0;

		if(selectedScannerType== -1){
			if (connectScanner(recoverymode, 1)) {

				if (m_UpdateInProgress) {
					return Error.UPDATE_ALREADY_STARTED;
				}
				m_UpdateInProgress = true;
				new UpdateFirmwareTask().execute(fileName);
			}else{
				return Error.SCANNER_NOT_CONNECTED;
			}
		}else{
			if (connectScanner(recoverymode, 1,selectedScannerType)) {

				if (m_UpdateInProgress) {
					return Error.UPDATE_ALREADY_STARTED;
				}
				m_UpdateInProgress = true;
				new UpdateFirmwareTask().execute(fileName);
			}else{
				return Error.SCANNER_NOT_CONNECTED;
			}
		}
		
		return 0;
	}
	
	/**
	 * Tries up to 'tries' times to open the default scanner, sleeping 3 s between attempts but not
	 * after the last, so tries=1 never sleeps. A library exception is only logged and the loop
	 * moves to the next attempt, while an interrupt stops retrying. Returns true when m_Scanner
	 * ends non-null, including when it was already open.
	 */
	private boolean connectScanner(boolean recoverymode, int tries) {
		Log.i(TAG, "connectScanner: " + recoverymode) ;
		// Sets the static Scanner flag before any open attempt; disconnectScanner resets it to
		// false.
		Scanner.bRecoveryMode = recoverymode;
		for (int i = 0; i < tries && m_Scanner == null; i++) {
			try {
				m_Scanner = Scanner.open(m_Context);
				if (m_Scanner == null) {
					if (i < tries-1) {
						Thread.sleep(3000);
					}
				}
			} catch (Scanner.ScannerExceptions e) {
				Log.e(TAG, "Failed to open scanner: " + e.toString());
			}catch (InterruptedException e) {
				break;
			}			
		}
		return (m_Scanner != null);
	}
	
/**
 * Uses the same retry loop as the two-argument form, but resolves the scanner id for
 * selectedScannerType on each attempt and opens that scanner.
 */
private boolean connectScanner(boolean recoverymode, int tries, int selectedScannerType) {
		Log.i(TAG, "connectScanner: " + recoverymode) ;
		Scanner.bRecoveryMode = recoverymode;
		for (int i = 0; i < tries && m_Scanner == null; i++) {
			try {
				int scanner_id=Scanner.getConnectedScannerId(selectedScannerType);
				m_Scanner = Scanner.open(m_Context,scanner_id);
				if (m_Scanner == null) {
					if (i < tries-1) {
						Thread.sleep(3000);
					}
				}
			} catch (Scanner.ScannerExceptions e) {
				Log.e(TAG, "Failed to open scanner: " + e.toString());
			}catch (InterruptedException e) {
				break;
			}			
		}
		return (m_Scanner != null);
	}
	
	/**
	 * Releases and drops the handle and resets the static recovery flag; returns false when no
	 * scanner was held.
	 */
	private boolean disconnectScanner() {
		Log.i(TAG, "disconnectScanner") ;
		Scanner.bRecoveryMode = false;
		if (m_Scanner != null) {
			m_Scanner.release();
			m_Scanner = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the scanner's firmware version off the UI thread, then reports a failure if the update
	 * did not finish cleanly and runs checkCanUpdate with that version.
	 */
	private class CheckFirmwareTask extends AsyncTask<Boolean, Void, String> {
	
		/**
		 * Stays "Unknown" when no scanner is held, and checkCanUpdate then searches that text for
		 * the product code.
		 */
		private String m_UpdatedFirmwareVersion = "Unknown";
		
		@Override
		protected String doInBackground(Boolean... params) {
			
			if (m_Scanner != null) {
				
				Scanner.ScannerInfo scannerInfo = m_Scanner.getCurrentScannerInfo();
				m_UpdatedFirmwareVersion = scannerInfo.firmwareVersion;

			}
			Log.i(TAG, "Firmware Version = " + m_UpdatedFirmwareVersion);
			return m_UpdatedFirmwareVersion;
		}
		
		@Override
		protected void onPostExecute(final String firmwareVersion) {
			// Failure means either updateFirmware never returned (finished flag false) or it
			// returned with a translated error; in both cases the stored code is sent with
			// UPDATE_FAILED.
			if (!m_FirmwareUpdateFinished || m_ErrorCode!=0) { // not successful
				
				Log.i(TAG, "Firmware download failed. Error: " + m_ErrorCode + ".");
				m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_FAILED, m_ErrorCode);
			}
			
			// Passes the field rather than the parameter; both hold the value doInBackground
			// returned.
			checkCanUpdate(m_UpdatedFirmwareVersion);
		}
	}
	
	/**
	 * Compares the product and version in the file name with the scanner's firmware string, and
	 * reports UPDATE_FINISHED only when they match and an update has just finished; otherwise it
	 * only logs. For example, file "/sdcard/XAAAC..." gives product "AAAC". If the firmware string
	 * contains "AAAC", the 15 characters from its last occurrence are compared, ignoring case,
	 * with the 15 file-name characters from index 1.
	 */
	private void checkCanUpdate(String firmwareVersion)
	{
	
			Log.i(TAG, "Checking for updated firmware (" + m_FileName + ", " + firmwareVersion + ")");
	   		
	   		// Strips any directory part; with no slash, lastIndexOf gives -1 and the whole name is
	   		// kept.
	   		String fileName = m_FileName.substring(m_FileName.lastIndexOf("/") + 1);
	   		// The product name follows the first character of the file name
	   		String fileProductName = fileName.substring(1, 1 + PRODUCT_NAME_LENGTH);
	   		Log.i(TAG, "File product (" + fileProductName + ")");

	   		if (firmwareVersion.contains(fileProductName)) {
	   			
	   			// Uses the last occurrence, so an earlier repeat of the product code in the
	   			// firmware string is skipped.
	   			int versionIdx = firmwareVersion.lastIndexOf(fileProductName);
	   			String versionName = firmwareVersion.substring(versionIdx, versionIdx + FIRMWARE_NAME_LENGTH);
	   			Log.i(TAG, "Comparing " + fileName + " and " + versionName);
	   			if (fileName.regionMatches(true, 1, firmwareVersion, versionIdx, FIRMWARE_NAME_LENGTH)) {
	   				if(m_FirmwareUpdateFinished)
	   				{
	   					Log.i(TAG, "New firmware downloaded");
	   					m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_FINISHED, 0);
	   					
	   				}
	   				else {
	   					Log.i(TAG, "Firmware version matches");
	   				}
	   			}
	   			else {
	   				Log.i(TAG, "Firmware " + m_FileName + " available");
	   			}
	   		}
	   		
	   		// Cleared on every path, so a later check without a new update cannot report
	   		// UPDATE_FINISHED again.
	   		m_FirmwareUpdateFinished=false;
	}
	
	private class UpdateFirmwareTask extends AsyncTask<String, Integer, Integer> {
		
		
		/**
		 * Adapts the scanner library's callback to AsyncTask: publishProgress hands each (type,
		 * info) pair to onProgressUpdate on the UI thread.
		 */
		public class UpdateStatusCallback implements Scanner.updateStatusCallback {
			@Override
			public void onUpdateEvent(final int progressType, final int progressInfo) {
				publishProgress(progressType, progressInfo);
			}
		}
		
		/**
		 * Takes a partial wake lock so the CPU keeps running during the update; returns null when
		 * the power service is unavailable, and releaseWakeLock accepts that null.
		 */
		PowerManager.WakeLock acquireWakeLock() {
		  	 PowerManager.WakeLock wl = null;
	         PowerManager pm = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);
	         if (pm != null) {
	            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SFUWakeLock");
	            wl.acquire();
	         }
	         return wl;
		}
		
		void releaseWakeLock(PowerManager.WakeLock wl) {
            if (wl != null) {
               wl.release();
            }
		}
		
		// Maps error codes reported by the scanner library to Error codes
		int translateError(int error){
			// Codes -1 to -6 map to specific Error values, and anything else, including 0, becomes
			// Error.UNKNOWN; for that reason doInBackground tests for 0 before translating.
			int translated= Error.UNKNOWN; 
			switch(error){
			
			case -1:
				translated =  Error.READING_FILE;
				break;
			case -2:
				translated =  Error.BAD_CRC;
				break;
			case -3:
				translated =  Error.UPDATE_FAILED;
				break;
			case -4:
				translated =  Error.INVALID_RECORD;
				break;
			case -5:
				translated =  Error.COMMUNICATION_FAILURE;
				break;
			case -6:
				translated =  Error.FILE_TOO_LARGE;
				break;
			}
			return translated;
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... progress) {

			// Expects the (type, count) pair sent by UpdateStatusCallback; shorter arrays are
			// ignored.
			if (progress.length>=2) {
				int progressType = progress[0];
				int count = progress[1];
				
				 // Type 0: a non-negative count is forwarded as CHECK_FIRMWARE progress, and a
				 // negative one is a library error sent as UPDATE_FAILED.
				 if (progressType ==	0) { // download
					 if (count >= 0) {
							 m_ServiceCallback.onUpdateEvent(UpdateStatus.CHECK_FIRMWARE, count);
					 }else {
						 	m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_FAILED, translateError(count));
					 }
				}
				else if (progressType ==	1) { // update
					// Type 1: count 0 marks the start and emits START_UPDATE, then
					// UPDATE_IN_PROGRESS with 0; positive counts are progress and negative ones
					// are errors.
					if (count == 0) {
						m_ServiceCallback.onUpdateEvent(UpdateStatus.START_UPDATE, 0);
						m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_IN_PROGRESS, 0);
					}
					else if (count > 0){
						m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_IN_PROGRESS, count);
				
					}
					else{
						m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_FAILED, translateError(count));
					}
						
				}
				else if (progressType ==	2) { // recovery
					// Type 2 always reports WAIT_FOR_REBOOT, with either 0 or a translated code;
					// every nonzero count, positive ones included, goes through translateError.
					if (count == 0) {
						
						m_ServiceCallback.onUpdateEvent(UpdateStatus.WAIT_FOR_REBOOT, 0);
					}
					else{
						m_ServiceCallback.onUpdateEvent(UpdateStatus.WAIT_FOR_REBOOT, translateError(count));
					}
				}
			}
        }
		
		@Override
		protected void onPostExecute(Integer result) {
			Log.i(TAG, "UpdateFirmwareTask onPostExecute");
			// Both branches send UPDATE_FINISHED; the data is 0 on success, or the Error code that
			// doInBackground returned.
			if (result == 0) {
				m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_FINISHED, 0);
			}
			else {
				m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_FINISHED, result);
			}
		}
		
		@Override
		protected Integer doInBackground(String... params) {

			// Stored in the field so checkCanUpdate can later take the product name from it.
			m_FileName = params[0];
			InputStream is = null;
			// Reset so that a failure before updateFirmware returns leaves the run marked
			// unfinished.
			m_FirmwareUpdateFinished=false;
		    PowerManager.WakeLock wakeLock = acquireWakeLock();

		      try {
		    	 // Returning here still runs the finally block, which releases the wake lock and
		    	 // clears m_UpdateInProgress; the disconnect after the try is not reached on this
		    	 // path.
		    	 if (m_FileName.isEmpty()) {
		    		m_UpdateInProgress = false;
		    		m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_FAILED, Error.INVALID_FILENAME);
		    		return Error.INVALID_FILENAME;
		    	 }

		    	 is = new FileInputStream(m_FileName);
		    	 // Maps the product code in the file name to the model string passed to
		    	 // updateFirmware; an unrecognised code gives an empty string.
		    	 String productName = getModelName(m_FileName);
		           		           	 
	    	     long startTime, stopTime;
	    	     startTime=System.currentTimeMillis();
	    	     
	    	     // progress arrives through UpdateStatusCallback, and the timing around this call
	    	     // covers the whole update.
	    	     // Library codes become Error codes here, like the codes set below.
	    	     int result = m_Scanner.updateFirmware(is, new UpdateStatusCallback(), productName);
	    	     m_ErrorCode = (result == 0) ? 0 : translateError(result);
			     if(m_ErrorCode!= 0)
			      Log.e(TAG, "FIRMWARE UPDATE FAILED: " +    m_ErrorCode);
				  stopTime=System.currentTimeMillis();
			      Log.i(TAG, "Firmware update took " + (stopTime- startTime) + "ms");
			      // Set even when m_ErrorCode is nonzero; CheckFirmwareTask checks both values to
			      // decide whether the update succeeded.
			      m_FirmwareUpdateFinished=true;
			     
		      }catch (FileNotFoundException ex) {
		         Log.i(TAG, "Unable to open file '" +  m_FileName + "'");
		         // Each exception path sets m_ErrorCode and reports UPDATE_FAILED here. It then
		         // still reaches onPostExecute through the return below, which reports
		         // UPDATE_FINISHED with the same code.
		         m_ErrorCode = Error.OPENING_FILE;
		         m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_FAILED, m_ErrorCode);
		      }catch (Scanner.ScannerExceptions scannerException) {
		            Log.i(TAG, "ScannerException during firmware update: " +   scannerException);
		            m_ErrorCode = Error.SCANNER_ERROR;
		            m_ServiceCallback.onUpdateEvent(UpdateStatus.UPDATE_FAILED, m_ErrorCode);
		      } finally {
		          if (is != null) {
		              try { is.close(); } catch (Exception e) {}
		          }
		          releaseWakeLock(wakeLock);
		          // Cleared on every exit, including exceptions and the early return, so a later
		          // startFirmwareUpdate can run.
		          m_UpdateInProgress = false;
		      }
		      // Releases the scanner so the next start or getFirmwareVersion opens a fresh
		      // connection.
		      disconnectScanner();
		      return m_ErrorCode;
    }
	
	  
	   /**
	    * Matches the four-character code at index 1 of the bare file name against a fixed table,
	    * ignoring case; for example, "/sdcard/xaabl..." gives "PL-3307". When nothing matches it
	    * returns an empty string.
	    */
	   private String getModelName(String fileName)
	   {
		     String modelName = "";
		     
		     fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		     
		     // The product code starts at the second character of the file name
		     if(fileName.regionMatches(true, 1, "AAAC", 0, PRODUCT_NAME_LENGTH)){
		    	 modelName = "RS507-";
		     }else if(fileName.regionMatches(true, 1, "AACS", 0, PRODUCT_NAME_LENGTH)){
		    	 modelName = "RS60x0-";
		     }else if(fileName.regionMatches(true, 1, "AABL", 0, PRODUCT_NAME_LENGTH)){
		    	 modelName = "PL-3307";
		     }else if(fileName.regionMatches(true, 1, "ADIS", 0, PRODUCT_NAME_LENGTH)){
		    	 modelName = "RS5000";
		     }
		     
		     return modelName;
	   }
	}
}
