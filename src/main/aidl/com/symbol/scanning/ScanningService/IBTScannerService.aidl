package com.symbol.scanning.ScanningService;

import com.symbol.scanning.ScanningService.IBTAsyncDataCallback;

interface IBTScannerService
{
	int getConnectedScanner();
	void RegisterCallback(IBTAsyncDataCallback cb, int scannerType);
	void startConnection();
	int getNumberofConnectionObjects();
	int BTWrite(in byte[] data);
}
