/*
 * Runs the firmware-update download exchange over the streams of an SSI transport while that
 * transport is suspended. init takes the streams, suspends the transport, starts a writer thread
 * fed through writeQ and a reader thread that cuts incoming bytes into frames on readQ, then sets
 * 9600 baud and negotiates a faster rate. sendData frames a command, hands it to the writer and
 * waits for the matching response frame, returning its status byte. waitandrelease waits for the
 * bootloader-ready byte, then release stops both threads and resumes the SSI transport. init must
 * run before sendData, which uses the reader thread.
 */
package com.symbol.scanning.ssi;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to handle scanner firmware update protocol communication. It suspends the SSI Transport
 * while in use and resumes it on release. FUD commands are written and responses read on separate threads.
 */

public class FUDTransport {
	
	private static final String TAG = "SSIScannerFUDTransport";
	private static final boolean DEBUG_ALL = false;

	protected SSITransport m_ssiTransPort = null;
	protected int m_iBaudRate = 9600;
	protected InputStream m_Input = null;
	protected OutputStream m_Output = null;
	protected ReaderThread m_ReaderThread = null;
	protected WriterThread m_WriterThread = null;
	public  BlockingQueue<ArrayList<Byte>> writeQ = null;
    public  BlockingQueue<ArrayList<Byte>> readQ = null;
    /**
     * Both worker loops run while this is true; init sets it before starting them and release
     * clears it.
     */
    protected volatile boolean m_bRunning = false;

    /**
     * Rate codes sent as the last byte of a CHANGE_BAUD command; the 76800 and 153600 codes are
     * never sent, because sendBaudRate rejects those rates.
     */
    private static final byte BAUD_9600 = 0;
    private static final byte BAUD_19200 = 1;
    private static final byte BAUD_38400 = 2;
    private static final byte BAUD_57600 = 3;
    private static final byte BAUD_76800 = 4;
    private static final byte BAUD_115200 = 5;
    private static final byte BAUD_153600 = 6;

	public FUDTransport() {
            // put on a SynchronousQueue blocks until the writer takes the frame, so sendData
            // cannot outrun the writer; readQ holds up to 10 response frames and is cleared before
            // each command.
            writeQ = new SynchronousQueue<ArrayList<Byte>>();
            readQ = new ArrayBlockingQueue<ArrayList<Byte>>(10);
    }
	
	/**
	 * List of commands
	 */
	public class Command
	{
		public static final byte PING = 0x01;
		public static final byte SESSION_START = 0x02;
		public static final byte SESSION_END = 0x03;	
		public static final byte DL_START = 0x04;
		public static final byte DL_BLOCK = 0x05;
		public static final byte DL_END = 0x06;
		public static final byte CHANGE_BAUD = 0x07;
		public static final byte ENTER_FAT = 0x08;
		public static final byte SESSION_INFO = 0x09;
		public static final byte JUMP_ADDRESS = 0x0A;
		public static final byte SET_GUID = 0x0B;
		public static final byte READ_SC = 0x0C;
	}
		
	/**
	 * List of Return Code values
	 */	
	public class ReturnValue
	{
		//Link layer errors
		public static final byte LL_OK = 0x00;
		public static final byte LL_STX_ERR = 0x12;
		public static final byte LL_LEN_ERR = 0x13;
		public static final byte LL_CHECKSUM_ERR = 0x14;
		public static final byte LL_INTERNAL_ERR = 0x15;
		public static final byte LL_OFFLINE_ERR = 0x16;
		public static final byte LL_PHY_ERR = 0x17;
		
		public static final byte LL_TIMEOUT_ERR = 0x11;

		//Secondary boot loader Warnings
		public static final byte D_WARNING_MAX =15;
		public static final byte D_OK =0x00;
		public static final byte D_SC_UNKNOWN =0x01;
		public static final byte D_SC_REL_RESIDENT =0x02;
		public static final byte D_BAUD_UNSUPPORTED =0x03;
		public static final byte D_MISSING_SCS =0x04;
		
