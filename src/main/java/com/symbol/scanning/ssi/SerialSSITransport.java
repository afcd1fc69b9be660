/*
 * Drives an SSI scanner link over a serial device file, with optional scanner power control and
 * RTS/CTS hardware handshaking. The constructor reads the per-scanner properties "HWhandshaking",
 * "powerenable", "powersettlingtime" and "poweroffsettlingtime". startSerialPort opens the port,
 * and with handshaking on, InitTransPortObject starts a watcher thread that turns each return of
 * the port's CTS wait into a signal on mCTS. setRTSandWait drives RTS and waits for that signal or
 * a matching CTS level, and the handshake and wake-up methods are built on it. The base class's
 * m_Suspended monitor lets these waits and the watcher stop early while the port is suspended.
 */
package com.symbol.scanning.ssi;

import com.symbol.scanning.Scanner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SerialSSITransport extends SSITransport {
    private static final String TAG = "SerialSSITransport";
    /**
     * Boolean.parseBoolean in the constructor makes any property value other than "true" (case
     * ignored) turn handshaking off.
     */
    public boolean mbHWHandShakingEnabled = true;

    static protected List<String> portList = new LinkedList<String>();

    protected SerialPort m_SerialPort = null;
    private String m_PowerFile = null;
    /**
     * Both settling times are milliseconds passed to Thread.sleep in SetPower.
     */
    private Integer m_PowerSettlingTime = 100;
    private Integer m_PowerOffSettlingTime = 250;
    /**
     * Last power state written; it starts false, so a first SetPower(false) writes nothing and
     * returns false.
     */
    private boolean m_PowerState = false;

    private CTSWatchThread mWatchCTS = null;
    /**
     * Set true by the watcher thread when the CTS wait returns, and consumed with compareAndSet in
     * setRTSandWait; it is also the monitor both sides wait and notify on.
     */
    private AtomicBoolean mCTS = new AtomicBoolean(false);
    /**
     * The watcher sets this true and notifies when it parks for a suspend, and clears it on
     * resume.
     */
    private AtomicBoolean mCTSSuspended = new AtomicBoolean(false);


    /**
     * Time of the last non-handshaking transmit start; the initial 0 means the first call always
     * sends the wake-up bytes.
     */
    private long lasttime = 0;
    public SerialSSITransport(Scanner scnr)
    {
        super(scnr);
        Scanner.ScannerInfo si = scnr.getCurrentScannerInfo();

        if(si.properties.containsKey("HWhandshaking")) {
            String sHandshaking = si.properties.get("HWhandshaking");
            mbHWHandShakingEnabled = Boolean.parseBoolean(sHandshaking);
            Scanner.Debug.LogInfo(TAG, "mbHWHandShakingEnabled = " + mbHWHandShakingEnabled);
        }

        if(si.properties.containsKey("powerenable")) {
            m_PowerFile = si.properties.get("powerenable");
            Scanner.Debug.LogInfo(TAG, "m_PowerFile = " + m_PowerFile);
            // The cast requires the scanner to be an SSIScanner; a power file marks its power as
            // managed by this transport.
            SSIScanner ss = (SSIScanner)scnr;
            ss.m_bManagePower = true;
        }

        if(si.properties.containsKey("powersettlingtime")) {
            // A non-numeric value throws NumberFormatException from Integer.valueOf; a negative
            // value such as "-5" falls back to the 100 ms default.
            m_PowerSettlingTime = Integer.valueOf(si.properties.get("powersettlingtime"));
            if(m_PowerSettlingTime < 0)
                m_PowerSettlingTime = 100;
            Scanner.Debug.LogInfo(TAG, "m_PowerSettlingTime = " + m_PowerSettlingTime);
        }

        if(si.properties.containsKey("poweroffsettlingtime")) {
            m_PowerOffSettlingTime = Integer.valueOf(si.properties.get("poweroffsettlingtime"));
            if(m_PowerOffSettlingTime < 0)
                m_PowerOffSettlingTime = 250;
            Scanner.Debug.LogInfo(TAG, "m_PowerOffSettlingTime = " + m_PowerOffSettlingTime);
        }
    }

    public static boolean isScannerConnected(Scanner.ScannerInfo scn_info)
    {
        return true;
    }

    /**
     * A protected hook checked after each open; here every opened port is accepted, and a false
     * result closes the port and retries.
     */
    protected boolean isCorrectPort(SerialPort serial_port)
    {
        return true;
    }

    public boolean startSerialPort() throws Scanner.ScannerExceptions
    {
        Scanner.Debug.LogInfo(TAG, "startSerialPort+");

        if(m_SerialPort == null) {
            // At most two open attempts. An IO or security exception skips the 10 ms pause and
            // goes to the next attempt; if both fail, error 14 is thrown.
            for (int i = 0; i < 2; i++) {
                try {
                    if(OpenSerialPort(sPortname))
                        break;
                    else if(m_SerialPort != null)
                        break;
                }catch (IOException io_e) {
                    Scanner.Debug.LogInfo(TAG, "Serial Port IO error" + io_e);
                    continue;
                }catch (SecurityException sec_e) {
                    Scanner.Debug.LogInfo(TAG, "Serial Port Security Error" + sec_e);
                    continue;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {}
            }

            if(m_SerialPort == null)
                throw new Scanner.ScannerExceptions(14);
        }
        // A 5 ms RTS pulse before the base class starts, so the scanner can flush data it was
        // holding.
        if(mbHWHandShakingEnabled) {
            //Toggle RTS, there can be more data pending from scanner and ignore them
            m_SerialPort.setRTS(true);
            synchronized(this) {
                try{
                    wait(5);
                }catch(InterruptedException e){
                    Scanner.Debug.LogError(TAG, "startSerialPort wait exception "+ e);
                }
            }
            m_SerialPort.setRTS(false);
        }
        super.startSerialPort();
        return true;
    }

    public void stopSerialPort() {
        // The base class stops first; then the port is closed and nulled, and after 10 ms the
        // reader thread is checked for suspension before the suspend status is recomputed under
        // m_Suspended.
        super.stopSerialPort();

        if (m_SerialPort != null) {
            int iStatus = m_SerialPort.CloseSerial();
            m_SerialPort = null;
            Scanner.Debug.LogInfo(TAG, "Serial Port Close Status " + iStatus);
            try {
                Thread.sleep(10);
            } catch (Exception ex) {}
            if (m_ReaderThread != null) {
                if (m_ReaderThread.waitTillSuspended() == true) {
                    Scanner.Debug.LogInfo(TAG, "Reader thread suspended properly....");
                } else {
                    Scanner.Debug.LogError(TAG, "Reader thread didnt suspend properly....");
                }
            }
            synchronized (m_Suspended) {
                m_ScannerDisconnected = false;
                updateSuspendStatus ();
            }
        }
    }

    public void SetBaudRate(int iRate)
    {
        // Buffered bytes received at the old rate are discarded. m_iBaudRate is stored even with
        // no port open, so the next OpenSerialPort uses it.
        if(m_ReaderThread != null)
            m_ReaderThread.cleanBuffers();
        m_iBaudRate = iRate;
        if(m_SerialPort != null) {
            m_SerialPort.setBaudrate(iRate);
        }
    }
    /**
     * This returns true only when a power file is configured and the requested state differs from
     * the current one. A power file that cannot be opened or written leaves the state as it was
     * and returns false; any other exception is only logged.
     */
    public boolean SetPower(boolean bState)
    {
        boolean bSuccess = false;

        Scanner.Debug.LogInfo(TAG, "Power State " + bState + " at " + System.currentTimeMillis());

        if(m_PowerFile != null && bState != m_PowerState) {
            FileWriter fw = null;
            BufferedWriter writer = null;
            try {
                fw = new FileWriter(m_PowerFile);
                writer = new BufferedWriter(fw);
                Scanner.Debug.LogInfo(TAG, "Setting power " + bState);
                if(bState == true) {
                    writer.write("1");
                    writer.flush();
                    // The port and reader buffers are cleared only after the settling delay, so
                    // bytes seen while the scanner powers up are dropped before the protocol
                    // restarts.
                    Thread.sleep(m_PowerSettlingTime);
                    if(m_SerialPort != null) {
                        // Clear any pending data
                        m_SerialPort.FlushData();
                    }
                    if (m_ReaderThread != null)
                        m_ReaderThread.cleanBuffers();
                    MPC.m_ssiProtocol.StartProtocol();
                } else {
                    writer.write("0");
                    writer.flush();
                    if(m_SerialPort != null) {
                        // RTS is dropped and buffers cleared before the off-settling delay and
                        // StopProtocol.
                        m_SerialPort.setRTS(false);
                    }
                    if (m_ReaderThread != null)
                        m_ReaderThread.cleanBuffers();
                    Thread.sleep(m_PowerOffSettlingTime);
                    MPC.m_ssiProtocol.StopProtocol();
                }
            } catch (IOException ex) {
                Scanner.Debug.LogError(TAG, " Power Error: " + ex.getMessage());
                return false;
            } catch (Exception ex) {
                Scanner.Debug.LogError(TAG, " Power Error: " + ex.getMessage());
            } finally {
                try {
                    // writer or fw can still be null here when opening the file threw; the
                    // catch-all blocks absorb the resulting exception.
                    writer.close();
                } catch (Exception ex3){};
                try {
                    fw.close();
                } catch (Exception ex2){};
            }
            // Reached after any exception other than IOException too, for example an interrupted
            // sleep, so the new state is still recorded.
            m_PowerState = bState;
            bSuccess = true;
        }
        return bSuccess;
    }

    private boolean OpenSerialPort(String PortName) throws IOException, SecurityException
    {
        boolean bSuccess = false;
        Scanner.Debug.LogInfo(TAG, "OpenSerialPort+ " + PortName);
        File fPortName = new File(PortName);

        // A missing device path only logs here; the null check below retries construction on the
        // same path after 10 ms, and anything it throws goes to startSerialPort's retry loop.
        if (!fPortName.exists()) {
            Scanner.Debug.LogError(TAG, "Serial Port does not exist");
        } else {
            m_SerialPort = new SerialPort(fPortName, m_iBaudRate, 0);
        }

        if(m_SerialPort == null) {
            synchronized(this) {
                try{
                    wait(10);
                }catch(Exception ex){}
            }
            m_SerialPort = new SerialPort(fPortName, m_iBaudRate, 0);
        }

        if(m_SerialPort != null) {
            if (!isCorrectPort(m_SerialPort)) {
                bSuccess = false;
                m_SerialPort.CloseSerial();
                m_SerialPort = null;
            } else {
                bSuccess = true;
                // The streams and connection flag are published to the base class only for a port
                // that passed isCorrectPort.
                m_Input = m_SerialPort.getInputStream();
                m_Output = m_SerialPort.getOutputStream();
                mConnectionStatus = true;
            }
        }
        return bSuccess;
    }

    public boolean InitTransPortObject(SSIProtocol.SSIProtocolContext pc, int iBaudRate) throws Scanner.ScannerExceptions
    {
        boolean bReturn = false;

        if(true == super.InitTransPortObject(pc, iBaudRate)) {
            // The CTS watcher exists only with handshaking on, and only after the base class
            // initialised successfully.
            if(mbHWHandShakingEnabled) {
                mWatchCTS = new CTSWatchThread();
                mWatchCTS.start();
            }
            bReturn = true;
            Scanner.Debug.LogInfo(TAG, "Read/Write Threads started");
        }
        return bReturn;
    }

    public void CloseSSITransPort()
    {
        super.CloseSSITransPort();
        if(mWatchCTS != null) {
            // The interrupt wakes the watcher if it is parked in m_Suspended.wait; its loop ends
            // once m_bRunning is false.
            mWatchCTS.interrupt();
            mWatchCTS = null;
        }
    }

    protected int PollInput()
    {
        // Requires an open port; m_SerialPort is null after stopSerialPort.
        return m_SerialPort.PollInput();
    }

    protected boolean InitiateHWHandshaking()
    {
        boolean bReturn = true;

        Scanner.Debug.LogInfo(TAG, "InitiateHWHandshaking+");
        if (mbHWHandShakingEnabled) {
            // First RTS low must be matched by CTS low, showing the scanner is not sending. Then
            // RTS high must be answered by CTS high before reader buffers are cleared; on failure
            // RTS is dropped again.
            if(setRTSandWait(false) == false) {
                Scanner.Debug.LogError(TAG, "CTS is set, so we cannot transmit");
                bReturn = false;
            }
            else if(setRTSandWait(true) == true) {
                if (m_ReaderThread != null)
                    m_ReaderThread.cleanBuffers();
            } else {
                Scanner.Debug.LogError(TAG, "CTS was not set");
                if(m_SerialPort != null)
                    m_SerialPort.setRTS(false);
                bReturn = false;
            }
        }
        else {
            // Example: a previous call at t=1000 and a call at t=1800 gives 800 > 750, so four
            // zero bytes are written followed by a 10 ms pause; a call at t=1500 writes nothing.
            // lasttime moves on every call, so closely spaced sends skip the wake-up.
            if ((System.currentTimeMillis() - lasttime) > 750) {
                Scanner.Debug.LogInfo(TAG, "Writing WAKEUP");
                byte[] bufferW = {0x00, 0x00, 0x00, 0x00};
                try {
                    m_Output.write(bufferW);
                    m_Output.flush();
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
            lasttime = System.currentTimeMillis();
        }
        Scanner.Debug.LogInfo(TAG, "InitiateHWHandshaking-");
        return bReturn;
    }

    protected void CompleteHWHandshaking(int iMillSec)
    {
        Scanner.Debug.LogInfo(TAG, "CompleteHWHandshaking+");
        if (mbHWHandShakingEnabled) {
            // -1 drops RTS at once. Otherwise it waits iMillSec+1 ms on m_Suspended, which a
            // suspend notification can cut short, and RTS is left unchanged if the port is
            // suspended.
            if(iMillSec != -1) {
                synchronized(m_Suspended) {
                    if(m_Suspended.get()) {
                        Scanner.Debug.LogInfo(TAG, "CompleteHWHandshaking return. Serial port is suspended");
                        return ;
                    }

                    try {
                        m_Suspended.wait(iMillSec + 1);
                    }catch(Exception e) {

                    }

                    if(m_Suspended.get()) {
                        Scanner.Debug.LogInfo(TAG, "CompleteHWHandshaking return. Serial port is suspended");
                        return ;
                    }
                }
            }
            if(m_SerialPort != null)
                m_SerialPort.setRTS(false);
            Scanner.Debug.LogInfo(TAG, "CompleteHWHandshaking-");
        }
    }

    protected boolean WaitAndWakeup()
    {
        if(mbHWHandShakingEnabled) {
            Scanner.Debug.LogInfo(TAG, "WaitAndWakeup+");
            // Number of RTS/CTS wakeup attempts
            final int iMaxWakeupTries = 30;
            // Each try can take up to 10 waits of 5 ms in setRTSandWait, so 30 tries give about 30
            // × 50 ms = 1.5 s, the figure in the log below. RTS is lowered after every try,
            // whether or not it succeeds.
            for (int i = 0; i < iMaxWakeupTries; i++) {
                synchronized(m_Suspended) {
                    if(m_Suspended.get())
                        return false;
                }
                if(setRTSandWait(true) == true) {
                    if (m_SerialPort != null)
                        m_SerialPort.setRTS(false);
                    Scanner.Debug.LogInfo(TAG, "WaitAndWakeup:: Scanner woke up after " + i + " tries");
                    return true;
                } else {
                    if (m_SerialPort != null)
                        m_SerialPort.setRTS(false);
                }
            }
            Scanner.Debug.LogError(TAG, "Scanner didnt wakeup in 1.5s ....");
            return false;
        }
        // Without handshaking the scanner is reported awake with no signalling.
        return true;
   }

    private boolean setRTSandWait(boolean bRTSVal) {
        boolean bReturn = false;
        final int iWaitTimeout = 5;

        if(m_SerialPort == null)
            Scanner.Debug.LogError(TAG, "setRTSandWait :: Serial port is not opened.");
        else if((bRTSVal == m_SerialPort.getRTS()) &&
                (bRTSVal == m_SerialPort.getCTS())){
            bReturn = true;
        }
        else {
            synchronized(m_Suspended) {
                if(m_Suspended.get())
                    return false;
            }

            synchronized(mCTS) {
                // Any stale signal is cleared before RTS changes, so only a CTS change after this
                // point counts. The lock order here is mCTS, then m_Suspended.
                mCTS.set(false);
                m_SerialPort.setRTS(bRTSVal);
                if(bRTSVal != m_SerialPort.getCTS()) {
                    // Up to 10 waits of 5 ms. mCTS.wait releases the lock so the watcher can
                    // signal. Each round succeeds on a watcher signal or a polled CTS level that
                    // matches, and fails at once on suspend or a closed port.
                    for(int i = 0; i < 10; i++) {
                        synchronized(m_Suspended) {
                            if(m_Suspended.get())
                                return false;
                        }

                        try {
                            mCTS.wait(iWaitTimeout);
                        } catch (Exception ex) {
                            Scanner.Debug.LogError(TAG, "setRTSandWait :: Wait CTS set failed.");
                        }

                        // The signal is consumed here; it marks any return of the CTS wait, not a
                        // particular level.
                        if(mCTS.compareAndSet(true, false)) {
                            Scanner.Debug.LogError(TAG, "setRTSandWait :: WaitForCTS return CTS changed within timeout on try " + (i+1));
                            return true;
                        }
                        else if(m_SerialPort != null && bRTSVal == m_SerialPort.getCTS()) {
                            Scanner.Debug.LogError(TAG, "setRTSandWait :: WaitForCTS did not return but CTS changed after " + (i+1) + " times");
                            return true;
                        } else if (m_SerialPort == null) {
                            Scanner.Debug.LogError(TAG, "setRTSandWait :: Serial port closed while waiting for CTS");
                            return false;
                        }

                    }
                    Scanner.Debug.LogError(TAG, "setRTSandWait :: CTS did not change in " + (iWaitTimeout * 10) + " ms");
                }
                else {
                    Scanner.Debug.LogInfo(TAG,"setRTSandWait :: CTS changed");
                    bReturn = true;
                }
            }
        }
        return bReturn;
    }

    private class CTSWatchThread extends Thread {
        int waitResult;
        @Override
        public void run() {
            int iPriority =  Thread.currentThread().getPriority();
            // Priority is raised by two while watching and restored on exit.
            Thread.currentThread().setPriority(iPriority + 2);
            Scanner.Debug.LogInfo(TAG, "CTSWatchThread Started");
            while(m_bRunning) {
                synchronized(m_Suspended) {
                    // While suspended, the watcher announces it through mCTSSuspended, then blocks
                    // on m_Suspended until notified and re-checks the loop condition.
                    if(m_Suspended.get()) {
                        synchronized(mCTSSuspended) {
                            mCTSSuspended.set(true);
                            mCTSSuspended.notify();
                        }
                        try {
                            Scanner.Debug.LogInfo(TAG, "CTSWatchThread Suspended");
                            m_Suspended.wait();
                            Scanner.Debug.LogInfo(TAG, "CTSWatchThread Resumed");
                        }catch(Exception ex) {
                        }
                        synchronized(mCTSSuspended) {
                            mCTSSuspended.set(false);
                        }
                        continue;
                    }
                }
                try {
                    // A negative result is logged and the loop goes round again. Exceptions, such
                    // as a port nulled by stopSerialPort, are logged without leaving the loop.
                    waitResult = m_SerialPort.WaitForCTS();
                    if( waitResult < 0 ) {
                        Scanner.Debug.LogError(TAG,"CTSWatchThread.WaitForCTS failed");
                        continue;
                    }
                    // m_bRunning is re-checked so no signal is raised once shutdown has begun.
                    if(m_bRunning) {
                        synchronized (mCTS) {
                            mCTS.set(true);
                            mCTS.notify();
                        }
                    } else {
                        break;
                    }
                }catch(Exception e) {
                    Scanner.Debug.LogError(TAG, "CTSWatch " + e);
                }
            }
            Scanner.Debug.LogError(TAG, "cts exiting...");
            Thread.currentThread().setPriority(iPriority);
        }
    };



}
