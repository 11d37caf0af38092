/*
 * An activity whose lifetime marks an AR session. Creation reports the session as started to
 * NativeCore, and destruction reports it as ended.
 */
package com.brabevel.core.augmentedreality;

import android.app.Activity;
import android.os.Bundle;

import stubs.core.NativeCore;

/**
 * Stands in for the AR add-on's engine-based activity, which ARHelper starts by name: while it runs, the add-on's
 * AR session runs on the native core (here the core stand-in), which tells the AR controller's listeners.
 */
public class MainUnityActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeCore.arSessionChanged(true);
    }

    @Override
    protected void onDestroy() {
        // Reported before super.onDestroy, mirroring onCreate, which reports only after
        // super.onCreate.
        NativeCore.arSessionChanged(false);
        super.onDestroy();
    }
}