		//Secondary boot loader Failures
		public static final byte D_FAIL_MIN =0x10;
		public static final byte D_BLK_SIZE_ERR =0x20;
		public static final byte D_ADDR_ERR =0x21;
		public static final byte D_CMD_SEQ_ERR =0x22;
		public static final byte D_DOWNLOAD_ERR =0x23;
		public static final byte D_SC_UNSUPPORTED_ERR =0x24;
		public static final byte D_SC_CRC_ERR =0x25;
		public static final byte D_WRITE_ADDR_ERR =0x26;
		public static final byte D_INTERNAL_ERR =0x27;
		public static final byte D_OP_ILLEGAL_ERR =0x28;
		public static final byte D_CMD_FORMAT_ERR =0x29;
		public static final byte D_STORED_CRC_ERR =0x2A;
		public static final byte D_INSTALLED_CRC_ERR =0x2B;
		public static final byte D_OVERLAPPING_SC_ERR =0x2C;
		public static final byte D_SC_DENIED =0x2D;
		public static final byte D_FLASH_ERR =0x40;

	}

	/**
	 * Returns 0x10000 minus the unsigned sum of iLength bytes starting at iOffset; for bytes 0x05
	 * and 0x10 the sum is 0x15 and the result is 0xFFEB.
	 */
	private int CalculateCheckSum(ArrayList<Byte> byStream,int iOffset,int iLength)
	{
		int iChkSum = 0;
		for(int i=iOffset;i<iLength + iOffset;i++ )
		{
			iChkSum = iChkSum + (byStream.get(i)&0xFF);
		}
		return 0xFFFF - iChkSum + 1;
	}

	/**
	 * Sends FUD commands to the scanner and sleeps until response
	 * @param byStream Command bytes
	 * @return status byte of the response
	 */
	public byte sendData(ArrayList<Byte> byStream){

		// Discards partial input and stale responses, so the next frame queued is the reply to
		// this command.
		m_ReaderThread.cleanBuffers();
		readQ.clear();
		
		// Frame layout is STX, length, payload, then a two-byte checksum. The length is the
		// payload size plus one, for example 6 for the 5-byte ping; the checksum covers the length
		// byte and the payload at indexes 1 to 6, giving a 9-byte frame.
		byStream.add(0,(byte) 0x02);
		byStream.add(1,(byte) (byStream.size() & 0xFF));
		int checksum = CalculateCheckSum(byStream, 1, byStream.size()-1);
		byStream.add(SSIProtocol.HiByte(checksum));
		byStream.add(SSIProtocol.LowByte(checksum));
				
		try {		    
			writeQ.put(byStream);
		} catch (Exception ex) {
			Log.e(TAG,"writeQ.put exception" + ex);
		}
		ArrayList<Byte> byResponse = null;

    	try {		    
    		// Waits up to 30 seconds; a timeout leaves byResponse null.
    		byResponse = readQ.poll(30000, TimeUnit.MILLISECONDS);
    	} catch (Exception ex) {
    		Log.e(TAG,"readQ.poll exception" + ex);
    	}
	    
	    byte value = 0;
		// The status byte is at index 7, so a missing response or one of eight bytes or fewer is
		// reported as LL_TIMEOUT_ERR.
		if (byResponse != null && byResponse.size() > 7) {
			value = byResponse.get(7);
		} else {
			Log.e(TAG,"Packet failed");
			value = ReturnValue.LL_TIMEOUT_ERR;
		}
	
	    return value;
	}

	/**
	 * Send Baud change command
	 * @param iBaudRate Baud rate
	 * @return true if successful
	 */
	private boolean sendBaudRate(int iBaudRate) {
		boolean result = false;
		final byte[]  setbaud =  { 0x00, 0x06, RSMCommand.FLASH_RECORD, 0x00, Command.CHANGE_BAUD };
		ArrayList<Byte> byStream = new ArrayList<Byte>();
		for (int i=0; i < setbaud.length; i++) {
			byStream.add(setbaud[i]);
		}

		switch (iBaudRate) {
		case 153600:
			return false;//Not supported
		case 115200:
			byStream.add(BAUD_115200);
			break;
		case 76800:
			return false;//Not supported
		case 57600:
			byStream.add(BAUD_57600);
			break;
		case 38400:
			byStream.add(BAUD_38400);
			break;
		case 19200:
			byStream.add(BAUD_19200);
			break;
		case 9600:
			byStream.add(BAUD_9600);
			break;
			
		default:
			return false;
		}
		if (sendData(byStream) == 0) {                     
			result = true;   
		}
		return result;
	}
	
