package com.symbol.scannerfirmwareupdate;

import com.symbol.scannerfirmwareupdate.ISFUStatusCallback;

interface ISFUService
{
	void registerStatusCallback(ISFUStatusCallback cb);
	void deregisterStatusCallback(ISFUStatusCallback cb);
	int startUpdate(String filename, boolean recoveryMode, int selectedScannerType);
	String queryFirmwareVersion();
}
