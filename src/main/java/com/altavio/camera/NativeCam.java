package com.altavio.camera;

import com.altavio.internal.NativeLibLoader;

//NON-API
//
/**
 * Wrapper class for the camera driver in the native usborJni library.
 * <p/>
 * Cameras are found by polling: refreshCamList() takes a new snapshot, and getHandle(slot)
 * gives the stable, non-zero handle of the camera in each slot (0 for an empty slot).
 */
class NativeCam
{
    /**
     * Runs once, on first use of the class: loads the usborJni library, which NativeUsbor
     * and Vision share.
     */
    static
    {
        NativeLibLoader.initUsborLib();
    }

    protected NativeCam()
    {
    }

    /**
     * Calling it triggers the static initializer; any other static call here would do the same.
     */
    static void initLib()
    {
        // This is just a hook so static initializers run.
    }

    /**
     * Rescans the driver's camera list.
     */
    static native void refreshCamList();

    /**
     * Returns the handle of the camera in the slot, or 0 when the slot is empty.
     */
    static native int getHandle(int slot);

    /**
     * Returns 0 when the camera works, else a CamHealth code.
     */
    static native int getHealthCode(int camHandle);

    /**
     * Returns true when the handle's camera is gone.
     */
    static native boolean isGhost(int camHandle);

    static native String getPersistentId(int camHandle) throws NativeCamException;

    static native String getDescription(int camHandle) throws NativeCamException;

    static native String getDriverName(int camHandle) throws NativeCamException;

    static native String getDriverVer(int camHandle) throws NativeCamException;

    static native CamProperty[] getProperties(int camHandle) throws NativeCamException;

    /**
     * Returns the USB bandwidth, 1 through 8.
     */
    static native int getUsbBandwidth(int camHandle) throws NativeCamException;

    static native void setUsbBandwidth(int camHandle, int bandwidth) throws NativeCamException;

    static native void enableCapture(int camHandle) throws NativeCamException;

    static native void disableCapture(int camHandle) throws NativeCamException;

    static native int getImageWidth(int camHandle) throws NativeCamException;

    static native int getImageHeight(int camHandle) throws NativeCamException;

    /**
     * Returns the frame size in bytes: width * height * 3 (RGB24).
     */
    static native int getImageSize(int camHandle) throws NativeCamException;

    /**
     * Returns the native frame counter.
     */
    static native int getImageMod(int camHandle) throws NativeCamException;

    /**
     * Waits until the frame counter differs from mod and returns true, or returns false after
     * timeoutMs.
     */
    static native boolean waitForImage(int camHandle, int mod, int timeoutMs) throws NativeCamException;

    /**
     * Copies the latest frame into buf and returns its frame counter.
     */
    static native int getImage(int camHandle, byte[] buf) throws NativeCamException;
}
