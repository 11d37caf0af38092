/*
 * Logs what kind of broadcast arrived: boot completed, power connected or disconnected, Bluetooth
 * switching fully on or off, an explicit wakeup extra, or a background BLE scan result. It sets
 * local flags from these checks and only writes log lines, with no other effect.
 */
package com.brabevel.core.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import com.brabevel.core.nativecore.wrappers.Plog;

/**
 * Handler for incoming broadcast intents about boot, power connection, Bluetooth state
 * and background BLE scan results; it logs what it receives.
 */
public class StartupBroadcastReceiver extends PointrBroadcastReceiver {
	public static int startupState = 0;
	@Override
	public void handleIntent(
            @NonNull
            final Context context,
            @NonNull final Intent intent)
	{
		Plog.v("onReceive called in startup broadcast receiver");

		boolean bootCompleted = false;
		boolean powerChanged = false;
		boolean bluetoothOn = false;
		boolean bluetoothOff = false;
		String action = intent.getAction();
		if (action != null)
		{
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				bootCompleted = true;
			} else if (
					action.equals(Intent.ACTION_POWER_CONNECTED) ||
							action.equals(Intent.ACTION_POWER_DISCONNECTED))
			{
				powerChanged = true;
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				// A missing state extra defaults to ERROR, which matches neither ON nor OFF, so
				// both flags stay false.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (state == BluetoothAdapter.STATE_ON) {
					bluetoothOn = true;
				}
				else if (state == BluetoothAdapter.STATE_OFF) {
					bluetoothOff = true;
				}
			}
		}
		boolean isWakeup = false;
		// The wakeup flag comes from a boolean extra, independent of the intent's action.
		if (intent.getBooleanExtra("wakeup", false))
		{
			isWakeup = true;
		}

		int callbackType = -1;
		// Below API 26 the scan extras are never read, so callbackType stays -1 and the scan
		// branch is skipped.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// API 26
			callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
		}
		// A callback type other than -1 marks the intent as a BLE scan result, which is logged in
		// place of any of the other flags.
		if (callbackType != -1) {
			Plog.d("Passive background scan callback type: " + callbackType);
			Plog.d("Android O background scan via intent");
			int errorCode = -1;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// API 26
				errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
			}
			if (errorCode != -1) {
				Plog.w("Passive background scan failed.  Code; " +errorCode);
			}
		} else if (!isWakeup && !bootCompleted && !powerChanged && !bluetoothOn && !bluetoothOff) {
			Plog.v("Already started.  Ignoring intent: "+intent +" of type: "+intent.getStringExtra("wakeup"));
		}
	}
}
