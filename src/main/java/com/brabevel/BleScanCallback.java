/*
 * Receives Bluetooth LE scan callbacks for a BeaconScanner, logs each record, and passes single
 * and batched results alike to scanner.advertise as an action that calls onLeScan with the result.
 * Scan failures are sorted by error code. Two codes are announced through a local broadcast that
 * carries the code, and the others are only logged.
 */
package com.brabevel;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.ParcelUuid;

import androidx.annotation.MainThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.List;

class BleScanCallback extends ScanCallback {
	final BeaconScanner scanner;

	BleScanCallback (BeaconScanner scanner) {
		this.scanner = scanner;
	}

	@MainThread
	@Override
	public void onScanResult (int callbackType, ScanResult result) {
		Plog.v("got record");

		// Service UUIDs are read only so they can be logged; they play no part in what is passed
		// on.
		List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
		if (serviceUuids != null) {
			for (ParcelUuid serviceUuid: serviceUuids) {
				Plog.v("with service uuid: " + serviceUuid);
			}
		}

		scanner.advertise(callback -> callback.onLeScan(result));

		// A positive backgroundScanStartTime only changes the logging here, because the result was
		// already forwarded above.
		if (scanner.backgroundScanStartTime > 0) {
			Plog.v("got a filtered scan result in the background.");
		}
	}

	@Override
	@MainThread
	public void onBatchScanResults (List<ScanResult> results) {
		Plog.v("got batch records");

		// Each result in the batch is forwarded on its own, in list order, the same way as a
		// single result.
		for (ScanResult result: results) {
			scanner.advertise(callback -> callback.onLeScan(result));
		}

		if (scanner.backgroundScanStartTime > 0) {
			Plog.v("got a filtered batch scan result in the background.");
		}
	}

	@MainThread
	@Override
	public void onScanFailed (int errorCode) {
		switch (errorCode) {
			case SCAN_FAILED_ALREADY_STARTED: {
				Plog.i("A BLE scan with the same settings is already started by the app");

				break;
			}
			// The two broadcast cases use different action strings, ON_SCAN_FAILED here and
			// ON_START_SCAN_FAILED below, so a receiver must register for both to hear either one;
			// each puts the error code under ERROR_CODE.
			case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: {
				//	send intent in case app registration failed
				final Intent intent = new Intent("ON_SCAN_FAILED");
				intent.putExtra("ERROR_CODE", errorCode);
				LocalBroadcastManager.getInstance(scanner.context).sendBroadcast(intent);

				Plog.e("Scan failed: app cannot be registered");

				break;
			}
			case SCAN_FAILED_FEATURE_UNSUPPORTED: {
				//	send intent in case features unsupported
				final Intent intent = new Intent("ON_START_SCAN_FAILED");
				intent.putExtra("ERROR_CODE", errorCode);
				LocalBroadcastManager.getInstance(scanner.context).sendBroadcast(intent);

				Plog.e("Scan failed: power optimized scan feature is not supported");

				break;
			}
			case SCAN_FAILED_INTERNAL_ERROR:
				Plog.e("Scan failed: internal error");

				break;
			default:
				Plog.e("Scan failed with unknown error (errorCode=" + errorCode + ")");

				break;
		}
	}
}
