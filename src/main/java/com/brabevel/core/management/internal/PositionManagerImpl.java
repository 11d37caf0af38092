/*
 * Bridges Java callers to a native positioning manager. Every query and the external-location feed
 * pass the inherited native handle to a private native method and return its result unchanged.
 * Locations given to feedExternalLocation go into the native side. PinJoystickView uses that path
 * to inject simulated positions.
 */
package com.brabevel.core.management.internal;

import com.brabevel.NativeAdvertiserBase;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.brabevel.core.util.CppSharedPtr;

public class PositionManagerImpl extends NativeAdvertiserBase<PositionManager.Listener> implements PositionManager {
    static {
        System.loadLibrary("multiplatform");
    }

    public PositionManagerImpl(final CppSharedPtr cppSharedPtr) {
        super(cppSharedPtr);
    }

    private native CalculatedLocation getCurrentLocation0(final CppSharedPtr cppSharedPtr);

    private native CalculatedLocation getLastValidLocation0(final CppSharedPtr cppSharedPtr);

    private native void feedExternalCalculatedLocation0(final CppSharedPtr cppSharedPtr, final CalculatedLocation calculatedLocation);

    private native PositioningTypes.PositioningServiceState getServiceState0(final CppSharedPtr cppSharedPtr);

    @Override
    public CalculatedLocation getCurrentCalculatedLocation() {
        // Current and last valid locations differ only in which native method is asked; neither is
        // checked or converted in Java.
        return getCurrentLocation0(nativeRef);
    }

    @Override
    public CalculatedLocation getLastValidCalculatedLocation() {
        return getLastValidLocation0(nativeRef);
    }

    @Override
    public PositioningTypes.PositioningServiceState getState() {
        return getServiceState0(nativeRef);
    }

    @Override
    protected native CppSharedPtr registerNativeListener(final CppSharedPtr cppSharedPtr, final Listener listener);

    @Override
    protected native void removeListener0(final CppSharedPtr cppSharedPtr, final CppSharedPtr cppSharedPtr1);

    public void feedExternalLocation(final CalculatedLocation calculatedLocation) {
        // The location is passed on without a null or level check; PinJoystickView makes those
        // checks before each call.
        feedExternalCalculatedLocation0(nativeRef, calculatedLocation);
    }
}
