/*
 * Turns Bluetooth broadcasts into state on the shared BluetoothCrashResolver by writing its fields
 * directly. Discovery broadcasts matter only while a recovery is running. Adapter state changes
 * record the times of off and turning on, and reaching on with a short gap between them is
 * reported as a crash.
 */
package com.brabevel.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

class BluetoothStateReceiver extends BroadcastReceiver {

  final BluetoothCrashResolver resolver;

  BluetoothStateReceiver(BluetoothCrashResolver resolver) {
    this.resolver = resolver;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
      if (resolver.mRecovering) {
        BluetoothCrashResolver.onRecoveryFinished(resolver);
      }
    }
    if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
      if (resolver.mRecovering) {
        resolver.mDiscoveryStartedSeen = true;
      }
    }
    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
      // A missing state extra yields ERROR, which matches no case and is ignored.
      final int state = intent.getIntExtra(
          BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
      switch (state) {
        case BluetoothAdapter.STATE_OFF:
          resolver.mOffTimestamp = (new Date()).getTime();
          break;

        case BluetoothAdapter.STATE_TURNING_ON:
          resolver.mTurningOnTimestamp = (new Date()).getTime();
          break;

        case BluetoothAdapter.STATE_ON:
          long turnOnOffInterval = resolver.mTurningOnTimestamp - resolver.mOffTimestamp;
          // Example: off at 1000 ms and turning on at 1400 ms gives 400, under 600, so a crash is
          // reported; 1000 and 1700 give 700 and nothing happens.
          if (turnOnOffInterval < 600) {
            resolver.onCrashDetected();
          }
          break;
      }
    }
  }
}