	/**
	 * Negotiates Baud. It tries to send all possible Baud rate by one by one until any one succeeds.
	 * @return true if successful, false if all fail
	 */
	boolean NegotiateBaudRate() {

        // The two unsupported rates fail at once without a frame, so 115200 is the first rate
        // actually sent; if its status is nonzero, 57600 is tried next, and so on down to 9600.
        int[] aiBaudRates = {153600, 115200, 76800, 57600, 38400, 19200, 9600}; //Baud rates to try, fastest first


        for(int iBaudRate : aiBaudRates) {
	        if (sendBaudRate(iBaudRate)) {
	        	Log.d(TAG,"Baud rate change successful - " + iBaudRate);
	            // The host side switches rate only after the scanner has accepted it.
	            m_ssiTransPort.SetBaudRate(iBaudRate);
	            return true;
	        }
	    }

		Log.e(TAG,"Baud rate change failed");
	    return false;
    }

	/**
	 * Sends a ping command
	 * @return true if successful
	 */
	private boolean sendPing() {
		boolean result = false;
		final byte[]  ping =  {0x00, 0x05, RSMCommand.FLASH_RECORD, 0x7C, Command.PING};

		ArrayList<Byte> byStream = new ArrayList<Byte>();
		for (int i=0; i < ping.length; i++) {
			byStream.add(ping[i]);
		}
		// Success requires a zero status in the response.
		if (sendData(byStream) == 0) {                     
			result = true;   
		}
	
		return result;
	}    
	
	/**
	 * Creates writer and reader thread and negotiates Baud Rate.
	 * @param ssiTransport
	 * @return always true
	 */
	public boolean init(SSITransport ssiTransport) {  
		m_ssiTransPort = ssiTransport;
		m_Input = m_ssiTransPort.getInputStream();
		m_Output = m_ssiTransPort.getOutputStream();
		
		// Suspended for as long as this class's threads use its streams; release is what resumes
		// it.
		m_ssiTransPort.suspendTransport();

		// Must be set before the threads start, or their loops exit at once.
		m_bRunning = true;
		
		m_WriterThread = new WriterThread();
		m_WriterThread.start();
		
		m_ReaderThread = new ReaderThread();
		m_ReaderThread.start();

		//Set the baud rate to 9600 first
		sendBaudRate(9600);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		NegotiateBaudRate();
					
		return true;
	}
	
	/**
	 * Stops reader and writer threads
	 */
	public void release() {
		
		// Clearing the flag first makes both loops exit. Interrupting the writer breaks its
		// blocking take, while the reader stops once its current read returns.
		m_bRunning = false;
		
		if (m_WriterThread != null) {
			m_WriterThread.interrupt();			
			m_WriterThread = null;

		}
		
		if (m_ReaderThread != null) {
			m_ReaderThread.interrupt();
			m_ReaderThread = null;

		}

		m_ssiTransPort.resumeTransport();
	}
		
