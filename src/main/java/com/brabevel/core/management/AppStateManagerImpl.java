/*
 * Bridges the Android process lifecycle and battery broadcasts into a native state manager held
 * through a shared pointer. Lifecycle callbacks forward an integer state code, and battery updates
 * forward the level and the charging status. Reads and listener registration go straight to native
 * code. The constructor subscribes to both sources at once, so stop is the call that undoes it,
 * and start does nothing.
 */
package com.brabevel.core.management;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.brabevel.BackgroundExecutor;
import com.brabevel.BatteryInfoReader;
import com.brabevel.NativeAdvertiserBase;
import com.brabevel.core.management.models.BatteryInfo;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.receiver.BatteryLevelChangeReceiver;
import com.brabevel.core.util.CppSharedPtr;

class AppStateManagerImpl extends NativeAdvertiserBase<AppStateManager.Listener> implements AppStateManager, LifecycleObserver, BatteryLevelChangeReceiver.Listener {

    protected native CppSharedPtr addListener0(CppSharedPtr nativeRef, @NonNull AppStateManager.Listener listener);
    private native void onAppStateChanged0(CppSharedPtr nativeRef, int newState);
    private native void onBatteryLevelChanged0(CppSharedPtr nativeRef, float newBatteryLevel);
    private native void onChargingStatusChanged0(CppSharedPtr nativeRef, int newChargingStatus);
    private native int getAppState0(CppSharedPtr nativeRef);

    @NonNull
    private final Context context;
    private final BackgroundExecutor executor;

    @VisibleForTesting
    AppStateManagerImpl(CppSharedPtr nativeRef, @NonNull Context context) {
        super(nativeRef);
        // This executor is used only to post work to the main thread.
        executor = new BackgroundExecutor("AppStateManagerThread", 10);
        this.context = context;
        // Lifecycle observers must be added on the main thread. Once added, the process lifecycle
        // replays events up to its current state, so ON_CREATE and the later handlers fire even if
        // the app is already running.
        executor.postToMainThread(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(this));
        registerBatteryReceiver();
    }

    @Override
    protected CppSharedPtr registerNativeListener(CppSharedPtr nativeRef, @NonNull Listener listener) {
        return addListener0(nativeRef, listener);
    }

    @Override
    protected native void removeListener0(CppSharedPtr nativeRef, CppSharedPtr listenerRef);

    private void registerBatteryReceiver() {
        BatteryLevelChangeReceiver receiver = BatteryLevelChangeReceiver.getInstance();
        receiver.register(context, this);
        // Pushes the current battery reading right away, so native code has values before the
        // first broadcast arrives.
        onBatteryChange(BatteryInfoReader.getBatteryInfo(context));
    }

    @Override
    public void start() {}

    @Override
    public void stop() {
        // Removal is posted to the main thread for the same reason as the addition, while the
        // battery receiver is unregistered synchronously.
        executor.postToMainThread(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(this));
        BatteryLevelChangeReceiver receiver = BatteryLevelChangeReceiver.getInstance();
        receiver.unregister(context, this);
    }

    @Override
    public int getAppState() {
        return getAppState0(super.nativeRef);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onAppCreated() {
        // Each lifecycle handler passes a fixed integer code to native code, which owns the state
        // that getAppState later reads back.
        onAppStateChanged0(super.nativeRef, 1);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppStarted() {
        onAppStateChanged0(super.nativeRef, 7);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onAppResumed() {
        onAppStateChanged0(super.nativeRef, 2);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onAppPaused() {
        onAppStateChanged0(super.nativeRef, 8);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppStopped() {
        onAppStateChanged0(super.nativeRef, 3);
    }

    @Override
    public void onBatteryChange(@Nullable BatteryInfo newBatteryInfo) {
        // A null reading leaves the last native battery values unchanged instead of sending
        // defaults.
        if (newBatteryInfo == null) {
            Plog.w("Battery Info is null.");
            return;
        }
        // Level and charging state are sent as two separate native calls, level first.
        onBatteryLevelChanged0(super.nativeRef, newBatteryInfo.getBatteryLevel());
        onChargingStatusChanged0(super.nativeRef, newBatteryInfo.getChargingState());
    }
}
