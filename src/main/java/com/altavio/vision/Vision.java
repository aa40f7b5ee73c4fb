package com.altavio.vision;

import com.altavio.internal.NativeLibLoader;
import com.altavio.internal.RbxUtil;

/**
 * Static Java class to interface to the native vision code.
 *
 */
public class Vision {

    private static final String TARGET_LIB_VER_STR = "1.1.0";

    protected Vision() {

    }

    static {
        // Runs once at class load. The library is loaded first, because getLibVersion32 is native.
        // A version mismatch is passed to showNativeLibError, not thrown here.
        String sCanonicalPathToLib = NativeLibLoader.initUsborLib();
        int iLibVer = getLibVersion32();
        String sLibVer = RbxUtil.toVersionStr(iLibVer);
        if (iLibVer != RbxUtil.toVersion32(TARGET_LIB_VER_STR)) {
            String msg = "Native library version mismatch. Required: "
                    + TARGET_LIB_VER_STR + "  Found: " + sLibVer;
            NativeLibLoader.showNativeLibError(
                    sCanonicalPathToLib,
                    msg,
                    "usborJni",
                    true
                );
        }
    }

    /**
     * Static synchronized locks the Vision class, so only one extraction runs at a time.
     */
    public synchronized static native NexusCognit[] extractCognits(byte[] byteImage, int width, int height, boolean brightObjects, int bgPolyOrder, float thresholdGain, float redGain, float blueGain, float greenGain, int minBlobPixels, int maxBlobPixels, float minBlobRatio, int radialBoundarySamples, float fitDiscrim, int maxFits) throws VisionException;

    /**
     * Return the version of the native library.
     */
    private static native int getLibVersion32();

    private static native byte[] init(byte[] iparam) throws VisionException;

    /**
     * Does nothing itself; calling it loads the class and
     * thereby the native library.
     */
    public static void initialize() {

    }

}
