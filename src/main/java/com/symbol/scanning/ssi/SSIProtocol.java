/*
 * Host side of a framed request/reply serial protocol with a scanner. Callers build packets (a
 * length byte, opcode, source, status, payload and a 16-bit checksum) and pass them to
 * SendCommand. SendCommand queues them on m_RequestList for the RequestHandler thread. That thread
 * hands each request to writeQ, waits on readQ for an ACK, NACK or expected reply, retries, and
 * passes replies to blocked callers through each request's m_ReplyQ. The ResponseHandler thread
 * drains m_ResponseList and checks the checksum and sender. It NACKs bad frames, ACKs and
 * reassembles decoder-initiated frames before posting them to the Handler, and sends solicited
 * replies to readQ. InitSSIProtocol must succeed before any command is accepted.
 */
package com.symbol.scanning.ssi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.symbol.scanning.Scanner;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SSIProtocol {
	public static final String TAG = "SSIProtocol";
	/**
	 * Byte offsets in a raw received frame; payload data starts at SSI_DATA_OFFSET and the last
	 * SSI_CHECKSUM_LENGTH bytes are the checksum.
	 */
	private static final int SSI_LENGTH = 0;
	private static final int SSI_OPCODE = 1;
	private static final int SSI_MSG_SOURCE = 2;
	private static final int SSI_STATUS = 3;
	/**
	 * RequestHandler re-queues while retryCount <= this value, so a request failing once per
	 * attempt is tried three times: counts 1 and 2 re-queue, and 3 aborts.
	 */
	public static final int MAX_RETRY_COUNT = 2;
	private static final int SSI_CHECKSUM_LENGTH = 2;
	private static final int SSI_DATA_OFFSET = 4;
	private static final int PARAM_RESPONSE_TIMEOUT = 2000;
	private static final int RESPONSE_TIMEOUT = 2000;
	/**
	 * SendCommand rejects generated streams of this size or more, so the length byte (stream size
	 * minus two checksum bytes) stays at most 254.
	 */
	public static final int MAX_SSI_PACKET_SIZE = 257;
	
	/**
	 * The baud code sent for 115200, m_iDefaultBaudRate.
	 */
	public static final byte m_bDefaultSSIBaudRate=SSICommand.BAUD_RATE_115200;
	public static final int m_iDefaultBaudRate = 115200;
	/**
	 * RestoreBaudRate tries these rates in this order, so 9600 is probed before the default
	 * 115200.
	 */
	public static final int m_aiBaudRates[] = { 9600, 115200, 57600, 38400, 28800, 19200, 230400, 460800, 921600, 187500, 500000, 4800, 2400, 1200, 600, 300 };
	
	public enum MsgSource {
		SOURCE_HOST,
		SOURCE_DECODER
	};

	/**
	 * Values written to and checked in the source byte; ValidatePacket accepts only frames whose
	 * source equals byDecoder.
	 */
	private final int byHost = 0x04;
	private final int byDecoder = 0x00;
	private Handler m_NotifyHandler = null;

	// Transport object
	private SSITransport m_ssiTransPort = null;
	/**
	 * m_bInitialized makes InitSSIProtocol return early; m_bRunning is the loop condition of both
	 * handler threads.
	 */
	private boolean m_bInitialized = false;
	private boolean m_bRunning = false;
	/**
	 * RestoreBaudRate runs only while this is true; a valid received frame clears it, and so does
	 * RestoreBaudRate on entry, so a scan is not repeated unless the flag is set again.
	 */
	public boolean m_bNegotiateBaudRate = true;
    /**
     * When true, GetCapabilities moves to the fastest advertised rate, and RestoreBaudRate keeps
     * whatever rate answered instead of reprogramming the default.
     */
    public boolean m_bUseBestBaudRate = false;
    /**
     * Set only by GetCapabilities when the scanner lists the matching opcode; they gate
     * SendEnable, SendDisable and SendFlushCommand.
     */
    private boolean m_bSupportEnable = false;
    private boolean m_bSupportFlush = false;
    public boolean m_bSupportRSM = false;
	/**
	 * SendCommand refuses every command while this is false.
	 */
	public boolean m_bEnabled = false;
	/**
	 * Partial reply being reassembled from continuation segments; only the ResponseHandler thread
	 * reads or writes it.
	 */
	private SSIPacket m_SSIPacket = null;
	/**
	 * Separate reassembly slot for decoder-initiated frames, so a multi-segment decode cannot mix
	 * with a solicited reply.
	 */
	private SSIPacket m_SSIAsynchPacket = null;

	// Request handler variables
	public BlockingQueue<SSIRequest> writeQ = null;
	/**
	 * Parsed reply packets for the RequestHandler and RestoreBaudRate; filled by NotifyReaders and
	 * by StopProtocol's wake-up packet.
	 */
	public BlockingQueue<SSIPacket> readQ = null;
	public BlockingQueue<SSIPacket> SendCmdReadQ = null;
	/**
	 * Monitors the two threads wait on while their lists are empty; SendCommand notifies
	 * m_MonitorHndlr after queuing a request.
	 */
	public AtomicBoolean m_MonitorHndlr = new AtomicBoolean(false);
	public AtomicBoolean m_MonitorResHndlr = new AtomicBoolean(false);
	public LinkedBlockingDeque<SSIRequest> m_RequestList = null;
	public LinkedBlockingDeque<SSIResponse> m_ResponseList = null;
	private ResponseHandler m_responseHandler = null;
	private RequestHandler m_requestHandler = null;
	/**
	 * Request currently owned by RequestHandler; HandleResponse reads it from the other thread to
	 * drop frames read before the request's send time stamp.
	 */
	private SSIRequest m_ssiRequest = null;
	public int m_iBaudRate = m_iDefaultBaudRate;
	public int m_iResponseTimeout = RESPONSE_TIMEOUT;
	public int m_iParamResponseTimeout = PARAM_RESPONSE_TIMEOUT;
	public SSIProtocolContext m_ssiProtocolctxt = null;
	
	
	/**
	 * Return codes of SendCommand; zero means the command was queued and, when waiting, a reply
	 * was stored on the packet.
	 */
	public static final int SSI_ERROR_OK = 0x0;
	public static final int SSI_ERROR_PACKETSIZE = -1;
	public static final int SSI_ERROR_RESPONSENULL =-2;
	public static final int SSI_ERROR_TIMEOUT = -3;
	public static final int	SSI_PROTOCOL_HAULT = -4;
	
	// Constructor
	public SSIProtocol() 
	{
		// A put here therefore returns only after the consumer has taken the request.
		writeQ = new SynchronousQueue<SSIRequest>();  // blocking queue with zero capacity
		// Holds at most ten packets; NotifyReaders logs and drops a packet when it is full.
		readQ = new ArrayBlockingQueue<SSIPacket>(10);
		// Replies no longer pass through this shared queue: each waiting request gets its own
		// (SSIRequest.m_ReplyQ), so concurrent callers cannot take each other's reply.
		SendCmdReadQ = new SynchronousQueue<SSIPacket>();
		// Raw frames for ResponseHandler and queued requests for RequestHandler; both are
		// unbounded deques, so putLast does not block.
		m_ResponseList = new LinkedBlockingDeque<SSIResponse>();
		m_RequestList = new LinkedBlockingDeque<SSIRequest>(); 
	}

	/**
	 * Returns true at once if already initialized. The transport is opened at the default rate
	 * with a context that points back to this object. On a false result or an exception it returns
	 * false and leaves m_bInitialized false, so the call can be repeated. Only after success are
	 * the handler set and the threads started.
	 */
	public boolean InitSSIProtocol(Handler f_NotifyHandler, SSITransport ssiTransPort)
	{
		if(true == m_bInitialized)
			return true;
		m_ssiProtocolctxt = new SSIProtocolContext();
		m_ssiProtocolctxt.m_ssiProtocol = this;
		m_ssiTransPort = ssiTransPort;
		try
		{
			if(false == m_ssiTransPort.InitTransPortObject(m_ssiProtocolctxt, m_iDefaultBaudRate))
			{
				Scanner.Debug.LogError(TAG, "Init Transport Failed");
				return false;
			}
		} catch (Exception e) {
			Scanner.Debug.LogError(TAG, "Init Transport Failed: " + e);
			return false;
		}
		Scanner.Debug.LogInfo(TAG, "Init SSI Protocol Success");

		m_NotifyHandler = f_NotifyHandler;
		m_bRunning = true;
		m_responseHandler = new ResponseHandler();
        m_requestHandler = new RequestHandler();
		// The request thread starts before the response thread, and both see m_bRunning already
		// true.
		m_requestHandler.start();
        m_responseHandler.start();
        m_bEnabled = true;
		m_bInitialized = true;
		return true;
	}

	/**
	 * Re-enables command sending after StopProtocol; the threads keep running, so nothing else is
	 * restarted.
	 */
	public void StartProtocol()
	{
		m_bEnabled = true;
	}
	
	/**
	 * Disables sending and discards queued requests. A caller blocked in SendCommand on a
	 * discarded request gets a REQUEST_TIMED_OUT packet and returns SSI_ERROR_TIMEOUT.
	 */
	public void StopProtocol()
	{
		if( m_bEnabled == false)
			return;
		m_bEnabled = false;
		// Cleared requests that wait for a reply get the -1 packet, as an aborted request does.
		SSIRequest cleared;
		while ((cleared = m_RequestList.pollFirst()) != null)
		{
			if( cleared.m_bWaitRequired )
			{
				SSIPacket rp = new SSIPacket(SSICommand.REQUEST_TIMED_OUT, MsgSource.SOURCE_DECODER);
				rp.generateByteStream(null);
				// offer is used because the reply queue holds one packet and this thread must not
				// block on it.
				cleared.m_ReplyQ.offer(rp);
			}
		}
		// post a a packet to stop the existing waits
		try
		{
			// A RequestHandler polling readQ takes this packet, raises retryCount to
			// MAX_RETRY_COUNT and then aborts its current request.
			readQ.add(new SSIPacket(SSICommand.REQUEST_TIMED_OUT, MsgSource.SOURCE_DECODER));
		}
		catch(Exception e)
		{
			Scanner.Debug.LogError(TAG, "readQ.add exception" + e);
		}
	}

	/**
	 * Sends four raw WAKEUP bytes with no length or checksum. They are put straight on writeQ,
	 * bypassing m_RequestList and its retries, and no reply is awaited. The 10 ms sleep after the
	 * handover keeps the next frame from following at once.
	 */
	public void sendWakeUp()
	{
		SSIPacket sp = new SSIPacket();
		sp.ssiByteStream.add(Byte.valueOf(SSICommand.WAKEUP));
		sp.ssiByteStream.add(Byte.valueOf(SSICommand.WAKEUP));
		sp.ssiByteStream.add(Byte.valueOf(SSICommand.WAKEUP));
		sp.ssiByteStream.add(Byte.valueOf(SSICommand.WAKEUP));
		SSIRequest sr = new SSIRequest(sp); // Send without ack/nak
		sr.mb_responseRequired = false;
		sr.m_bWaitRequired = false;
		Scanner.Debug.LogInfo(TAG, "Sending Wakeup");
		try
		{
			writeQ.put(sr); // queue it for processing
		}
		catch(Exception e)
		{
			Scanner.Debug.LogError(TAG, "writeQ.put exception" + e);
		}
		try
		{
			Thread.sleep(10);
		}
		catch(Exception e){}
	}
	
	/**
	 * bWait is false, so the caller returns as soon as the request is queued; RequestHandler still
	 * waits for the ACK and retries on its own.
	 */
	public void SendStartSession()
	{
		SSIPacket sp = new SSIPacket(SSICommand.START_DECODE,MsgSource.SOURCE_HOST);
		sp.generateByteStream(null);
		Scanner.Debug.LogInfo(TAG, "Sending SSICommand.START_DECODE");

		SendCommand(sp, null, false);
	}
	
	public void SendStopSession()
	{
		SSIPacket sp = new SSIPacket(SSICommand.STOP_DECODE,MsgSource.SOURCE_HOST);
		sp.generateByteStream(null);
		Scanner.Debug.LogInfo(TAG, "Sending SSICommand.STOP_DECODE");
 
 		SendCommand(sp, null, false);
	}
	
	/**
	 * Only issued after GetCapabilities reported FLUSH_QUEUE support; the caller blocks until an
	 * ACK, a NACK or the timeout packet arrives.
	 */
	public void SendFlushCommand() {
		// Send the Flush command & wait for Ack
		if( m_bSupportFlush )
		{
			SSIPacket sp = new SSIPacket(SSICommand.FLUSH_QUEUE,MsgSource.SOURCE_HOST);
			sp.generateByteStream(null);
			Scanner.Debug.LogInfo(TAG, "Sending SSICommand.FLUSH_QUEUE");

			SendCommand(sp, null, true);
		}
	}
	
	/**
	 * Beep command with a single payload byte choosing the tone pattern; not awaited.
	 */
	public void sendBeep()
	{
		SSIPacket ssiBeep = new SSIPacket(SSICommand.BEEP_CMD,MsgSource.SOURCE_HOST);
		ArrayList<Byte> payLoad = new ArrayList<Byte>();
		payLoad.add(SSICommand.TWO_SHORT_LOW);
		ssiBeep.generateByteStream(payLoad);
		Scanner.Debug.LogInfo(TAG, "Sending SSICommand.BEEP_CMD");

		SendCommand(ssiBeep, null, false);
	}
	
	public void SendEnable()
	{
		if( m_bSupportEnable )
		{
			SSIPacket ssiEnable = new SSIPacket(SSICommand.SCAN_ENABLE,MsgSource.SOURCE_HOST);
			ssiEnable.generateByteStream(null);
			Scanner.Debug.LogInfo(TAG, "Sending SSICommand.SCAN_ENABLE");

			SendCommand(ssiEnable, null, false);
		}
	}
	
	/**
	 * Unlike SendEnable, the disable command blocks the caller until it is answered.
	 */
	public void SendDisable()
	{
		if( m_bSupportEnable )
		{
			SSIPacket ssiDisable = new SSIPacket(SSICommand.SCAN_DISABLE,MsgSource.SOURCE_HOST);
			ssiDisable.generateByteStream(null);
			Scanner.Debug.LogInfo(TAG, "Sending SSICommand.SCAN_DISABLE");

			SendCommand(ssiDisable, null, true);
		}
	}
	
	public void SendImagerMode(byte mode)
	{
		SSIPacket ssiImagerMode = new SSIPacket(SSICommand.IMAGER_MODE,MsgSource.SOURCE_HOST);
		ArrayList<Byte> payLoad = new ArrayList<Byte>();
		payLoad.add(mode);
		ssiImagerMode.generateByteStream(payLoad);
		Scanner.Debug.LogInfo(TAG, "Sending SSICommand.SCAN_IMAGER_MODE");

		SendCommand(ssiImagerMode, null, false);
	}
	
	/**
	 * Sends nothing to the scanner; it only posts SSI_SCANNER_LOADDEFAULT to the handler set by
	 * InitSSIProtocol.
	 */
	public void SendDefaultSettings()
	{
		Message msg = new Message();
		msg.what = SSICommand.SSI_SCANNER_LOADDEFAULT;
		m_NotifyHandler.sendMessage(msg);		
	}

	/**
	 * Sends the command with a fixed two-byte payload. It returns true only when the stored reply
	 * is CMD_ACK; a NACK also ends the wait but yields false.
	 */
	public boolean SendFirmwareUpdate()
	{
		SSIPacket ssiFirmwareUpdate = new SSIPacket(SSICommand.FIRMWARE_UPDATE,MsgSource.SOURCE_HOST);
		ArrayList<Byte> payload = new ArrayList<Byte>();
		payload.add((byte)0x46); payload.add((byte)0x44); 
		ssiFirmwareUpdate.generateByteStream(payload);
		Scanner.Debug.LogInfo(TAG, "Sending SSICommand.FIRMWARE_UPDATE");
		if( 0 == SendCommand(ssiFirmwareUpdate, null, true) )
		{
			SSIPacket ssiResponse = ssiFirmwareUpdate.get_ssiResponse();
			if( null != ssiResponse && SSICommand.CMD_ACK == ssiResponse.byOpCode )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Waits for REPLY_REVISION and returns its payload as text, or null on any failure. The opcode
	 * is checked again because RequestHandler also delivers a plain ACK or NACK to a waiting
	 * caller.
	 */
	public String GetRevision()
	{
		String strFirmwareRev = null;
		SSIPacket ssiRevPacket = new SSIPacket(SSICommand.REQUEST_REVISION, MsgSource.SOURCE_HOST);		
		ssiRevPacket.generateByteStream(null);
		if( 0 == SendCommand(ssiRevPacket, null, true, SSICommand.REPLY_REVISION) )
		{
			SSIPacket ssiResponse = ssiRevPacket.get_ssiResponse();
			if( null != ssiResponse )
			{
				if( SSICommand.REPLY_REVISION == ssiResponse.byOpCode )
				{
					// HandlePacket already removed the header and checksum, so these are payload
					// bytes only; new String uses the platform default charset.
					byte [] ibyteStream = new byte[ssiResponse.ssiByteStream.size()]; 
					for( int i = 0; i < ssiResponse.ssiByteStream.size(); i++ )
					{
						ibyteStream[i] = ssiResponse.ssiByteStream.get(i).byteValue();
					}
					strFirmwareRev = new String(ibyteStream);
				}				
			}
		}
		return strFirmwareRev ;
	}
	
	/**
	 * Requests the capability reply. Payload bytes 0 and 1 form the baud-rate bitmask, and every
	 * byte from index 4 on is a supported opcode. Support flags are only set here, never cleared,
	 * and it returns false on a send failure, a timeout or a different reply opcode.
	 */
	public boolean GetCapabilities()
	{
		boolean bRet = false;
		SSIPacket ssiCapPacket = new SSIPacket(SSICommand.CAP_REQUEST,MsgSource.SOURCE_HOST);
		ssiCapPacket.generateByteStream(null);
		if( 0 != SendCommand(ssiCapPacket, null, true, SSICommand.CAP_REPLY) )
		{
			Scanner.Debug.LogError(TAG, "Failed to get capabilities");
			bRet = false;
		}
		else
		{
			SSIPacket ssiResponse = ssiCapPacket.get_ssiResponse();
			if( null != ssiResponse )
			{
				if( SSICommand.CAP_REPLY == ssiResponse.byOpCode )
				{
					// MAKEWORD takes byte 1 as the low byte and byte 0 as the high one; for
					// example 0x01, 0x40 gives 0x0140.
					Scanner.Debug.LogInfo(TAG, "Supported baud rates = " + Integer.toHexString(MAKEWORD(ssiResponse.ssiByteStream.get(1), ssiResponse.ssiByteStream.get(0))));
					if( m_bUseBestBaudRate )
						UseBestBaudRate(MAKEWORD(ssiResponse.ssiByteStream.get(1), ssiResponse.ssiByteStream.get(0)));
					// Bytes 2 and 3 of the payload are skipped.
					for( int i = 4; i < ssiResponse.ssiByteStream.size(); i++ )
					{
						Scanner.Debug.LogInfo(TAG, "Supported command "+Integer.toHexString(ssiResponse.ssiByteStream.get(i)&0xFF));
						if( SSICommand.SCAN_ENABLE == ssiResponse.ssiByteStream.get(i) )
						{
							m_bSupportEnable = true;
						}
						else if( SSICommand.FLUSH_QUEUE == ssiResponse.ssiByteStream.get(i) )
						{
							m_bSupportFlush = true;
						}
						else if( SSICommand.RSM_COMMAND == ssiResponse.ssiByteStream.get(i) )
						{
							m_bSupportRSM = true;
						}
					}
					bRet = true;
				}				
			}
		}
		return bRet;
	}
	
	/**
	 * The transport is closed before the threads are stopped. interrupt() wakes their waits so the
	 * loops see m_bRunning false. Later commands are refused, and a later InitSSIProtocol starts
	 * a new transport and threads.
	 */
	public void TerminateProtocol() {
		m_bEnabled = false;
		m_bInitialized = false;
		if (null != m_ssiTransPort) {
			m_ssiTransPort.CloseSSITransPort();
			m_ssiTransPort = null;
		}
		// Cleared only after the transport is closed; interrupt wakes the monitor waits, and the
		// loops then see false and exit.
		m_bRunning = false;
		if (null != m_responseHandler) {	
			m_responseHandler.interrupt();
			m_responseHandler = null;
		}
		if (null != m_requestHandler) {
			m_requestHandler.interrupt();
			m_requestHandler = null;
		}
	}
	
	
	public int SendCommand(SSIPacket ssiPacket, SSIPacket ssiReceivePacket, boolean bWait )
	{
		// CMD_ACK is the opcode that SendACK builds, so plain commands are satisfied by an
		// acknowledgement.
		return SendCommand(ssiPacket, ssiReceivePacket, bWait, SSICommand.CMD_ACK);
	}
   
	/**
	 * Clears any earlier response first, refuses when disabled or oversized, and appends the
	 * request to the tail of m_RequestList. When bWait is true it blocks with no timeout on the
	 * request's own reply queue until RequestHandler or StopProtocol fills it. The
	 * ssiReceivePacket argument is only reassigned locally, so callers read the reply through
	 * ssiPacket.get_ssiResponse().
	 */
	public int SendCommand(SSIPacket ssiPacket, SSIPacket ssiReceivePacket, boolean bWait, byte byExpectedResponse )
	{
		int error = SSI_ERROR_OK;
		ssiPacket.set_ssiResponse(null);
		if ( false == m_bEnabled )
		{
	    	 Scanner.Debug.LogError(TAG, "Protocol is disabled or it is on stopping state");
	    	return SSI_PROTOCOL_HAULT;
		}    
   	  	if( ssiPacket.ssiByteStream.size() >= MAX_SSI_PACKET_SIZE )
   	  	{
   	  		Scanner.Debug.LogError(TAG, "Packet Size Error");
   	  		return SSI_ERROR_PACKETSIZE;
   	  	}
   	    SSIRequest sr = new SSIRequest(ssiPacket, bWait, byExpectedResponse);
   	    try
   	    {
   	    	// The request is added before taking the lock, and RequestHandler tests isEmpty inside
   	    	// the same lock before waiting, so this notify cannot be missed.
   	    	m_RequestList.putLast(sr); // queue it for processing
   	    	Scanner.Debug.LogInfo(TAG, "SendCommand " + String.format("%02X",sr.m_ssiPacket.byOpCode) + " " + m_RequestList.size());
   	    	synchronized (m_MonitorHndlr){
   	    		Scanner.Debug.LogInfo(TAG,"Notify packet "+ String.format("%02X",sr.m_ssiPacket.byOpCode));
   	    		m_MonitorHndlr.notify();
   	    	}
   	    }
   	    catch(Exception e)
   	    {
   	    	Scanner.Debug.LogError(TAG, "m_RequestList.add exception" + e);
   	    	e.printStackTrace();
   	    }
		if( bWait )
		{
			try {
				ssiReceivePacket = sr.m_ReplyQ.take();
				Scanner.Debug.LogInfo(TAG, "SendCommand Got the Reply");
			} catch (InterruptedException e) {
				Scanner.Debug.LogError(TAG, "m_ReplyQ.take exception" + e);
				return SSI_ERROR_RESPONSENULL;
			}
			// The REQUEST_TIMED_OUT opcode marks the synthetic packets from an abort, a suspended
			// transport or StopProtocol, not a scanner reply.
			if( ssiReceivePacket.byOpCode == SSICommand.REQUEST_TIMED_OUT )
			{
				Scanner.Debug.LogInfo(TAG,"Send Command sniffs a Timeout");
	    		return SSI_ERROR_TIMEOUT;
	    	}
			ssiPacket.set_ssiResponse(ssiReceivePacket);
		}
   	    return error;
	}
	
	/**
	 * Bits 8 to 15 of the value; for example 0xFFE8 gives 0xFF, and LowByte gives 0xE8.
	 */
	public static byte HiByte(int value)
	{
		return (byte)(value >> 8);
	} 

	public static byte LowByte(int value)
	{
		return (byte)value;
	}

	public static short HiWord(int value)
	{
		return (short)( value >> 8);
	}

	public static short LowWord(int value)
	{
		return (short)(0xFFFF & value);
	}

	/**
	 * Adds the first length bytes as unsigned values and returns 0x10000 minus the sum; for
	 * example 0x04, 0x10, 0x04, 0x00 sums to 0x18 and gives 0xFFE8. At most 256 bytes of 0xFF sum
	 * to 65280, so the result stays positive.
	 */
	public static int CalculateCheckSum(ArrayList<Byte> byStream, int length)
	{
		int checksum = 0;
		for(int i=0; i< length; i++)
			checksum += (byStream.get(i) & 0xFF);
		// two's complement of the byte sum
		return (0xFFFF - checksum + 1);
	}



	/**
	 * A is the low byte and B the high byte; MAKEWORD(0xE8, 0xFF) is 0xFFE8.
	 */
	static int MAKEWORD(byte A,byte B )
	{
		return ((B&0xFF)<<8) + (A&0xFF);
	}

	/**
	 * A is the lowest byte and D the highest; MAKEDWORD(0x01, 0x02, 0x03, 0x04) is 0x04030201.
	 */
	static int MAKEDWORD(byte A,byte B, byte C, byte D )
	{
		int tmp = (D&0xFF)<<8;
		tmp = (tmp + (C&0xFF))<<8;
		tmp = (tmp + (B&0xFF))<<8;
		return (tmp+(A&0xFF));
	}
	
	/**
	 * Accepts a frame of at least six bytes (four header bytes plus the checksum) when the
	 * checksum over all but the last two bytes matches them and the source is byDecoder. The
	 * second-to-last byte is the checksum's high byte, matching generateByteStream.
	 */
	private boolean ValidatePacket( SSIResponse ssiResponse)
	{
		if( null != ssiResponse && null != ssiResponse.ByteStream )
		{
			ArrayList <Byte> bs = ssiResponse.ByteStream;
			int length = bs.size();
			if(length < 6)
			{
				Scanner.Debug.LogError(TAG, "Invalide length..");				return false;
			}
    		Scanner.Debug.LogInfo(TAG, "Length is +"+length);
			int checksum = CalculateCheckSum(bs, length - 2);
			if(checksum != MAKEWORD(bs.get(length-1),bs.get(length-2)))
			{
					Scanner.Debug.LogError(TAG, "Checksum falire in the Packet");
					return false;
			}
			if(bs.get(SSI_MSG_SOURCE) != byDecoder)		
			{
				Scanner.Debug.LogError(TAG, "Invalid Sender");		
				return false;
			}
		}
		else
		{
			Scanner.Debug.LogError(TAG, "Invalid SSIResponse");
			return false;
		}
		return true;
	}

	/**
	 * The NACK goes straight to writeQ, skipping m_RequestList and retries. Since it runs on the
	 * ResponseHandler thread, that thread blocks until the request is taken.
	 */
	private void SendNack(Byte Reason)
	{
		SSIPacket sp = new SSIPacket(SSICommand.CMD_NACK,MsgSource.SOURCE_HOST);
		ArrayList <Byte> payload = new ArrayList<Byte>() ;
		payload.add(Reason);
		sp.generateByteStream(payload);

		SSIRequest sr = new SSIRequest(sp); // Send without ack/nak
		sr.mb_responseRequired = false;
		
		try
		{
			writeQ.put(sr); // queue it for processing
		}
		catch(Exception e)
		{
			Scanner.Debug.LogError(TAG, "writeQ.put exception" + e);
		}
	}

	/**
	 * Plain ACK built the same way, with no payload; it too bypasses the request list.
	 */
	private void SendACK() 
	{
		SSIPacket sp = new SSIPacket(SSICommand.CMD_ACK,MsgSource.SOURCE_HOST);
		sp.generateByteStream(null);
		
		SSIRequest sr = new SSIRequest(sp); // Send without ack/nak
		sr.mb_responseRequired = false;
		
		try
		{
			writeQ.put(sr); // queue it for processing
		}
		catch(Exception e)
		{
			Scanner.Debug.LogError(TAG, "writeQ.put exception" + e);
		}
	}

	
	/**
	 * Checks the raw opcode at index 1; these opcodes start from the decoder and are acknowledged
	 * rather than matched to a request.
	 */
	private boolean isAsynchPacket(SSIResponse ssiResponse)
	{
		ArrayList <Byte> bs = ssiResponse.ByteStream;
		byte OpCode = bs.get(SSI_OPCODE);
		if( (SSICommand.DECODE_DATA == OpCode) ||
				(SSICommand.IMAGE_DATA == OpCode) ||
				(SSICommand.VIDEO_DATA == OpCode) ||
				(SSICommand.EVENT == OpCode) )
		{
			return true;
		}
		else
			return false;
	}
	
	/**
	 * ArrayBlockingQueue.add throws when the ten slots are full; the packet is then logged and
	 * dropped.
	 */
	private void NotifyReaders(SSIPacket sp)
	{
		try
		{
			readQ.add(sp);
		}
		catch(Exception e)
		{
			Scanner.Debug.LogError(TAG, "readQ.add exception" + e);
		}
	}

	private SSIPacket HandlePacket(ArrayList <Byte> bs)
	{
		return HandlePacket(bs, null);
	}
	
	/**
	 * Copies the four header bytes into the packet's fields. The status is overwritten on each
	 * segment, so isComplete reflects the latest one. It then removes the header and checksum from
	 * bs in place, changing the caller's list, and appends the rest. For example,
	 * len,op,src,st,d0,d1,ckH,ckL appends d0,d1.
	 */
	private SSIPacket HandlePacket(ArrayList <Byte> bs, SSIPacket ssiPacket)
	{
		boolean bExistingPacket = true;
		if( null == ssiPacket )
		{
			bExistingPacket = false;
			ssiPacket = new SSIPacket();
		}

		ssiPacket.byLength = bs.get(SSI_LENGTH);
		ssiPacket.byOpCode = bs.get(SSI_OPCODE);
		ssiPacket.bySource = bs.get(SSI_MSG_SOURCE);
		ssiPacket.byStatus = bs.get(SSI_STATUS);
		
		Scanner.Debug.LogInfo(TAG, "Received New Packet "+String.format("%02X",(ssiPacket.byOpCode)));
		
		for(int i=0; i< SSI_DATA_OFFSET; i++)
			bs.remove(0);
		
		for(int i=0; i< SSI_CHECKSUM_LENGTH; i++)
			bs.remove(bs.size()-1);
		
		// PARAM_SEND drops its first payload byte, and DECODE_DATA does so only on continuation
		// segments, so the first segment keeps the byte that NotifyDecodeData reads as the type.
		if( SSICommand.PARAM_SEND == ssiPacket.byOpCode )
		{
			bs.remove(0);
		}
		else if( bExistingPacket && SSICommand.DECODE_DATA == ssiPacket.byOpCode )
		{
			// remove scan source
			bs.remove(0);
		}
		
		ssiPacket.ssiByteStream.addAll(bs);
		
		return ssiPacket;
	}
	/**
	 * Routes a solicited frame. Each segment's accumulated packet is queued to readQ again, and
	 * RequestHandler keeps polling until it takes a packet whose status shows completion.
	 */
	private void HandleResponse(SSIResponse ssiResponse)
	{
		ArrayList <Byte> bs = ssiResponse.ByteStream;
		
		if( null != m_SSIPacket )
		{
			// A segment with a different opcode ends the reassembly: NACK_CANCEL it, hand the
			// partial packet to readers, and drop this segment.
			if( m_SSIPacket.byOpCode != bs.get(SSI_OPCODE) )		// Sanity Check
			{
				Scanner.Debug.LogError(TAG, "Wrong Opcode");
				SendNack(SSICommand.NACK_CANCEL);
				NotifyReaders(m_SSIPacket);
				m_SSIPacket = null;
				return;
			}
			
			m_SSIPacket = HandlePacket(bs, m_SSIPacket);		
			NotifyReaders(m_SSIPacket);
			if( m_SSIPacket.isComplete() )
			{
				m_SSIPacket = null;
			}
		} // if( null != m_SSIPacket )
		else if( m_ssiRequest != null && ssiResponse.ReadTimeStamp >= m_ssiRequest.m_sendTimeStamp )
		{
			m_SSIPacket = HandlePacket(bs);
	
	 		NotifyReaders(m_SSIPacket);
			if( m_SSIPacket.isComplete() )
			{
				m_SSIPacket = null;
			}
			else
			{
				Scanner.Debug.LogInfo(TAG, "MultiPacket +");
			}
		}
		else
		{
			Scanner.Debug.LogError(TAG, "Discard this Response as there is no Request for this Present");
		}
	}
	
	/**
	 * Picks the highest rate flagged in the mask among 460800 down to 19200, returning if none
	 * matches or it is already in use. The transport is switched only after the scanner ACKs the
	 * parameter, so the ACK is still read at the old rate.
	 */
	private void UseBestBaudRate(int baudrates)
	{
		int iBaudRate = 0;
		byte bSSIBaudRate = 0;
		if( 0 != (baudrates & SSICommand.SUPPORT_BAUD_RATE_460800) )
		{
			iBaudRate = 460800;
			bSSIBaudRate = SSICommand.BAUD_RATE_460800;
		}
		else if( 0 != (baudrates & SSICommand.SUPPORT_BAUD_RATE_230400) )
		{
			iBaudRate = 230400;
			bSSIBaudRate = SSICommand.BAUD_RATE_230400;
		}
		else if( 0 != (baudrates & SSICommand.SUPPORT_BAUD_RATE_115200) )
		{
			iBaudRate = 115200;
			bSSIBaudRate = SSICommand.BAUD_RATE_115200;
		}
		else if( 0 != (baudrates & SSICommand.SUPPORT_BAUD_RATE_57600) )
		{
			iBaudRate = 57600;
			bSSIBaudRate = SSICommand.BAUD_RATE_57600;
		}
		else if( 0 != (baudrates & SSICommand.SUPPORT_BAUD_RATE_38400) )
		{
			iBaudRate = 38400;
			bSSIBaudRate = SSICommand.BAUD_RATE_38400;
		}
		else if( 0 != (baudrates & SSICommand.SUPPORT_BAUD_RATE_28800) )
		{
			iBaudRate = 28800;
			bSSIBaudRate = SSICommand.BAUD_RATE_28800;
		}
		else if( 0 != (baudrates & SSICommand.SUPPORT_BAUD_RATE_19200) )
		{
			iBaudRate = 19200;
			bSSIBaudRate = SSICommand.BAUD_RATE_19200;
		}
		// Example: a mask with only the 57600 and 19200 bits picks 57600.
		if( 0 == iBaudRate || m_iBaudRate == iBaudRate )
		{
			return;
		}
		Scanner.Debug.LogInfo(TAG, "Selecting highest baud rate "+iBaudRate);
		
		// Change the baud rate with the following parameter packet
		SSIPacket ssiParamPacket = new SSIPacket(SSICommand.PARAM_SEND,MsgSource.SOURCE_HOST);
		ArrayList<Byte> payload = new ArrayList<Byte>();
		payload.add(SSICommand.NO_BEEP);
		payload.add((byte) SSICommand.BAUD_RATE);
		payload.add(bSSIBaudRate);
		ssiParamPacket.generateByteStream(payload);
		
		if( 0 == SendCommand(ssiParamPacket, null, true) )
		{
			SSIPacket ssiResponse = ssiParamPacket.get_ssiResponse();
			if( null != ssiResponse && SSICommand.CMD_ACK == ssiResponse.byOpCode )
			{
				m_ssiTransPort.SetBaudRate(iBaudRate);					
				m_iBaudRate = iBaudRate;
			}
		}
	}
	
	/**
	 * Called only on the RequestHandler thread after repeated timeouts, so it writes to writeQ and
	 * polls readQ itself instead of queuing requests. For each rate it sets the transport, sends a
	 * wake-up and a PARAM_REQUEST, and takes the first rate that yields any packet. In the worst
	 * case this costs about 16 × (300 + 2000) ms, roughly 37 seconds.
	 */
	private boolean RestoreBaudRate() {
		// Cleared first so that later timeouts do not start another scan, even if this one finds
		// nothing.
		m_bNegotiateBaudRate = false;
		SSIPacket ssiParamPacket = new SSIPacket(SSICommand.PARAM_REQUEST, MsgSource.SOURCE_HOST);
		ArrayList<Byte> payload=new ArrayList<Byte>();
		payload.add((byte) SSICommand.PARAMETER_SCANNING);		
		ssiParamPacket.generateByteStream(payload);
		SSIRequest sr = new SSIRequest(ssiParamPacket);
		sr.mb_responseRequired = true;
		sr.m_bWaitRequired = true;

		// The priority is raised for the scan and restored on both return paths.
		int priority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
		for( int i : m_aiBaudRates )
		{
			m_ssiTransPort.SetBaudRate( i );
			sendWakeUp();
			Scanner.Debug.LogInfo(TAG, "RestoreBaudRate Sending SSICommand.PARAM_REQUEST");
			try
			{
				writeQ.put(sr); // queue it for processing
				synchronized (sr.m_MonitorSend)
				{
					sr.m_MonitorSend.wait(300);
					if (! sr.m_MonitorSend.get()) 
						Scanner.Debug.LogError(TAG,"Send Unsuccessfull");
				}
			}
			catch(InterruptedException qe)
			{
				Scanner.Debug.LogError(TAG, "writeQ.put exception" + qe);
			}
	
			if( sr.m_MonitorSend.get() )
			{
				SSIPacket ssiPacket = null;
				try
				{
					ssiPacket = readQ.poll(m_iResponseTimeout, TimeUnit.MILLISECONDS);
				}
				catch(Exception e)
				{
					Scanner.Debug.LogError(TAG, "readQ.poll exception" + e);
				}
				if( null != ssiPacket )
				{
					Scanner.Debug.LogInfo(TAG, "Received SSI response " + String.format("%02X", ssiPacket.byOpCode) + " at baud rate " + i);
					if( m_bUseBestBaudRate )
					{
						Scanner.Debug.LogInfo(TAG, "RestoreBaudRate succeeded - keeping baud rate for now");
						m_iBaudRate = i;
					}
					else
					{
						// The transport is at the found rate until the change below is confirmed
						m_iBaudRate = i;
						// Change the baud rate with the following parameter packet
						ssiParamPacket = new SSIPacket(SSICommand.PARAM_SEND, MsgSource.SOURCE_HOST);
						// Or-ed into the status before generateByteStream so the flag is encoded
						// in the frame and its checksum.
						ssiParamPacket.byStatus |= SSICommand.PARAM_PERMANENT;
						payload=new ArrayList<Byte>();
						payload.add(SSICommand.NO_BEEP);
						payload.add((byte) SSICommand.BAUD_RATE);
						payload.add(m_bDefaultSSIBaudRate);
						ssiParamPacket.generateByteStream(payload);
				
						sr = new SSIRequest(ssiParamPacket); 
						sr.mb_responseRequired = true;
						sr.m_bWaitRequired = true;
		
						try
						{
							writeQ.put(sr); // queue it for processing
							synchronized (sr.m_MonitorSend) {
								sr.m_MonitorSend.wait(100);			
								if (!sr.m_MonitorSend.get()) 
									Scanner.Debug.LogError(TAG,"Send Unsuccessfull");
							}
						}
						catch(InterruptedException qe)
						{
							Scanner.Debug.LogError(TAG, "writeQ.put exception" + qe);
						}
						if( sr.m_MonitorSend.get() )
						{
							ssiPacket = null;
							try
							{
								ssiPacket = readQ.poll(m_iResponseTimeout, TimeUnit.MILLISECONDS);
							}
							catch(Exception e)
							{
								Scanner.Debug.LogError(TAG, "readQ.poll exception" + e);
							}
							// The transport moves to 115200 only once the scanner ACKs the
							// permanent change; otherwise the rate that answered stays in use.
							if( null != ssiPacket && SSICommand.CMD_ACK == ssiPacket.byOpCode )
							{
								Scanner.Debug.LogInfo(TAG, "RestoreBaudRate succeeded - setting baud rate");
								m_ssiTransPort.SetBaudRate(m_iDefaultBaudRate);					
								m_iBaudRate = m_iDefaultBaudRate;
							}
							else
							{
								Scanner.Debug.LogInfo(TAG, "RestoreBaudRate succeeded - keeping baud rate");
								m_iBaudRate = i;
							}
						}
					}
					Thread.currentThread().setPriority(priority);
					return true;
				}
				Scanner.Debug.LogInfo(TAG, "No response for the PARAM_REQUEST");
			} // if( sr.m_MonitorSend.get() )
		}
		// No rate answered, so the transport goes back to the default rate and the method returns
		// false.
		m_ssiTransPort.SetBaudRate(m_iDefaultBaudRate);
		m_iBaudRate = m_iDefaultBaudRate;
		Thread.currentThread().setPriority(priority);
		return false;
	}

	/**
	 * One queued command and its delivery state. m_MonitorSend is both the monitor waited on and
	 * the flag the loops read as "handed over". m_ReplyQ holds one packet, the reply or the
	 * timeout packet, for this request's caller alone.
	 */
	protected class SSIRequest {
	    public SSIPacket m_ssiPacket=null;
		public long m_sendTimeStamp=0;    
		public boolean m_bWaitRequired=false;
		public boolean mb_responseRequired=true;    
		public byte m_byExpectedResponse=SSICommand.CMD_ACK;
		public AtomicBoolean m_MonitorSend;
		// The reply, or the -1 packet, for this request alone
		public BlockingQueue<SSIPacket> m_ReplyQ = new ArrayBlockingQueue<SSIPacket>(1);
		
	    public SSIRequest(SSIPacket sp)
	    {
	        m_ssiPacket = sp;
	        m_MonitorSend = new AtomicBoolean(false);
	    }

	    public SSIRequest(SSIPacket sp, boolean bWait)
	    {
	        this.m_ssiPacket = sp;
	        this.m_bWaitRequired = bWait;
	        m_MonitorSend = new AtomicBoolean(false);
	    }

	    public SSIRequest(SSIPacket sp, boolean bWait, byte byExpectedResponse)
	    {
	        m_ssiPacket = sp;
	        m_bWaitRequired = bWait;
	        m_byExpectedResponse = byExpectedResponse;
	        m_MonitorSend = new AtomicBoolean(false);
	    }
	    
	    void  SetTimeStamp()
	    {
	        m_sendTimeStamp = System.currentTimeMillis(); 
	    }
	} //class SSIRequest


	
	/**
	 * Copies the raw frame bytes and records when it was built, which HandleResponse compares with
	 * the request's send time stamp.
	 */
	protected class SSIResponse {
		public ArrayList<Byte> ByteStream = new ArrayList<Byte>();
		long ReadTimeStamp;

		public SSIResponse(byte[] buffer) {
			for (byte b : buffer)
				ByteStream.add(b);
			ReadTimeStamp = System.currentTimeMillis();
		}

	} // class SSIResponse

	
	/**
	 * Header fields plus either the full outgoing frame or, for received packets, the reassembled
	 * payload alone. Bit 0x02 of the status marks more segments to follow.
	 */
	protected class SSIPacket {
		private final static byte SSI_STATUS_CONTINUATION = 0x02;
		private final static int byHost = 0x04;
		private final static int byDecoder = 0x00;

		public byte byLength, byOpCode, bySource, byStatus;
		public ArrayList<Byte> ssiByteStream;
		protected SSIPacket m_ssiResponse = null;
		public SSIPacket() {
			byLength = byOpCode = bySource = byStatus = 0;
			ssiByteStream = new ArrayList<Byte>();
		}

		public SSIPacket(byte byOpCode, MsgSource Src) {
			byLength = byStatus = 0;
			this.byOpCode = byOpCode;
			if (Src == MsgSource.SOURCE_HOST)
				bySource = byHost;
			else
				bySource = byDecoder;
			ssiByteStream = new ArrayList<Byte>();
		}
		
		/**
		 * Rebuilds the frame as len, opcode, source, status, payload, checksum high, checksum low.
		 * The length counts itself and everything up to the payload, but not the checksum. With no
		 * payload, len is 4 and the frame is 6 bytes; one payload byte gives len 5 and 7 bytes.
		 */
		public void generateByteStream(ArrayList<Byte> payLoad) {
			int checksum = 0;
			ssiByteStream.clear();
			ssiByteStream.add(byOpCode);
			ssiByteStream.add(bySource);
			ssiByteStream.add(byStatus);
			if (null != payLoad)
				for (byte b : payLoad)
					ssiByteStream.add(b);
			int length = ssiByteStream.size();
			length++;
			ssiByteStream.add(0, (byte) length);
			checksum = CalculateCheckSum(ssiByteStream, length);

			ssiByteStream.add(HiByte(checksum));
			ssiByteStream.add(LowByte(checksum));
		}

		public SSIPacket get_ssiResponse() {
			return m_ssiResponse;
		}

		public void set_ssiResponse(SSIPacket m_ssiResponse) {
			this.m_ssiResponse = m_ssiResponse;
		}

		public boolean isComplete() {

			return ((byStatus & SSI_STATUS_CONTINUATION) != SSI_STATUS_CONTINUATION);
		}
	}// class SSIPacket



	/**
	 * Passed to the transport at init; it carries the back-reference to this protocol object.
	 */
	protected class SSIProtocolContext {
		public SSIProtocol m_ssiProtocol=null;
		public Handler m_ssiHandler = null;
		public Context m_ssiContext = null;

		public SSIProtocolContext() {}
	}
	
	/**
	 * Waits on m_MonitorResHndlr while m_ResponseList is empty, then drains it with 50 ms polls.
	 * An interrupt from TerminateProtocol is logged and the loop test then sees m_bRunning false.
	 */
	class ResponseHandler extends Thread
    {
		ArrayList<Byte> ssiPacket;
    	String strPacket = "";
    	SSIResponse ssiResponse;
    	public void run()
    	{
    		Scanner.Debug.LogInfo(TAG,"ResponseHandler Started");
    		while(m_bRunning )
    		{
    			try
    			{
            		synchronized (m_MonitorResHndlr) 
            		{
            			if( m_ResponseList.isEmpty() )
            			{
            				m_MonitorResHndlr.wait();	
            			}
            		}
    			}
    			catch(Exception ie)
    			{
        			Scanner.Debug.LogInfo(TAG,"Response Handler1 " + ie);
           			continue;
    			}
    			while(!m_ResponseList.isEmpty())
    			{
    				try
    				{
    					ssiResponse = m_ResponseList.pollFirst(50,TimeUnit.MILLISECONDS);
    				}
    				catch(Exception e)
    				{
    					Scanner.Debug.LogError(TAG, "m_RequestList.pollFirst exception" + e);
    					continue;
    				}
    				
		    		if(ssiResponse != null )
		    		{
		    			Scanner.Debug.LogInfo(TAG,"Received SSI response "+String.format("%02X",ssiResponse.ByteStream.get(1)));
		    		}
		    		else
		    		{
		    			Scanner.Debug.LogInfo(TAG,"Received NULL SSI response or Timeout 50ms");
		    		}

		    		// A frame that fails validation is logged in hex and answered with
		    		// NACK_RESEND; it is not routed further.
		    		if( false == ValidatePacket(ssiResponse))
	    			{
	    					Scanner.Debug.LogError(TAG,"VALIDATE FAILED.. +");
	    					for(int i=0; i<ssiResponse.ByteStream.size(); i++)
	    						strPacket +=  String.format("%02X,",ssiResponse.ByteStream.get(i));
	    					Scanner.Debug.LogError(TAG,strPacket);
	    					strPacket = "";
	    					Scanner.Debug.LogError(TAG,"VALIDATE FAILED.. -");
			    			SendNack(SSICommand.NACK_RESEND);
	    					continue;
	    			}
		    		m_bNegotiateBaudRate = false;		// a valid packet was received, so no baud rate negotiation is needed
	    			if( isAsynchPacket(ssiResponse) )
	    			{
	            		// The ACK is sent before reassembly or notification, so the scanner is
	            		// answered even for a partial segment.
	            		SendACK();
	    				HandleAsynchResponse(ssiResponse);
	    	    		continue;
	    			}
	    			else
	    			{	
	    				HandleResponse(ssiResponse);
	    			}
    			}//while(!m_ResponseList.isEmpty()) 
    		} // while( m_bRunning )
    		Scanner.Debug.LogInfo(TAG, "Response Handler exiting...");
    	}
    }
	
	/**
	 * Serialises commands: one request at a time is sent, answered or retried. retryCount and
	 * rewait carry over between loop passes for the request at the head of m_RequestList.
	 */
	class RequestHandler extends Thread
    {
		SSIRequest ssiRequest = null;
		SSIPacket ssiPacket = null;
		int retryCount = 0;
 		boolean rewait = false;
 		
		public void run()
		{
    		Scanner.Debug.LogInfo(TAG,"RequestHandler Started");
    		
    		int priority = Thread.currentThread().getPriority();
    		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    		
      		while(m_bRunning )
      		{
        		try
        		{
        			synchronized (m_MonitorHndlr) {
          				if( m_RequestList.isEmpty() )
        				{
        					m_MonitorHndlr.wait();	
        				}
        			}
        		}
    			catch(InterruptedException e)
    			{
        			Scanner.Debug.LogInfo(TAG,"RequestHandler thread is interrupted");
    				continue;
    			}
				while(!m_RequestList.isEmpty())
				{

				try
    			{
    				// Retries are put back at the head with offerFirst, so a failing request is
    				// handled again before newer ones.
    				m_ssiRequest = m_RequestList.pollFirst(50,TimeUnit.MILLISECONDS);
    			}
    			catch(Exception e)
    			{
    				Scanner.Debug.LogError(TAG, "m_RequestList.pollFirst exception" + e);
           			continue;
    			}
    			
    			if(m_ssiRequest == null )
    			{
        			Scanner.Debug.LogError(TAG,"Recieved request is NULL or Timeout 50ms.");
    				continue;
    			}
    			
    			Scanner.Debug.LogInfo(TAG,"New Request "+String.format("%02X",m_ssiRequest.m_ssiPacket.byOpCode));
				if( !rewait )
				{
					try
					{
						// Stale packets are cleared before a fresh send so an earlier reply is not
						// taken as this one's; on a rewait the queue is kept because the awaited
						// reply may already be there.
						readQ.clear();
					}
					catch(Exception e)
					{
						Scanner.Debug.LogError(TAG, "readQ.clear exception" + e);
					}
				}
				// A suspended transport drops the request. A waiting caller gets the -1 packet
				// instead of blocking forever on its reply queue.
				if( m_ssiTransPort != null && m_ssiTransPort.isSuspended() )
				{
					Scanner.Debug.LogError(TAG,String.format("Dropping request %02X because transport is suspended",m_ssiRequest.m_ssiPacket.byOpCode));
					if( m_ssiRequest.m_bWaitRequired )
					{
						SSIPacket rp = new SSIPacket(SSICommand.REQUEST_TIMED_OUT, MsgSource.SOURCE_DECODER);
						rp.generateByteStream(null);
						try
						{
							m_ssiRequest.m_ReplyQ.put(rp);
						}
						catch(Exception e)
						{
							Scanner.Debug.LogError(TAG, "m_ReplyQ.put exception" + e);
						}
					}
  					m_ssiRequest = null;
  					retryCount = 0;
  					continue;
				}
				if( !rewait )
				{
					try
					{
						// Blocks until the writer takes the request, then waits up to 150 ms for
						// m_MonitorSend. A false flag counts as a failed attempt and skips
						// straight to the retry step.
						writeQ.put(m_ssiRequest); // queue it for processing
						synchronized (m_ssiRequest.m_MonitorSend) {
							m_ssiRequest.m_MonitorSend.wait(150);			
							if (!m_ssiRequest.m_MonitorSend.get()) 
							{
								retryCount++;
	    						Scanner.Debug.LogError(TAG,"Send Unsuccessfull - retrying");
							}
						}
					}
					catch(Exception qe)
					{
						Scanner.Debug.LogError(TAG, "writeQ.put exception" + qe);
						continue;
					}
				} // if( false == rewait )
	    		
				if( rewait || m_ssiRequest.m_MonitorSend.get() )
				{
					rewait = false;
					try
					{	
						// Polls until a complete packet or a timeout; PARAM_SEND and PARAM_REQUEST
						// use m_iParamResponseTimeout, and other opcodes use m_iResponseTimeout.
						do{
							if(SSICommand.PARAM_SEND == m_ssiRequest.m_ssiPacket.byOpCode || SSICommand.PARAM_REQUEST == m_ssiRequest.m_ssiPacket.byOpCode )
							{
								// PARAM_SEND and PARAM_REQUEST use
								// m_iParamResponseTimeout. Both timeouts default to 2000 ms.
								ssiPacket = readQ.poll(m_iParamResponseTimeout,TimeUnit.MILLISECONDS);
							}
							else
							{
								ssiPacket = readQ.poll(m_iResponseTimeout,TimeUnit.MILLISECONDS);						
							}
				    		if( ssiPacket != null && ssiPacket.byOpCode == SSICommand.REQUEST_TIMED_OUT )
				    		{
				    			Scanner.Debug.LogInfo(TAG,"Received SSICommand.REQUEST_TIMED_OUT - special flag");
				    			// Setting the count to the maximum lets the timeout branch below
				    			// push it past the limit, so the current request is aborted.
				    			retryCount = MAX_RETRY_COUNT;
				    			ssiPacket = null;
				    		}
						} while( ssiPacket != null && false == ssiPacket.isComplete() );					
					}
					catch(Exception ie)
					{
						Scanner.Debug.LogError(TAG, "readQ.poll exception" + ie);
					}
					
					if(null != ssiPacket)
					{
						// A request nobody waits for is done on an ACK. A NACK whose reason byte,
						// the first payload byte, has bit 0 set counts as a retry. Any other
						// packet sets rewait, so the request is re-queued and awaited again
						// without resending.
						if( !m_ssiRequest.m_bWaitRequired )
						{
							if(SSICommand.CMD_ACK == ssiPacket.byOpCode)
							{
								Scanner.Debug.LogInfo(TAG,"ACK Response for "+Integer.toHexString(m_ssiRequest.m_ssiPacket.byOpCode&0xFF)+" at "+System.currentTimeMillis());
								synchronized (this) {								
									m_ssiRequest=null;
								}
								retryCount = 0;
								continue;
							}
							else if(SSICommand.CMD_NACK == ssiPacket.byOpCode && 1 == (ssiPacket.ssiByteStream.get(0) & 1))
							{
								Scanner.Debug.LogError(TAG,"Nack Resend Received");
								retryCount++;
							}
							else
							{
								Scanner.Debug.LogError(TAG,String.format("Unexpected %02X response without wait",ssiPacket.byOpCode));
								rewait = true;
							}
						} 
						else if(SSICommand.CMD_NACK == ssiPacket.byOpCode && 1 == (ssiPacket.ssiByteStream.get(0) & 1))
						{
							Scanner.Debug.LogError(TAG,"Nack Resend Received");
							retryCount++;
						}
						else if( SSICommand.CMD_ACK == ssiPacket.byOpCode || SSICommand.CMD_NACK == ssiPacket.byOpCode || m_ssiRequest.m_byExpectedResponse == ssiPacket.byOpCode)
						{
							Scanner.Debug.LogInfo(TAG, "Notifying the send command of a response");
							try
							{
								m_ssiRequest.m_ReplyQ.put(ssiPacket);
							}
							catch(Exception e)
							{
								Scanner.Debug.LogError(TAG, "m_ReplyQ.put exception" + e);
							}
							synchronized (this) {								
								m_ssiRequest=null;
							}
							retryCount = 0;
							continue;
						}
						else
						{
							Scanner.Debug.LogError(TAG,String.format("Unexpected %02X response",ssiPacket.byOpCode));
							rewait = true;
						} // if( false == m_ssiRequest.m_bWaitRequired )
					}	
					else
					{
						Scanner.Debug.LogError(TAG," Response Time out  for "+Integer.toHexString(m_ssiRequest.m_ssiPacket.byOpCode));	
						if( m_ssiTransPort != null )
						{
							// Example: with m_bNegotiateBaudRate still true, the third timeout
							// brings retryCount to 3 and starts RestoreBaudRate; if that returns
							// true the count resets and the request is retried at the new rate.
							m_ssiTransPort.Reset();
						}
						retryCount++;
						if(retryCount > MAX_RETRY_COUNT && m_bNegotiateBaudRate)
						{
							if( true == RestoreBaudRate() ) {
								retryCount = 0;
							}
						}
					}	// if(null != ssiPacket)
				} // if( rewait || m_ssiRequest.m_MonitorSend.get() )

				// retry			
				if( retryCount <= MAX_RETRY_COUNT)
				{
					// The flag is reset so the next send's 150 ms wait measures a fresh handover
					// rather than the old one.
					synchronized (m_ssiRequest.m_MonitorSend) {
						m_ssiRequest.m_MonitorSend.set(false);
					}
					Scanner.Debug.LogInfo(TAG,"Adding " + String.format("%02X",m_ssiRequest.m_ssiPacket.byOpCode) + " request to the top");
					try
					{
						if ( false == m_RequestList.offerFirst(m_ssiRequest, 50, TimeUnit.MILLISECONDS ))
						{
							Scanner.Debug.LogError(TAG,"Request"+m_ssiRequest.m_ssiPacket.byOpCode+" could not be added to the top within 50 ms");
						}
					}
					catch(Exception e1)
					{
						Scanner.Debug.LogError(TAG, "m_RequestList.offerFirst exception" + e1);
					}
				} 
				else // abort this request
				{	
					Scanner.Debug.LogError(TAG,"MAX RC -op "+Integer.toHexString(m_ssiRequest.m_ssiPacket.byOpCode&0xFF)+"s "+m_ssiRequest.m_sendTimeStamp);
					// A caller blocked in SendCommand on its reply queue must always get a packet.
					// The -1 packet makes it return SSI_ERROR_TIMEOUT.
					if( m_ssiRequest.m_bWaitRequired )
					{
				    	SSIPacket rp = new SSIPacket(SSICommand.REQUEST_TIMED_OUT, MsgSource.SOURCE_DECODER);
						rp.generateByteStream(null);
						try
						{
							m_ssiRequest.m_ReplyQ.put(rp);
						}
						catch(Exception e)
						{
							Scanner.Debug.LogError(TAG, "m_ReplyQ.put exception" + e);
						}
					}
					// The count is reset so the next request starts its own retries from zero.
					m_ssiRequest=null;
					retryCount = 0;
				}  // if( retryCount <= 2)
				
			
				} //while(!m_RequestList.isEmpty())
				Scanner.Debug.LogInfo(TAG,"No Requests Pending ...");	    		
			} // while( m_bRunning )
      		Thread.currentThread().setPriority(priority);
			Scanner.Debug.LogInfo(TAG,"RequestHandler exiting...");			
		} // public void run()
	}// class RequestHandler 
	
	/**
	 * Acts on a complete decoder-initiated packet. Decode data goes to the handler, image data is
	 * written to a time-stamped .yuv file with write errors ignored, and events post their first
	 * payload byte as the message code. Other opcodes, including VIDEO_DATA, produce nothing here.
	 */
	private void NotifyDecoderResponse(SSIPacket m_Packet)
	{
		if (null != m_Packet) 
		{
 			OutputStream out = null;
			switch (m_Packet.byOpCode) {
			case SSICommand.DECODE_DATA:
				NotifyDecodeData(m_Packet.ssiByteStream);
				break;
			case SSICommand.IMAGE_DATA:
				try
				{
					long lWriteTimeStamp = System.currentTimeMillis();
					Scanner.Debug.LogInfo(TAG,"Writing image to /data/"+ lWriteTimeStamp + ".yuv");
					out = new BufferedOutputStream(new FileOutputStream("/data/"+ lWriteTimeStamp + ".yuv"));
					for( int i = 0; i < m_Packet.ssiByteStream.size(); i++ ) {
						out.write(m_Packet.ssiByteStream.get(i));
					}						
				}
				catch( Exception e){ }
				finally {
					if( out != null ) {
						try{out.close();} catch(Exception e){};
					}
				}
				break;
			case SSICommand.EVENT: {
				Message msg = new Message();
				// The Byte is unboxed with sign extension, so codes above 0x7F arrive negative;
				// 0x80 becomes -128.
				msg.what = m_Packet.ssiByteStream.get(0);
				m_NotifyHandler.sendMessage(msg);
			}
			break;
			}
		}
	}
	
	/**
	 * The first payload byte becomes arg1 as an unsigned value from 0 to 255 and is removed from
	 * the packet's list. The remaining bytes are copied into a byte array sent as obj with
	 * SSI_SCANNER_DATA_EVENT.
	 */
	private void NotifyDecodeData(ArrayList<Byte> bs) {
		int type = bs.get(0) & 0xFF;
		bs.remove(0);
		byte b[] = new byte[bs.size()];
		for( int i=0; i<bs.size(); i++ ) {
			b[i] = bs.get(i);
		}
		Message msg = new Message();
        msg.arg1 = type;
    	msg.obj = b;
		msg.what = SSICommand.SSI_SCANNER_DATA_EVENT;
		m_NotifyHandler.sendMessage(msg);
	}

	/**
	 * Reassembles decoder-initiated frames in their own slot. Unlike HandleResponse it has no
	 * opcode or time-stamp check, and it notifies only once the packet is complete.
	 */
	private void HandleAsynchResponse(SSIResponse ssiResponse)
	{
		ArrayList <Byte> bs = ssiResponse.ByteStream;
		if( null != m_SSIAsynchPacket )
		{
			m_SSIAsynchPacket = HandlePacket(bs, m_SSIAsynchPacket);		
			if( m_SSIAsynchPacket.isComplete() )
			{
				NotifyDecoderResponse(m_SSIAsynchPacket);
				m_SSIAsynchPacket = null;
			}
		} // if( null != m_SSIAsynchPacket )
		else
		{
			m_SSIAsynchPacket = HandlePacket(bs);
			if( m_SSIAsynchPacket.isComplete() )
			{
				NotifyDecoderResponse(m_SSIAsynchPacket);
				m_SSIAsynchPacket = null;
			}
			else
			{
				Scanner.Debug.LogInfo(TAG, "Multi Packet Data");
			}
		}
	}
}
