package com.brabevel.core.bluetooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class detects crashes of the Bluetooth stack and attempts to recover when they occur.
 *
 * A turn-off followed by a turn-on of Bluetooth in a short amount of time is treated as a crash.
 * Recovery is attempted by starting a discovery and cancelling it a few seconds later.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class BluetoothCrashResolver {

    /**
     * Callback for data updates.
     */
    public interface UpdateNotifier {

      /**
       * Called when the data has been updated.
       */
        void dataUpdated();
    }

    // Data that tells us that we have crashed .............................................................

    boolean mRecovering = false;
    /**
     * Set by BluetoothStateReceiver when DISCOVERY_STARTED arrives during a recovery. Read after
     * the 5 second wait to warn if it never came.
     */
    boolean mDiscoveryStartedSeen = false;
    /**
     * Off and turning-on times in milliseconds, written by BluetoothStateReceiver to measure how
     * quickly Bluetooth came back.
     */
    long mOffTimestamp = 0L;
    long mTurningOnTimestamp = 0L;

    // Crash and recovery detection .........................................................

    // When was the last crash detected?
    private long mLastCrashTime = 0;

    // How many times we have crashed:
    private int mCrashCount = 0;

    // How many recovery attempts have been made:
    private int mRecoveryCount = 0;

    // Beacon MAC things .........................................................

    // State information saved to disk between runs:
    private boolean mStateFlag = false;
    /**
     * Zero until the first save, so the first crash always triggers the periodic save in
     * onCrashDetected.
     */
    private long mLastSaveTime = 0;

    // The application's context that is being used:
    private Context mContext = null;

    // The set of MAC addresses stored with the state:
    private final Set<String> mMacs = new HashSet<>();

    /**
     * Listens for Bluetooth adapter state and discovery broadcasts.
     */
    private final BroadcastReceiver mBluetoothStateReceiver = new BluetoothStateReceiver(this);

    /**
     * Construct a new BluetoothCrashResolver instance.
     * @param mContext the Android context
     */
    public BluetoothCrashResolver(Context mContext) {
        // Keeps the application context rather than the caller's, so the receiver registration and
        // file access outlive any single activity.
        this.mContext = mContext.getApplicationContext();
        loadState();
    }

    // Store the state to disk when needed:
    private void saveState() {
        // Stamped before writing, so a failed write still delays the next periodic save by 60
        // seconds.
        mLastSaveTime = (new Date()).getTime();
        OutputStreamWriter nextFile = null;
        try {
            // MODE_PRIVATE replaces the file on each save rather than appending.
            FileOutputStream oStr = mContext.openFileOutput("BluetoothCrashResolverState.txt",
                                                            Context.MODE_PRIVATE);
            nextFile = new OutputStreamWriter(oStr);

            // Line order must match loadState: crash time, crash count, recovery count, flag as
            // "1" or "0", then one MAC per line.
            nextFile.write(mLastCrashTime+"\n");
            nextFile.write(this.mCrashCount+"\n");
            nextFile.write(this.mRecoveryCount+"\n");
            nextFile.write(this.mStateFlag ? "1\n" : "0\n");
            synchronized (mMacs) {
                for (String nextMac : mMacs) {
                    nextFile.write(nextMac);
                    nextFile.write("\n");
                }
            }
        }
        catch (IOException ie) {
            Plog.w("Can't write macs to BluetoothCrashResolverState.txt");
        }
        finally {
            if (nextFile != null) {
                try { nextFile.close(); } catch (IOException ie) { }
            }
        }
    }

    // Restore the state from disk when needed:
    private void loadState() {

        BufferedReader nextFile = null;
        try {
            FileInputStream iStr = mContext.openFileInput("BluetoothCrashResolverState.txt");
            nextFile = new BufferedReader(new InputStreamReader(iStr));

            // A missing line leaves the field at its current value. A bad number stops parsing,
            // keeping fields read so far and skipping the MACs.
            String time = nextFile.readLine();
            if (time != null) mLastCrashTime = Long.parseLong(time);

            String crashes = nextFile.readLine();
            if (crashes != null) mCrashCount = Integer.parseInt(crashes);

            String recoveries = nextFile.readLine();
            if (recoveries != null) mRecoveryCount = Integer.parseInt(recoveries);

            String state = nextFile.readLine();
            if (state != null) mStateFlag = state.equals("1");

            while (true) {
                String nextMac = nextFile.readLine();
                if (nextMac == null) break;
                mMacs.add(nextMac);
            }
        }
        catch (IOException ie) {
            Plog.w( "Can't read macs from BluetoothCrashResolverState.txt");
        }
        catch (NumberFormatException nfe) {
            Plog.w("Can't parse file BluetoothCrashResolverState.txt");
        }
        finally {
            if (nextFile != null) {
                try { nextFile.close(); } catch (IOException ie) { }
            }
        }
    }

    /**
     * Called when discovery finishes during a recovery.  Clears the set of MAC addresses and ends
     * the recovery.
     */
    static void onRecoveryFinished(BluetoothCrashResolver bluetoothCrashResolver) {
        Plog.w("Recovery attempt finished");
        synchronized (bluetoothCrashResolver.mMacs) {
            bluetoothCrashResolver.mMacs.clear();
        }
        bluetoothCrashResolver.mRecovering = false;
    }


    // API for object state ..............................................................

    /**
     * Registers the receiver for Bluetooth state and discovery broadcasts.
     */
    public void startListening() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mBluetoothStateReceiver, filter);
    }

    /**
     * Unregisters the receiver and saves the state.
     */
    public void stopListening() {
        try {
            mContext.unregisterReceiver(mBluetoothStateReceiver);
        } catch (IllegalArgumentException e) {
            Plog.e("Receiver is not registered. Cannot unregister.");
        }

        // Runs even when the receiver was not registered.
        saveState();
    }

    /**
     * Records a Bluetooth crash and, unless a recovery is already in progress, attempts to
     * recover by starting a discovery and cancelling it after a few seconds.
     */
    public void onCrashDetected() {
        Plog.w("BluetoothService crash detected");
        // Counted even when a recovery is in progress or cannot be attempted.
        mLastCrashTime = (new java.util.Date()).getTime();
        mCrashCount += 1;

        if (mRecovering) {
            Plog.v("Ignoring Bluetooth crash because recovery is already in progress.");
        }
        else {

            // If we don't have the BLUETOOTH_SCAN permission, then we can't make this attempt:
            // The permission check applies only on Android S and above. Earlier versions always go
            // on to the attempt.
            if ( (ActivityCompat.checkSelfPermission(mContext,
                                                     Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) &&
                  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ) {
                Plog.w("No BLUETOOTH_SCAN permission granted. recovery attempt aborted.");
            }
            else {
                // Counted before the isDiscovering check, so an abandoned attempt still counts as
                // a recovery.
                mRecoveryCount += 1;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.isDiscovering()) {
                    Plog.w("Already discovering. Recovery attempt abandoned.");
                }
                else {
                    Plog.w("Recovery attempt started");
                    // Set before startDiscovery so the receiver records DISCOVERY_STARTED and ends
                    // the recovery on DISCOVERY_FINISHED.
                    mRecovering = true;
                    mDiscoveryStartedSeen = false;
                    if (!adapter.startDiscovery()) {
                        Plog.w("Can't start discovery. Is bluetooth turned on?");
                    }
                    if ( (ActivityCompat.checkSelfPermission(mContext,
                                                             Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) &&
                          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ) {
                        Plog.w("No BLUETOOTH_SCAN permission granted. recovery attempt aborted.");
                    }
                    else {
                        try {
                            // Blocks the calling thread for 5 seconds while discovery runs, then
                            // cancels it if still active.
                            Thread.sleep(5000);
                            if (!mDiscoveryStartedSeen) {
                                Plog.w("BluetoothAdapter.ACTION_DISCOVERY_STARTED never received.  Recovery may fail.");
                            }
                            adapter = BluetoothAdapter.getDefaultAdapter();
                            if (adapter.isDiscovering()) {
                                adapter.cancelDiscovery();
                            }
                        } catch (InterruptedException e) {
                            Plog.v("DiscoveryCanceller sleep interrupted.");
                        }
                    }
                }
            }
        }

        // Periodically save our state:
        long elapsed = (new Date()).getTime() - mLastSaveTime;
        // Saves at most once per minute from here. stopListening always saves.
        if (elapsed > 60000) {
            saveState();
        }
    }

    public boolean isRecovering() {
        return mRecovering;
    }
}
