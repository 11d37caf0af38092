/*
 * Exposes a camera pose whose numbers come from native code. Each public getter forwards to a
 * private native method, returning either a matrix element by row and column or a position
 * coordinate or orientation angle. The static initializer loads the native library when the class
 * is first initialized, before any getter can run.
 */
package com.brabevel.core.augmentedreality.model;

public class ARCameraTransform {

    public ARCameraTransform() {}

    public ARCameraTransform(double m00, double m01, double m02, double m03, double m10, double m11, double m12,
            double m13, double m20, double m21, double m22, double m23, double m30, double m31, double m32, double m33) {}

    private native double get(int row, int column);
    private native double getXPosition();
    private native double getYPosition();
    private native double getZPosition();
    private native double getYaw();
    private native double getPitchCompensatedYaw();
    private native double getPitch();
    private native double getRoll();

    /**
     * i is passed as the row and j as the column.
     */
    public double getItem(int i, int j) {
        return get(i, j);
    }

    public double getXPosition0() {
        return getXPosition();
    }

    public double getYPosition0() {
        return getYPosition();
    }

    public double getZPosition0() {
        return getZPosition();
    }

    public double getYaw0() {
        return getYaw();
    }

    public double getPitchCompensatedYaw0() {
        return getPitchCompensatedYaw();
    }

    public double getPitch0() {
        return getPitch();
    }

    public double getRoll0() {
        return getRoll();
    }
    static {
        // Without this load, every native call fails with UnsatisfiedLinkError.
        System.loadLibrary("multiplatform");
    }
}
