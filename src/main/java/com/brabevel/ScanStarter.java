package com.brabevel;

import androidx.annotation.MainThread;

class ScanStarter implements Runnable {
	final BeaconScanner scanner;

	ScanStarter (BeaconScanner scanner) {
		this.scanner = scanner;
	}

	@MainThread
	@Override
	public void run () {
		// Always passes true. This is meant to run on the main thread.
		scanner.startScan(true);
	}
}
