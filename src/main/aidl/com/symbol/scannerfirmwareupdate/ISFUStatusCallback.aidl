package com.symbol.scannerfirmwareupdate;

interface ISFUStatusCallback
{
	void onUpdateStatus(int updateStatus, int status);
}
