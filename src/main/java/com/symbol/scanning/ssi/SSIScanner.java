/*
 * Connects to an SSI scanner over one of its configured serial ports, reads its model and
 * firmware, and downloads firmware either through RSM pass-through or through a FUD transport.
 * init tries each port through setupSSICommunication, which builds the SSIProtocol, builds an
 * RSMProtocol when the scanner reports RSM support, and fills the model and firmware strings.
 * startFirmwareUpdate picks the download path from the model prefix. It must run before
 * sendFirmwareUpdate and finishFirmwareUpdate, because they use the RSM protocol or FUD transport
 * it sets up. Connection changes reach a static transport callback and are posted to the scanner's
 * NotifyScannerThread, where a disconnect ends the wait that finishFirmwareUpdate holds on
 * m_Disconnected. release tears all of this down so a later init can rebuild it.
 */
package com.symbol.scanning.ssi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.symbol.scanning.Scanner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SSIScanner extends Scanner
{
    private static final String SCANNER_INDEX = "SCANNER_INDEX";    

    /**
     * Upper bound on the wait for the scanner to drop off after the flash install packet; 150000
     * ms is 150 s.
     */
    private static final int FIRMWARE_PROGRAM_WAIT_TIME_MS = 150000;
	private static final int POWER_TIMEOUT = 5000;

    // Offsets within an RSM pass-through response
    private static final int RSM_LENGTH_OFFSET = 0;
    private static final int RSM_OPCODE_OFFSET = 2;
    private static final int RSM_STATUS_OFFSET = 3;
    private static final int RSM_DATA_OFFSET = 4;
    private static final int RSM_RETVAL_OFFSET = 5;
    private static final int RSM_MIN_RESP_SIZE = 6;
    
    private boolean isSuspended = false;
    
    /**
     * setupSSICommunication refuses this model on an ET5X product. The match uses contains, so any
     * longer model name holding this text is refused too.
     */
    private String ET5x_zBack_MODEL_NAME = "PL-3307";   //in zBack mode

    /**
     * Created along with the object, so it is bound to the looper of the thread running the
     * constructor, and Android requires that thread to have a Looper. Runnables posted on it run
     * on that thread.
     */
    private Handler m_CallbackHandler = new Handler();
    /**
     * Number of beam restarts left. A value of 1 stops after the current restart, while 0 or below
     * never reaches 1, so restarts repeat every 9900 ms without end.
     */
    private int m_iBeamExtenderCount = 1;

    // Restarts the scan session when the beam times out; a count of 1 stops further extensions
    private Runnable m_BeamExtenderThread = new Runnable()
    {
        @Override
        public void run()
        {
            Debug.LogInfo(TAG, "SSI Beam timed out");
            m_ssiProtocol.SendStopSession();
            m_ssiProtocol.SendStartSession();
            // Trace with a count of 3: the first run lowers it to 2 and reposts, and the second
            // lowers it to 1 and reposts. The third run sees 1 and stops, for three restarts in
            // all.
            if (m_iBeamExtenderCount != 1)
            {
                if (m_iBeamExtenderCount > 1)
                {
                    m_iBeamExtenderCount--;
                }
                m_CallbackHandler.postDelayed(m_BeamExtenderThread, 9900);
            }
        }
    };

    /**
     * Posted callback that powers the scanner down through SetPower, which only returns false once
     * the transport is gone.
     */
    private Runnable m_PowerOffThread = new Runnable()
    {
        @Override
        public void run()
        {
            Debug.LogInfo(TAG, "Power timeout occurred");
            SetPower(false);
        }
    };

    // Log tag
    private static final String TAG = "SSIScannerUpdate";

    /**
     * Transport-level connect/disconnect callback. When the originating scanner is known,
     * the connection state is posted to that scanner's notification thread; otherwise the
     * change is reported for the last registered scanner.
     */
    private static SSITransport.NotifyScannerCallback notifyCallback = new SSITransport.NotifyScannerCallback()
    {
        @Override
        public void onConnectionChange(Scanner scanner, boolean bConnection)
        {
            Debug.LogInfo(TAG, "Notifying Scanner Callback++" + scanner);
            ScannerConnection sc = bConnection
                                    ? ScannerConnection.SCANNER_CONNECTED
                                    : ScannerConnection.SCANNER_DISCONNECTED;
            if (null != scanner)
            {
                // Any Scanner subclass other than SSIScanner fails this cast with
                // ClassCastException. The message is then handled on that scanner's own notify
                // thread, not on the transport's thread.
                SSIScanner s = (SSIScanner) scanner;
                Message msg = new Message();
                // It matches the connection case in NotifyScannerThread's callback.
                msg.what = SSICommand.SSI_SCANNER_CONNECTION_EVENT;
                msg.obj = sc;
                //send notification to handler
                s.m_NotifyScannerThread.getHandler().sendMessage(msg);
            }
            else
            {
                // With no scanner given, the last index is used. If getScannerInfo fails,
                // scannerInfo stays null and the change is still sent with it.
                int iScannerID = getNumberOfScanners() - 1;
                ScannerInfo scannerInfo = null;
                try
                {
                    scannerInfo = getScannerInfo(iScannerID);
                }
                catch (com.symbol.scanning.Scanner.ScannerExceptions e)
                {
                    Debug.LogError(TAG, "Error while getScannerInfo");
                }
                sendConnectionChange(sc, scannerInfo, iScannerID);
            }
        }
    };

    /**
     * Runs once when the class loads, so one callback is registered before any instance exists and
     * serves every instance.
     */
    static
    {
        Debug.LogInfo(TAG, "SSI Register for connect/disconnect notification");
        SSITransport.setNotification(notifyCallback);
    }

    /**
     * Set by startFirmwareUpdate from the model prefix; when true, firmware packets go through
     * m_ssiRSMProtocol rather than m_fudTransport.
     */
    protected boolean	 bRSMPassthruMode = false;
    protected boolean bSkipDownload = false;
    protected boolean bFoundBadDownload = false;
    protected boolean bFoundNeededDownload = false;
    
    /**
     * The monitor for the disconnect wait in finishFirmwareUpdate; true once the scanner dropped
     * after the flash install was sent.
     */
    protected AtomicBoolean m_Disconnected = new AtomicBoolean(false); 

	/**
	 * Exists only on the non-pass-through update path, from startFirmwareUpdate until
	 * finishFirmwareUpdate or release drops it.
	 */
	protected FUDTransport m_fudTransport = null;
	protected SSITransport m_ssiTransPort = null;
    protected SSIProtocol  m_ssiProtocol  = null;
	protected RSMProtocol m_ssiRSMProtocol = null;

    /**
     * Owns the looper whose handler the SSI protocol and the static callback post to. release
     * quits it and setupSSICommunication recreates it.
     */
    protected NotifyScannerThread    m_NotifyScannerThread = null;

    /**
     * Filled by determineScannerModel and copied into the ScannerInfo by init; in recovery mode
     * startFirmwareUpdate may take mModelName instead.
     */
    public String m_szModel    = null;
    public String m_szFirmware = null;
    
    /**
     * When true, setupSSICommunication powers the transport on before the handshake and release
     * powers it off.
     */
    public boolean m_bManagePower = false;
    public boolean m_bExternalPower = false;
    public boolean m_bExternalScanner = false;
    
    protected boolean m_bEnabled = false;
    private boolean m_bEnableOnResume = false;
    private boolean m_bStartScanningOnResume = false;
    private boolean m_bResuming = false;
    
    private boolean m_bStopSerialOnDisable = true;
    
    private boolean m_bTriggered = false;
    
    private boolean m_bExternaTriggerIntentSupport = false;
    
    private boolean m_bResynchSucceeded = true;

	/**
	 * Creates the scanner and starts its notification thread.
	 */
    public SSIScanner(Context context) {

        // Must be set first, because NotifyScannerThread's constructor reads mContext to get the
        // PowerManager.
        mContext = context;
        Debug.LogInfo(TAG, "SSIScanner +");
        m_NotifyScannerThread = new NotifyScannerThread();
        m_NotifyScannerThread.start();
        // Must follow start: HandlerThread.getLooper returns null before the thread starts, and
        // once started it blocks until the looper is ready.
        m_NotifyScannerThread.InitHandler();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
    }

    public static boolean isScannerConnected(ScannerInfo si)
    {
        return SerialSSITransport.isScannerConnected(si);
    }
    
    @Override
    public void release()
    {
        super.release();
        
        Debug.LogError( TAG, "SSI Release Closing SSI-specific resources" );

        Debug.LogError( TAG, "Scanner being Released is " + getCurrentScannerInfo().friendlyName + "Scanner ID "+mScannerIndex );
       	 // Power goes off before the transport is closed below, since SetPower needs the
       	 // transport.
       	 if (m_bManagePower) {SetPower(false);}
       	 
        // A failed update leaves its FUD threads running on the port.
        if (m_fudTransport != null)
        {
            m_fudTransport.release();
            m_fudTransport = null;
        }

        if (m_ssiTransPort != null)
        {
            m_ssiTransPort.CloseSSITransPort();
            m_ssiTransPort = null;
        }
        
        if (null != m_ssiProtocol)
        {
            m_ssiProtocol.TerminateProtocol();
        }
        
		if (null != m_NotifyScannerThread)
        {
            // After the looper quits, its handler no longer delivers messages, so later transport
            // callbacks for this scanner are not processed.
            m_NotifyScannerThread.quit();
            m_NotifyScannerThread = null;
        }
        
        // Clearing the protocols and the thread lets setupSSICommunication build new ones on the
        // next init; the RSM protocol wraps the terminated SSI protocol.
        m_ssiProtocol = null;
        m_ssiRSMProtocol = null;
        
        Debug.LogError( TAG, "SSI Release Done.." );
    }
        
    /** Interface methods */
    @Override
    protected void init() throws Scanner.ScannerExceptions
    {
        Debug.LogInfo(TAG, "init+");
        List<String> portList = new LinkedList<String>();
        ScannerInfo si = getCurrentScannerInfo();

        // These properties are read again on every init, so a changed ScannerInfo takes effect on
        // re-init.
        if(si.properties.containsKey("ExternalPower")){
    		m_bExternalPower = Boolean.parseBoolean( si.properties.get("ExternalPower") );
    		Debug.LogInfo(TAG, "m_bExternalPower = " + m_bExternalPower );
        }
    
        if(si.properties.containsKey("externalTriggerIntentSupport")){
    		m_bExternaTriggerIntentSupport = Boolean.parseBoolean( si.properties.get("externalTriggerIntentSupport") );
    		Debug.LogInfo(TAG, "m_bExternaTriggerIntentSupport = " + m_bExternaTriggerIntentSupport );
        }
        
        // re-init of an existing transport connection.
        if ((m_ssiTransPort != null) && setupSSICommunication())
        {
            // Reached only when setup succeeded. setupSSICommunication never returns false, so a
            // failing re-init throws out of init uncaught, and the ports are not tried.
            si.modelNumber    = m_szModel;
            si.firmwareVersion= m_szFirmware;
            return;            
        }

        // port and port1 are gathered in that order, and port1 is dropped when it equals port, so
        // one serial line is not tried twice.
        if(si.properties.containsKey("port")){
            String port = si.properties.get("port");
            if (!portList.contains(port))
            {
                portList.add(port);
                Debug.LogInfo(TAG, "Added port " + port);                
            }
        }
        if(si.properties.containsKey("port1")){
            String port = si.properties.get("port1");
            if (!portList.contains(port))
            {
                portList.add(port);
                Debug.LogInfo(TAG, "Added port " + port);
            }
        }

        // Each attempt builds a fresh SerialSSITransport. A failed setup has already run release,
        // and its exception is logged so the next port is tried.
        for(int i=0; i<portList.size(); i++){
            try {
                m_ssiTransPort = new SerialSSITransport(this);
				m_ssiTransPort.setSerialPortName(portList.get(i));
                if (setupSSICommunication())
                {
        			si.modelNumber    = m_szModel;
        			si.firmwareVersion= m_szFirmware;
                    return;
                }
            }
            catch (ScannerExceptions e)
            {
                Debug.LogError(TAG, "setupSSICommunication error: " + e.getMessage());
            }
        }
        
        // Reached when no port is configured or every port failed.
        throw new ScannerExceptions(14);
    }

	/**
	 * This method handles SSI device setup as well as the Notification thread management
	 * that is used.
	 *
	 * @return boolean indicates outcome of the SSI Protocol setup
	 * @throws com.symbol.scanning.Scanner.ScannerExceptions
	 */
    private synchronized boolean setupSSICommunication() throws ScannerExceptions
    {
        // Power must be on before the protocol handshake below.
        if (m_bManagePower){SetPower(true);}

        if (m_ssiProtocol == null)
        {
            m_ssiProtocol = new SSIProtocol();
        }

        // Rebuilt here because release quits and clears the notify thread, and the protocol needs
        // its handler.
        if (m_NotifyScannerThread == null)
        {
            m_NotifyScannerThread = new NotifyScannerThread();
            m_NotifyScannerThread.start();
            m_NotifyScannerThread.InitHandler();
        }

        // In recovery mode the result of InitSSIProtocol is ignored and capabilities are not read,
        // so setup continues either way.
        if (m_ssiProtocol.InitSSIProtocol(m_NotifyScannerThread.getHandler(), m_ssiTransPort)
                && !bRecoveryMode)
        {
            Debug.LogInfo(TAG, "SSIProtocol Init Success");
            if (m_ssiProtocol.GetCapabilities() == false)
            {
                Debug.LogError(TAG, "SSIProtocol GetCapabilities Failed");
                
                // Stopped and terminated before release, which terminates the protocol again and
                // clears it together with the transport.
                m_ssiProtocol.StopProtocol();
                m_ssiProtocol.TerminateProtocol();
                release();
                
                throw new ScannerExceptions(14);
            }
        }
        else if (!bRecoveryMode)
        {
            Debug.LogError(TAG, "SSIProtocol Init Failed");
            
            release();
            
            throw new ScannerExceptions(14);
        }

        // The RSM protocol is built once, and only when capabilities report RSM. A failed
        // InitProtocol leaves it null, so determineScannerModel falls back to GetRevision.
        if (bRecoveryMode == false && m_ssiRSMProtocol == null && true == m_ssiProtocol.m_bSupportRSM) 
        {
    		// RSM support
    		m_ssiRSMProtocol = new RSMProtocol(m_ssiProtocol);
    		if(m_ssiRSMProtocol.InitProtocol() == false) m_ssiRSMProtocol = null;
    	}
        if (false == bRecoveryMode)
        {
			determineScannerModel();
		}
		// On a product whose name contains ET5X, a zBack model is refused with code 12 after
		// release; a null model passes this check.
		if( SystemProperties.get("ro.product.name").contains("ET5X")
				&& m_szModel != null && m_szModel.contains(ET5x_zBack_MODEL_NAME)) {
			Debug.LogError(TAG, "Firmware update not allowed for model: " + m_szModel);
			release(); //release SSI scanner
			// Dropped with the released SSI protocol, to be rebuilt on the next setup.
			m_ssiRSMProtocol = null;
			throw new ScannerExceptions( 12 );
		}
        // The base init runs only after all model checks have passed.
        super.init();
        return true;
    }


    protected void onScannerConnect()
    {
    	Debug.LogInfo(TAG, "onScannerConnect" );
    }  
    
    @Override
    protected boolean startFirmwareUpdate()
    {
        // In recovery mode determineScannerModel did not run, so mModelName from the base class
        // supplies the model for the prefix checks below.
        if (true == bRecoveryMode && null == m_szModel)
        {
            m_szModel = mModelName;
        }
		// Any model starting with PL-3307, RS507, RS60 or DS36 uses RSM pass-through; every other
		// model uses the FUD transport at 9600 baud.
		if (m_szModel != null && m_szModel.startsWith("PL-3307"))
		{
			Debug.LogError(TAG, "PL-3307 detected");
			bRSMPassthruMode = true;
		}
		else if (m_szModel != null && m_szModel.startsWith("RS507"))
		{
			Debug.LogError(TAG, "RS507 detected");
			bRSMPassthruMode = true;
		}
		else if (m_szModel != null && m_szModel.startsWith("RS60"))
		{
			Debug.LogError(TAG, "RS6000 detected");
			bRSMPassthruMode = true;
		}
		else if (m_szModel != null && m_szModel.startsWith("DS36"))
		{
			Debug.LogError(TAG, "DS36x8 detected" + m_szModel);
			bRSMPassthruMode = true;
		}
        else
        {
            // Recovery mode sets only the host side to 9600 and builds the FUD transport without
            // any SSI exchange.
            if (true == bRecoveryMode)
            {
                Debug.LogInfo(TAG, "Setting baud rate to 9600 [bRecoveryMode]");
                m_ssiTransPort.SetBaudRate(9600);
                m_ssiProtocol.m_iBaudRate = 9600;

            	m_fudTransport = new FUDTransport();
                m_fudTransport.init(m_ssiTransPort );
            }
            else
            {
			    Debug.LogInfo(TAG, "Setting baud rate to 9600");
            
                // set baud rate hardcoded to 9600.
                SSIProtocol.SSIPacket ssiParamPacket = m_ssiProtocol.new SSIPacket(
                        SSICommand.PARAM_SEND,
                        SSIProtocol.MsgSource.SOURCE_HOST
                        );
                // Parameter payload: the no-beep flag, then the baud-rate parameter, then its 9600
                // value.
                ArrayList<Byte> payload = new ArrayList<Byte>();
                payload.add( Byte.valueOf(SSICommand.NO_BEEP) );
                payload.add( Byte.valueOf((byte) SSICommand.BAUD_RATE) );
                payload.add( Byte.valueOf(SSICommand.BAUD_RATE_9600) );
                ssiParamPacket.generateByteStream(payload);
            
                // The host rate changes only after the scanner acknowledges, since switching first
                // would leave the two sides at different rates. Without an ACK the current rate
                // stays and the update goes on at that rate.
                int iRetval = m_ssiProtocol.SendCommand( ssiParamPacket, null, true );
                if (0 == iRetval)
                {
                    SSIProtocol. SSIPacket ssiResponse = ssiParamPacket.get_ssiResponse();
                    if (null != ssiResponse && SSICommand.CMD_ACK == ssiResponse.byOpCode)
                    {
                        // set transport baud rate to correspond to scanner's
                        Debug.LogInfo(TAG, "Successfully set baud rate");
                        
                        m_ssiTransPort.SetBaudRate( 9600 );
                        m_ssiProtocol.m_iBaudRate = 9600;
                    }
                }
                
                // On failure, m_szResult carries the reason back to the caller, and no FUD
                // transport is built.
                if(m_ssiProtocol.SendFirmwareUpdate())
            	{
            		m_fudTransport = new FUDTransport();
            		m_fudTransport.init(m_ssiTransPort );
            	}
            	else
            	{
            		m_szResult = "Setting FIRMWARE_UPDATE failed!!!";
            		Debug.LogError(TAG, m_szResult);
            
            		return false;
            	}
            }
        }
        // Recovery mode skips the RSM setup; pass-through needs only the SSI protocol under it.
        if (bRSMPassthruMode && m_ssiRSMProtocol == null)
        {
            m_ssiRSMProtocol = new RSMProtocol(m_ssiProtocol);
        }
    
    	return true;
    }
    
    @Override
    protected boolean sendFirmwareUpdate(byte[] buffer, int offset, int length, boolean bTestMode)
    {
    	// Copies buffer[offset] through buffer[offset+length-1]; a length of 0 gives an empty
    	// payload.
    	ArrayList<Byte> payLoad = new ArrayList<Byte>();        
    	
    	for( int i=offset; i<offset+length; i++ )
    		payLoad.add( Byte.valueOf(buffer[i]) );
    
    	// Both paths leave a one-byte device status here, and the check at the end judges it the
    	// same way for both. For example, 0x0F passes and 0x10 fails.
    	byte retval;
        if (bRSMPassthruMode)
        {
        	SSIProtocol.SSIPacket ssiResponse = m_ssiRSMProtocol.SendPassThru(payLoad);

        	// The opcode must be RSM_COMMAND and the status byte at index 3 must be 0. Any other
        	// response, or none, fails and is logged as comma-separated hex.
        	if( null == ssiResponse  ||
        		SSICommand.RSM_COMMAND != ssiResponse.byOpCode  ||
        		ssiResponse.ssiByteStream.get(RSM_STATUS_OFFSET).byteValue() != 0) {
        		m_szResult = "Sending packet failed at offset " + offset;
        		Debug.LogError(TAG, m_szResult);
        		
        		if( ssiResponse == null ) {
        			Debug.LogError( TAG, "No response" );
        		}
        		else {
        			String strPacket = "";
        			
        			for( int i = 0; i < ssiResponse.ssiByteStream.size(); i++ ){
        				strPacket += String.format("%02X,", ssiResponse.ssiByteStream.get(i));
        			}                			
        		
        			Debug.LogError( TAG, String.format("Response %02X: " + strPacket, ssiResponse.byOpCode) );
        		}                		
        		
        		return false;
        	}
        	
        	// Responses shorter than RSM_MIN_RESP_SIZE (6) have no return byte at index 5 and
        	// count as a timeout, as a short FUD response does.
        	retval = (ssiResponse.ssiByteStream.size() >= RSM_MIN_RESP_SIZE) 
        			? ssiResponse.ssiByteStream.get(RSM_RETVAL_OFFSET).byteValue()
        			: FUDTransport.ReturnValue.LL_TIMEOUT_ERR;
        }
        else
        {
        	// On this path the FUD transport returns the status byte directly.
        	retval = m_fudTransport.sendData( payLoad );
        }	        
        
        // Success means retval is at most 15, read unsigned so that values from 0x80 up fail.
        return (FUDTransport.ReturnValue.D_WARNING_MAX >= (retval & 0xFF));
    }
    
    @Override
    protected boolean finishFirmwareUpdate(boolean success)
    {
        // A failed transfer sends no install packet; any FUD transport is left for release to
        // stop.
        if( !success ){
            return false;
        }
        else{
	        // Install packet: a two-byte length of 4, which is the packet's own size, then the
	        // FLASH_START opcode and a zero byte.
	        byte[] flashinstall = {0x00, 0x04, RSMCommand.FLASH_START, 0x00};
	        ArrayList<Byte> payLoad = new ArrayList<Byte>();
	    
	    	for(int i=0; i<flashinstall.length; i++) payLoad.add( Byte.valueOf(flashinstall[i]) );
	        
	        if(bRSMPassthruMode)
	        {
	        	//sleep 1 second then send flash install
	    		try {
	    			// One-second pause before the install packet, on the pass-through path only.
	    			Thread.sleep(1000);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		
	    		Debug.LogError(TAG, "Sending flash install packet");
	    		// Cleared before sending, so that only a disconnect from this point on ends the
	    		// wait below; the notify thread sets it.
	    		m_Disconnected.set(false);
	        	SSIProtocol.SSIPacket ssiResponse = m_ssiRSMProtocol.SendPassThru(payLoad);
	        	
	        	if( null == ssiResponse  ||
	        		SSICommand.RSM_COMMAND != ssiResponse.byOpCode  ||
	        		ssiResponse.ssiByteStream.get(RSM_STATUS_OFFSET).byteValue() != 0) {
	        		// A failed install packet is only logged; the wait and the true result follow
	        		// anyway.
	        		Debug.LogError(TAG, "Sending flash install packet failed");
	        	}
	            
	    		//wait for device disconnection
	            synchronized (m_Disconnected) {
	           	 	try {
	           	 		// The wait ends when the notify thread's disconnect handler calls
	           	 		// notifyAll, after 150000 ms (150 s), or on an interrupt. A disconnect
	           	 		// posted before this wait starts has set m_Disconnected already.
	           	 		if (!m_Disconnected.get())
	           	 			m_Disconnected.wait(FIRMWARE_PROGRAM_WAIT_TIME_MS);
	           	 	} catch (Exception e) {
	           	 		e.printStackTrace();
	           	 	} 
				}
	    		
	        	// Returns true whether the scanner dropped off or the wait ran the full 150 s.
	        	return true; //if RSMPassThruMode, just return true
	        }
	        else
	        {
		        // The result of waitandrelease is the update outcome. The transport is dropped so
		        // that a later update builds a new one.
		        boolean retval = m_fudTransport.waitandrelease();
		    	m_fudTransport = null;
		    	
		    	return retval;
	        }
        }
    }
    
    @Override
    protected String parseFirmwareUpdate(byte[] buffer, int offset, int length)
    {
    	//Parse the firmware update info to get the SCRN information and return it.
    	ArrayList<Byte> payLoad = new ArrayList<Byte>();
    	String strScrn;
    	int i;
    	
    	for( i=offset; i<offset+length; i++ )
    		payLoad.add( Byte.valueOf(buffer[i]) );
    	
    	// The command byte sits at offset+4. Only a DL_START record carries a SCRN; every other
    	// record gives null.
    	byte flash_command = buffer[offset+4];
    	
    	if( FUDTransport.Command.DL_START == flash_command ) {//flash composite begin, 
    		//SCRN string is at most 18 bytes, zero terminated
    		byte screen[] = new byte[18];
    		int j;
    		
    		// SCRN bytes start 18 past the command byte, at offset+22, and these indexes are not
    		// bounded by length. For example, bytes 'A','B',0 stop at j=2 and give "AB", while 18
    		// nonzero bytes are all kept.
    		for( j=0; j<18; j++ ) {
    			screen[j] = buffer[offset+4+18+j];
    			if( 0 == screen[j] ) {
    				break;
    			}
    		}
    		
    		// Decoded with the platform default charset.
    		strScrn = new String(screen,0,j);
    		Debug.LogInfo(TAG, "SCRN = " + strScrn);
    		
    		return strScrn;
    	}
    	else {
    		return null;
    	}
    }


    // getScannerConnection is a method to encapulate or abstract away implementations for different
    // transports invoked at the access point for configuration.
    @Override
    public ScannerConnection getScannerConnection()
    {
        // Asks the serial transport about the current ScannerInfo each time rather than tracking
        // connection events.
        return isScannerConnected(getCurrentScannerInfo())
                ? ScannerConnection.SCANNER_CONNECTED
                : ScannerConnection.SCANNER_DISCONNECTED;
    }
    
    /**
     * With no transport this returns false without any call, which covers release and the
     * power-off runnable running after the transport is gone.
     */
    private boolean SetPower(boolean power)
    {
		// A failed init may have left no transport
		return m_ssiTransPort != null && m_ssiTransPort.SetPower(power);
    }

    private void determineScannerModel()
    {
		// The RSM path asks for the model, the firmware version and the concatenated firmware
		// version in one request.
		if (m_ssiRSMProtocol != null)
		{
			ArrayList<Integer> attributes = new ArrayList<Integer>();
			attributes.add(Integer.valueOf(RSMCommand.ATTR_MODEL_NUMBER));
			attributes.add(Integer.valueOf(RSMCommand.ATTR_FIRM_VERSION));
			attributes.add(Integer.valueOf(RSMCommand.ATTR_FIRM_VERSION_CONCAT));
			ArrayList<RSMProtocol.RSMAttribute> attrs = m_ssiRSMProtocol.GetAttributes(attributes);

			// On failure nothing changes, so model and firmware keep their earlier values, which
			// may be null.
			if(attrs == null)
			{
				Debug.LogInfo(TAG, "Failed to determine model");
			}
			else
			{
				// Detected anew, not merged with the text of an earlier detection
				m_szFirmware = null;
				for (RSMProtocol.RSMAttribute attr : attrs)
				{
					if (RSMCommand.ATTR_MODEL_NUMBER == attr.attribute)
					{
						m_szModel = (String)attr.value;
						Debug.LogInfo(TAG, "Model = " + m_szModel);
					}
					else if(RSMCommand.ATTR_FIRM_VERSION == attr.attribute){
						String firmware = ((String)attr.value).trim();
						Debug.LogInfo(TAG, "Firmware = " + firmware);
						// A version already in the string is not added again: with "A-B" stored,
						// "A" leaves it unchanged, while "C" gives "A-B  C".
						if(m_szFirmware == null)
							m_szFirmware = firmware;
						else if( -1 == m_szFirmware.indexOf(firmware) )
							m_szFirmware = m_szFirmware + "  " + firmware;
					}
					else if(RSMCommand.ATTR_FIRM_VERSION_CONCAT == attr.attribute){
						String firmware = ((String)attr.value).trim();
						Debug.LogInfo(TAG, "Firmware Concat = " + firmware);
						// With firmware null, 20004 "A" gives "A". A following 20009 "A-B"
						// contains "A" and replaces it with "A-B", while 20009 "C" gives "C  A".
						// The result depends on the order attributes come back.
						if(m_szFirmware == null)
							m_szFirmware = firmware;
						else if( -1 == firmware.indexOf(m_szFirmware) )
							m_szFirmware = firmware + "  " + m_szFirmware;
						else 
							m_szFirmware = firmware;
					}	
				}
			}
		}
		else
		{
	        // Without RSM only the revision is read. m_szModel is left as it was, so init may copy
	        // a null model into ScannerInfo.
	        m_szFirmware = m_ssiProtocol.GetRevision();
	        Debug.LogInfo(TAG, "Revision = " + m_szFirmware);
		}
    }
       
    // NotifyScannerThread is a handler thread on which connection events are posted
    // and then dispatched to the scanner.
    protected class NotifyScannerThread extends HandlerThread
    {

        private static final String DWAPI_START_SCANNING         = "START_SCANNING";
        private static final String DWAPI_STOP_SCANNING          = "STOP_SCANNING";
        private static final String ACTION_SOFTSCANTRIGGER       = "com.symbol.datawedge.api.ACTION_SOFTSCANTRIGGER";
        private static final String EXTRA_PARAM                  = "com.symbol.datawedge.api.EXTRA_PARAMETER";

        /**
         * Stays null until InitHandler runs after start.
         */
        public Handler    m_Handler;
        private PowerManager mPM = null;
        private PowerManager.WakeLock mWakeLock = null;
    	
        
        public NotifyScannerThread()
        {
            super("NotifyScannerThread");
            m_Handler    = null;
    		//Create power manager and wake lock to use within this class.
    		mPM = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    		// Acquiring this lock turns the screen on, and ON_AFTER_RELEASE keeps it on for a
    		// while after release.
    		mWakeLock = mPM.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SSIScannerUpdate");
        }
        
        public Handler getHandler()
        {
            return m_Handler;
        }
        
        public void InitHandler()
        {
            // Bound to this thread's looper, so callback runs on the notify thread and not on the
            // caller's.
            m_Handler = new Handler( this.getLooper(), callback );
        }

        public Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Debug.LogInfo(TAG, "NotifyScannerThread.Handler.Callback.handleMessage(" + msg.what + ")" );
                
                boolean ret = false;
                
                switch(msg.what)
                {
                case SSICommand.SSI_SCANNER_CONNECTION_EVENT:
                {
                    ScannerConnection sc = (ScannerConnection)msg.obj;
                    if (ScannerConnection.SCANNER_CONNECTED == sc)
                    {
                        Debug.LogInfo(TAG, "Bluetooth Scanner Connected");
                    }
                    else
                    {
                        Debug.LogInfo(TAG, "Bluetooth Scanner Disconnected");
                        
                        // Sets the flag under the monitor that finishFirmwareUpdate waits on. A
                        // disconnect therefore either wakes the waiter or is seen by its check
                        // before it waits.
                        synchronized (m_Disconnected)
                        {
                            try {
                                m_Disconnected.set(true);
                                m_Disconnected.notifyAll();
                            } catch (Exception e) {
                                Debug.LogError(TAG, "m_Disconnected.notifyAll exception " + e);
                            }
                        }
                    }

                    // The listener is told in both cases, after any waiter has been released.
                    sendConnectionChange(SSIScanner.this, sc);

                    ret = true;
                    break;
                }

                default:
                    // Returning false lets Handler fall back to its own handleMessage for any
                    // other message code.
                    ret = false;
                    break;
                }

                return ret;    // true == no further processing
            }
        };	
        
        private void wakeDevice()
        {
    		//Turn screen on long enough to clear buttons and handled tasks then allow to turn off
    		mWakeLock.acquire();
    		mWakeLock.release();        	
        }
	}
}