	/**
	 *  Waits for bootloader ready signal
	 *  @return true, when signal is received
	 */
	public boolean waitandrelease()
	{
		// The reader runs until the ready byte is queued; release() below then stops the threads.
		ArrayList<Byte> byResponse = null;
    	try {		    
    		byResponse = readQ.poll(15000, TimeUnit.MILLISECONDS);
    	} catch (Exception ex) {
    		Log.e(TAG,"readQ.poll exception" + ex);
    	}
		release();
		boolean retv = false;
		// The reader queues the ready byte 0x04 as a one-byte frame; any other frame, or 15
		// seconds without one, gives false, and the threads are released in either case.
		if (byResponse != null && (byResponse.get(0) == 0x04))//Bootloader ready response
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retv =  true;
		}
		return retv;
	}

	public void Reset() {
		if(m_ReaderThread != null) {
			m_ReaderThread.cleanBuffers();
		}
	}
	
	protected int PollInput() {
		return 0;
	}
	
	/**
	 * Accumulates bytes in temp and drops leading bytes that are not STX, except 0x04, which is
	 * queued as a one-byte completion frame. It then cuts whole frames by their length byte.
	 */
	protected class ReaderThread extends Thread {
		/**
		 * Sized for the largest frame: length 255 plus 3 gives 258 bytes.
		 */
		public byte[] buffer = new byte[258];
		ArrayList<Byte> temp = new ArrayList<Byte>();
		/**
		 * cleanBuffers only sets this flag; temp is emptied on the reader's next non-empty read,
		 * before the new bytes are appended.
		 */
		AtomicBoolean mbCleanBuffers = new AtomicBoolean(false);
		
		public void cleanBuffers() {
			synchronized(mbCleanBuffers) {
				mbCleanBuffers.set(true);
			}
		}
		
		@Override
		public void run() {
				final int iPriority = Thread.currentThread().getPriority();
				// Priority is raised by 2 for the loop and restored when the thread exits.
				Thread.currentThread().setPriority(iPriority + 2);		
			
				while (m_bRunning)            
				{	
					try
					{
		                final int nbytes = m_Input.read(buffer);

		                if (nbytes > 0)  {
		                	synchronized(mbCleanBuffers) {
		                 		if(mbCleanBuffers.get() == true) {
		                 			temp.clear();
		                 			mbCleanBuffers.set(false);
		                 		}
		                 	}
		                				                	
		    				for (int i = 0; i < nbytes; i++) {
		    					temp.add(buffer[i]);
		    				}
		    				
		                	while( !temp.isEmpty() ) {

		                		while( temp.size() > 0 && 0x02 != temp.get(0) ) {
		                			if( 0x04 == temp.get(0) ) {
		                				Log.e(TAG,"RECEIVED SUCCESSFUL COMPLETION CODE");
		                				ArrayList<Byte> byStream = new ArrayList<Byte>();
		                				byStream.add((byte) 0x04);
		                				readQ.add(byStream);
		                			}
		                			else {
		                				Log.e(TAG,"Throw away byte = " + Integer.toHexString(temp.get(0)));
		                			}
		                			temp.remove(0);
		                		}
		                		
		                		// Needs STX and the length byte before the frame size is known.
		                		if( temp.size() < 2 )
		                		{		
		                			break;		
		                		}

		                		// Length byte is unsigned
		                		int nlength = temp.get(1)&0x0FF;
		                		// The total frame size is the length plus STX and two checksum
		                		// bytes; a length of 6 needs 9 buffered bytes.
		                		final int nfinal = nlength+3;
		                		// A zero length cannot describe a frame, so STX and length are
		                		// dropped and the scan resyncs on the next STX.
		                		if(nlength == 0)
		                		{
		                			temp.remove(0);
		                			temp.remove(0);
		                			continue;
		                		}
		                		
		                		// An incomplete frame stays in temp until later reads supply the
		                		// rest.
		                		if( temp.size() < nfinal )
		                		{		
		                			break;		
		                		}

		                		ArrayList<Byte> byStream = new ArrayList<Byte>();

		                		for( int j=0;j<nfinal;j++)
		                		{
		                			byStream.add(temp.get(0));
		                			temp.remove(0);
		                		}
		                		readQ.add(byStream);		                		
		
	                	}
		                	
		                }
	                else if (nbytes == -1) {
	                    // End of stream ends the reader, as does a zero-byte read once the SSI
	                    // connection is down.
	                    break;
	                }
	                else if (!SSITransport.mConnectionStatus) {
	                    break;
	                }
					}
	                catch(IOException ex)
	                {	              	
	                	// Read failures are logged and the loop keeps reading while running.
	                	Log.d(TAG,"Reader Thread Read Failure: " + ex);
	                } catch(Exception e){
	                	Log.e(TAG, "Reader Thread recieved exception..." + e);
	                }
				}
				Thread.currentThread().setPriority(iPriority);	   
		   
		}
	} 

	/**
	 * Takes one frame at a time, copies it to a byte array, then writes and flushes it; write
	 * errors are only logged, so the pending sendData times out.
	 */
	private class WriterThread extends Thread {
		ArrayList<Byte> sr;   
		int maxWaitTime;
		byte[] bufferW;
		
		@Override
		public void run() {
			while ( m_bRunning )
			{
				 try {
					 sr = writeQ.take();
		             
	                // A frame taken after release has cleared the flag is discarded.
	                if (!m_bRunning) {
                    	sr = null;
	                    break;
	                }
	                
	                this.setPriority(Thread.NORM_PRIORITY);
	                
	                bufferW = new byte[sr.size()];

	                for( int i=0;i<sr.size();i++)
	                {
	                	bufferW[i] = sr.get(i);
	                } 
	                
	            } catch (InterruptedException ie) {
					break;
				} catch (Exception e) {
				}
	            
	            if (sr == null)
	            	continue;
	            	
	            if (!m_bRunning) {
                    break;
                } else {
          
    				 try {
						m_Output.write(bufferW);
    					 m_Output.flush();
					} catch (IOException e) {
						Log.e(TAG,"Write Error" + e);
					}
                }                
    			
                this.setPriority(Thread.NORM_PRIORITY);

			}
		}
	}

}
