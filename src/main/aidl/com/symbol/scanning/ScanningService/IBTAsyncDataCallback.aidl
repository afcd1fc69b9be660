package com.symbol.scanning.ScanningService;

interface IBTAsyncDataCallback
{
	void OnData(in byte[] data);
	void BTNotification(int iNotificationID);
}
