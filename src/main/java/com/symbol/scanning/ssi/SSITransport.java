/*
 * Moves SSI packets between a scanner's streams and the protocol context's queues using two worker
 * threads. The writer takes requests from the protocol's write queue, copies each packet's bytes
 * to the output stream and signals the request's send monitor. The reader reads the input stream,
 * reassembles length-prefixed packets and appends them as responses to the protocol's response
 * list. Both threads share the m_Suspended flag, derived from three condition flags and guarded by
 * its own monitor; while it is set the reader blocks and the writer drops requests.
 * InitTransPortObject must run first to set the context and start the threads, and
 * CloseSSITransPort stops them.
 */
package com.symbol.scanning.ssi;

import com.symbol.scanning.Scanner;
import com.symbol.scanning.Scanner.Debug;
import com.symbol.scanning.Scanner.ScannerExceptions;
import com.symbol.scanning.ssi.SSIProtocol.SSIRequest;
import com.symbol.scanning.ssi.SSIProtocol.SSIResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SSITransport
{
    private static final String TAG = "SSIScannerTransport";

    /**
     * Listener type stored by setNotification in the static list below.
     */
    public static interface NotifyScannerCallback
    {
        void onConnectionChange(final Scanner scanner, boolean isConnected);
    }

    /**
     * Baud rate used by the writer to estimate how long a packet takes on the wire; defaults to
     * 9600.
     */
    protected int 			m_iBaudRate = 9600;
    protected InputStream  	m_Input = null;
    protected OutputStream 	m_Output = null;
    protected ReaderThread 	m_ReaderThread = null;
    protected WriterThread	m_WriterThread = null;
    /**
     * Starts true, so the threads started by InitTransPortObject stay idle until startSerialPort
     * clears it. Also the monitor that guards the three condition flags below and that the reader
     * waits on.
     */
    protected AtomicBoolean	m_Suspended = new AtomicBoolean(true);
    /**
     * Inputs from which updateSuspendStatus derives m_Suspended: a disconnected scanner, a port
     * not started or an explicit suspension each suspend the transport. Change them only while
     * holding m_Suspended, then call updateSuspendStatus.
     */
    protected boolean m_ScannerDisconnected = false;
    protected boolean m_SerialPortStarted = false;
    protected boolean m_TransportSuspended = false;
    /**
     * Loop condition of both worker threads; cleared by CloseSSITransPort to end them.
     */
    protected boolean m_bRunning= false;
    protected SSIProtocol.SSIProtocolContext MPC = null;
    protected String sPortname ;
    /**
     * Static, so shared by all instances; once false, the reader exits on a read that returns no
     * bytes.
     */
    protected static boolean mConnectionStatus = false;


    protected static ArrayList<NotifyScannerCallback> m_NotifyList=new ArrayList<>();
    /**
     * Recomputes m_Suspended from the three condition flags. compareAndSet makes notifyAll fire
     * only on a real transition, so calling suspendTransport twice wakes waiters once. The lock is
     * reentrant, so callers that already hold m_Suspended can call this.
     */
    protected void updateSuspendStatus()
    {
        synchronized(m_Suspended)
        {
            try
            {
                if (m_ScannerDisconnected ||!m_SerialPortStarted || m_TransportSuspended )
                {
                    if (m_Suspended.compareAndSet(false, true))
                    {
                        m_Suspended.notifyAll();
                    }
                }
                else
                {
                    if(m_Suspended.compareAndSet(true, false))
                    {
                        m_Suspended.notifyAll();
                    }
                }
            }
            catch (Exception e)
            {
                Debug.LogError(TAG, "updateSuspendStatus exception " + e);
            }
        }
    }


    public void setSerialPortName(String portname)
    {
        sPortname = portname ;
    }
    public static void setNotification(NotifyScannerCallback clientNotifier)
    {
        m_NotifyList.add(clientNotifier);
    }
    /**
     * Only the hotswappable property is read; when it is present the scanner must be an SSIScanner
     * or the cast throws ClassCastException. Boolean.parseBoolean turns any value other than a
     * case-insensitive "true" into false.
     */
    public SSITransport(Scanner scanner)
    {
        Scanner.ScannerInfo si = scanner.getCurrentScannerInfo();
        if (si.properties.containsKey("hotswappable"))
        {
            SSIScanner ssiScanner = (SSIScanner)scanner;
            ssiScanner.m_bExternalScanner  = Boolean.parseBoolean(si.properties.get("hotswappable"));
            Debug.LogInfo(TAG, "m_bExternalScanner = " + ssiScanner.m_bExternalScanner);
        }

    }
    /**
     * Returns true without reading si.
     */
    public static boolean isScannerConnected(Scanner.ScannerInfo si)
    {
        return true ;
    }
    public boolean SetPower(boolean enabled)
    {
        return false ;
    }

    /**
     * The context, baud rate and m_bRunning are set before the threads start, because both threads
     * loop on m_bRunning and dereference MPC. The threads start suspended and become active only
     * when startSerialPort clears the suspension, which requires that the transport is not
     * explicitly suspended and the scanner not marked disconnected.
     */
    public boolean InitTransPortObject(SSIProtocol.SSIProtocolContext p_MPC, int baudrate ) throws ScannerExceptions
    {
        MPC = p_MPC;
        m_iBaudRate = baudrate;
        m_bRunning = true ;
        m_WriterThread = new WriterThread();
        m_ReaderThread = new ReaderThread();
        m_WriterThread.start();
        m_ReaderThread.start();
        return startSerialPort();
    }
    public void SetBaudRate(int baudrate)
    {
        m_iBaudRate=baudrate;
    }


    public InputStream getInputStream()
    {
        return m_Input;
    }
    public OutputStream getOutputStream()
    {
        return m_Output;
    }
    /**
     * After this the reader blocks at its next check and the writer discards taken requests until
     * resumeTransport. Always returns true.
     */
    public boolean suspendTransport()
    {
        synchronized(m_Suspended)
        {
            m_TransportSuspended = true ;
            updateSuspendStatus();
        }
        return true ;
    }

    public boolean resumeTransport()
    {
        synchronized(m_Suspended)
        {
            m_TransportSuspended = false ;
            updateSuspendStatus();
        }
        return true ;
    }


    /**
     * Reports only whether the port was started, not whether the transport is suspended or the
     * scanner disconnected.
     */
    public boolean isTransportActive()
    {
        synchronized(m_Suspended)
        {
            return m_SerialPortStarted ;
        }
    }

    public boolean isSuspended()
    {
        synchronized(m_Suspended)
        {
            return m_Suspended.get();
        }
    }
    /**
     * Only marks the port started; the transport becomes active only if no other condition flag
     * suspends it. Always returns true.
     */
    public boolean startSerialPort() throws ScannerExceptions
    {
        synchronized(m_Suspended)
        {
            m_SerialPortStarted = true ;
            updateSuspendStatus();
        }

        return true ;
    }
    public void stopSerialPort()
    {
        synchronized(m_Suspended)
        {
            m_SerialPortStarted = false ;
            updateSuspendStatus();
        }
    }
    /**
     * Stopping the port makes m_Suspended true, then clearing m_bRunning and calling notifyAll
     * lets a reader blocked in HandleSuspendAndWait wake, see the loop condition false and exit.
     * interrupt breaks the writer out of its blocking take. Nulling the thread fields makes a
     * later Reset do nothing.
     */
    public void CloseSSITransPort()
    {
        long startTime = System.currentTimeMillis();
        stopSerialPort();
        Debug.LogInfo(TAG, "stopSerialPort took +" + (System.currentTimeMillis() - startTime));

        m_bRunning = false ;
        synchronized(m_Suspended)
        {
            try
            {
                m_Suspended.notifyAll();
            }catch (Exception e){}
        }

        if (m_WriterThread != null)
        {
            m_WriterThread.interrupt();
            m_WriterThread = null;
        }
        if (m_ReaderThread != null)
        {
            m_ReaderThread.interrupt();
            m_ReaderThread = null;
        }
        // Static, so this clears the status for every instance.
        mConnectionStatus = false;
    }

    /**
     * Only requests the clearing; the reader drops its partially assembled bytes on its next
     * successful read, not immediately.
     */
    public void Reset()
    {
        if(m_ReaderThread != null)
        {
            m_ReaderThread.cleanBuffers();
        }
    }

    /**
     * Default hooks: no polling, handshaking always succeeds and there is no wait after a write.
     * The reader calls PollInput and the writer calls the handshake methods on every pass.
     */
    protected int PollInput()
    {
        return 0;
    }

    protected boolean InitiateHWHandshaking()
    {
        return true;
    }

    protected void CompleteHWHandshaking(int maxwait)
    {
    }
    protected boolean WaitAndWakeup()
    {
        return true ;
    }

    /**
     * temp accumulates bytes across reads so a packet split over several reads is reassembled;
     * buffer receives one read of up to 258 bytes.
     */
    protected class ReaderThread extends Thread
    {
        public byte[] buffer = new byte[258];
        ArrayList <Byte> temp = new ArrayList<Byte>();
        /**
         * Set while the reader is parked in HandleSuspendAndWait, so waitTillSuspended can tell
         * that it has stopped.
         */
        AtomicBoolean mbSuspended = new AtomicBoolean(false);
        /**
         * Request flag set by cleanBuffers and consumed by run under the same monitor.
         */
        AtomicBoolean mbCleanBuffers = new AtomicBoolean(false);

        public ReaderThread()
        {
        }

        public void cleanBuffers()
        {
            synchronized(mbCleanBuffers)
            {
                mbCleanBuffers.set(true);
            }
        }

        public void run()
        {
            int iPriority = Thread.currentThread().getPriority();
            //Raise this thread's priority while reading
            Thread.currentThread().setPriority(iPriority + 2);
            Debug.LogInfo(TAG, "Reader Started");

            // Suspension is checked before and after PollInput, so a suspension arriving during
            // the poll is honoured before the blocking read.
            for (;m_bRunning ;)
            {
                if ( HandleSuspendAndWait() == true)
                {
                    continue ;
                }
                try
                {
                    PollInput();
                    if (!m_bRunning)
                    {
                        Debug.LogInfo(TAG, "Read Terminating");
                        break;
                    }
                    if ( HandleSuspendAndWait() == true)
                    {
                        continue ;
                    }

                    // Blocks until data arrives; a result of 0 or -1 goes to the else branch
                    // below.
                    int nbytes = m_Input.read(buffer);
                    Debug.LogInfo(TAG, "Reader Thread read something!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!(" + nbytes + " bytes)");
                    if (nbytes > 0)
                    {
                        // Cleaning happens before the new bytes are appended, so only bytes
                        // received before the request are discarded.
                        synchronized(mbCleanBuffers)
                        {
                            //Clean-up existing buffers if needed
                            if (mbCleanBuffers.get())
                            {
                                Debug.LogInfo(TAG, "Buffers marked to be clean. Cleaning...");
                                temp.clear();
                                mbCleanBuffers.set(false);
                            }
                        }
                        
                        for (int i = 0; i < nbytes; i++)
                        {
                            temp.add(buffer[i]);
                        }

                        //procure packet from temp
                        while (!temp.isEmpty())
                        {
                            // First byte is the packet's length field, read as unsigned.
                            int iLength = (temp.get(0) & 0xff);

                            //Skip any 0 bytes as long as we have data
                            while (iLength == 0 && 1 < temp.size())
                            {
                                 temp.remove(0);
                                 iLength = (temp.get(0) & 0xff);
                            }

                            // Only a lone zero byte is left; discard it and wait for more data.
                            if(0 == iLength)
                            {
                                temp.clear();
                                break;
                            }

                            //Add length of size and checksum !!
                            iLength += 2;
                            // Example: temp = [0x00, 0x04, a, b, c, d, e]; the zero is skipped,
                            // length 4 becomes 6 and the six remaining bytes form one packet,
                            // leaving temp empty. With only [0x04, a, b, c, d] the loop breaks and
                            // the partial packet waits in temp for the next read.
                            if (iLength <= temp.size())
                            {
                                // Add bytes to the response object
                                byte[] tempPacket = new byte[iLength];
                                for (int i = 0; i < iLength; i++)
                                {
                                    tempPacket[i] = temp.get(0);
                                    temp.remove(0);
                                }
                                // The whole frame, length byte included, is handed to SSIResponse.
                                SSIResponse response = MPC.m_ssiProtocol.new SSIResponse(tempPacket);
                                try
                                {
                                    //Add response to response List
                                    MPC.m_ssiProtocol.m_ResponseList.putLast(response);
                                    try
                                    {
                                        synchronized (MPC.m_ssiProtocol.m_MonitorResHndlr)
                                        {
                                            // notify wakes a single thread waiting on the
                                            // response-handler monitor once the response is
                                            // queued.
                                            MPC.m_ssiProtocol.m_MonitorResHndlr.notify();
                                        }
                                    } catch (Exception ex)
                                    {
                                    }
                                } catch (Exception e)
                                {
                                    Debug.LogError(TAG, "m_ResponseList.putLast exception" + e);
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        Debug.LogInfo(TAG, "Nbytes read " + nbytes + mConnectionStatus);
                        // A read of zero bytes keeps the loop running while the connection status
                        // is true; end of stream or a false status ends the reader.
                        if (nbytes == -1 || mConnectionStatus == false)
                        {
                            break;
                        }
                    }
                }
                catch (IOException e)
                {
                    //A read failure marks the scanner as disconnected
                    Debug.LogInfo(TAG, "Reader Thread Read Failure: " + e);
                    // Only applies while the port is started; the resulting suspension makes the
                    // next pass block in HandleSuspendAndWait until the flags change or the
                    // transport closes.
                    synchronized (m_Suspended)
                    {
                        if (m_SerialPortStarted)
                        {
                            m_ScannerDisconnected = true;
                            updateSuspendStatus();
                        }
                    }
                }
                catch (Exception e)
                {
                    Debug.LogError(TAG, "Reader Thread recieved exception..." + e);
                }
            }
            Debug.LogInfo(TAG, "Reader Exiting....");
            Thread.currentThread().setPriority(iPriority);
        }
        /**
         * Returns true when it had to wait, so run restarts its loop and rechecks m_bRunning;
         * false means the transport is active. Before waiting it sets mbSuspended and wakes
         * waitTillSuspended; wait releases m_Suspended so other threads can change the flags
         * meanwhile.
         */
        private boolean HandleSuspendAndWait()
        {
            boolean bStatus = true ;

            synchronized(m_Suspended)
            {

                if ( m_Suspended.get())
                {
                    synchronized(mbSuspended)
                    {
                        mbSuspended.set(true) ;
                        mbSuspended.notifyAll();
                    }
                    try
                    {
                        Debug.LogInfo(TAG,"ReaderThread Suspended");
                        m_Suspended.wait();
                        Debug.LogInfo(TAG,"ReaderThread Resumed");
                    }catch (Exception e){}

                    synchronized(mbSuspended)
                    {
                        mbSuspended.set(false) ;
                    }
                }
                else
                {
                    bStatus = false ;
                }
            }
            return bStatus;
        }

        /**
         * Waits at most 100 ms for the reader to park. Returns true even when that wait times out,
         * only logging it, and false only when the wait throws, for example on interruption.
         */
        public boolean waitTillSuspended()
        {
            boolean bStatus =false ;

            synchronized(mbSuspended)
            {
                if(!mbSuspended.get())
                {
                    try
                    {
                        mbSuspended.wait(100);
                        if (!mbSuspended.get())
                        {
                            Debug.LogError(TAG, "Reader Thread didnt suspend even after 100ms.....");
                        }
                    }
                    catch (Exception e)
                    {
                        Debug.LogError(TAG, "Reader Thread didnt suspend exception....." + e);
                        return bStatus ;
                    }
                }
                bStatus = true ;
            }

            return bStatus ;
        }
    }

    /**
     * Its fields carry the current request and its bytes from the preparation step to the write
     * steps of one loop pass.
     */
    private class WriterThread extends Thread
    {
        byte [] bufferW;
        SSIRequest sr;
        int maxWaitTime ;

        public void run()
        {
            Debug.LogInfo(TAG,"WriterThread Started");

            for (;m_bRunning;)
            {
                try
                {
                    // Blocks until a request is queued; an interrupt from CloseSSITransPort makes
                    // take throw InterruptedException, which ends the loop.
                    sr = MPC.m_ssiProtocol.writeQ.take();
                    if(!m_bRunning)
                    {
                        sr = null ;
                        throw new InterruptedException();
                    }
                    // A request taken while suspended is dropped without signalling its send
                    // monitor; the generic catch swallows the thrown exception and sr being null
                    // makes the loop continue.
                    synchronized (m_Suspended)
                    {
                        if (m_Suspended.get())
                        {
                            Debug.LogInfo(TAG, "WriterThread dropping packet");
                            sr = null;
                            throw new Exception();
                        }
                    }
                    setPriority(NORM_PRIORITY);
                    bufferW = new byte[sr.m_ssiPacket.ssiByteStream.size()];
                    for (int i = 0;i < sr.m_ssiPacket.ssiByteStream.size(); i++)
                    {
                            bufferW[i] = sr.m_ssiPacket.ssiByteStream.get(i);
                    }
                    // Milliseconds needed to send the buffer at ten bit times per byte; for
                    // example 12 bytes at 9600 baud gives 120000 / 9600 = 12 ms after integer
                    // division. Passed to CompleteHWHandshaking.
                    maxWaitTime = (bufferW.length * 10 * 1000) / m_iBaudRate ;
                }
                catch (InterruptedException e)
                {
                    break;
                }
                catch (Exception ex){}
                if (sr == null)
                {
                    continue ;
                }

                // On handshake failure the waiting sender is told false, meaning not sent, and the
                // request is skipped.
                if (!InitiateHWHandshaking())
                {
                    try
                    {
                        Debug.LogError(TAG, "False RTS+");
                        synchronized (sr.m_MonitorSend)
                        {
                            sr.m_MonitorSend.set(false);
                            sr.m_MonitorSend.notifyAll();
                            continue;
                        }
                    } catch (Exception ex)
                    {
                    }
                }
                if (!m_bRunning)
                {
                    break;
                }
                try
                {
                    // Only requests that expect a reply are timestamped, just before the bytes go
                    // out.
                    if(sr.mb_responseRequired)
                    {
                        sr.SetTimeStamp();
                    }
                    Debug.LogInfo(TAG,"Writing "+ sr.m_ssiPacket.ssiByteStream.size()+" bytes to output");

                    m_Output.write(bufferW);
                    m_Output.flush();
                    
                    Debug.LogInfo(TAG, "Wrote " + Integer.toHexString(sr.m_ssiPacket.byOpCode));
                    // Signal that the packet has been sent
                    try
                    {
                        synchronized(sr.m_MonitorSend)
                        {
                            // true tells the thread waiting on m_MonitorSend that the packet went
                            // out.
                            sr.m_MonitorSend.set(true);
                            sr.m_MonitorSend.notifyAll();
                        }
                    } catch (Exception ex)
                    {
                    }
                }
                catch (IOException e)
                {
                    Debug.LogError(TAG,"Write Error" + e);
                }
                finally
                {
                    // After a failed write of a request that needs a reply, the monitor is still
                    // set to true so its waiter is released.
                    if(sr.mb_responseRequired && sr.m_MonitorSend.get()==false)
                    {
                        synchronized(sr.m_MonitorSend)
                        {
                            sr.m_MonitorSend.set(true);
                            sr.m_MonitorSend.notifyAll();

                        }
                    }
                }
                // Runs with the estimated transmit time after each attempted write, including one
                // that failed with IOException.
                CompleteHWHandshaking(maxWaitTime);
                setPriority(NORM_PRIORITY);
            }
            Debug.LogInfo(TAG,"WriterThread exiting...");
        }
    }



}
