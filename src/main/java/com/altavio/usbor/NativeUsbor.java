package com.altavio.usbor;

import com.altavio.internal.Log;
import com.altavio.internal.NativeLibLoader;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.SysOut;
import com.altavio.internal.ui.UiUtils;

//NON-API
//
/**
 * Wrapper class for the native usborJni library, the driver interface.
 * <p/>
 * <l>Special instructions for caller:</l>
 * <l>- ref</l>
 * <l>- refreshUsborList</l>
 */
public class NativeUsbor
{
    /**
     * Used only in the driver error text; the driver version check itself is reported through
     * refreshUsborList's UsborDriverException.
     */
    private static final String MIN_DRIVER_VER_STR = "0.0.8";
    /**
     * The native library must report exactly this version; both sides are compared as 32-bit
     * version values.
     */
    private static final String TARGET_LIB_VER_STR = "1.1.0";

    /**
     * Runs once, on first use of the class. It loads the library, checks its version, then derives
     * the native log name from the Java log.
     */
    static
    {
        //Load the native usborJni library.
        String libPath = NativeLibLoader.initUsborLib();

        //Confirm usborJni native library version.
        int iLibVer = getNativeLibVersion32();

        // Kept as text only for the mismatch message.
        String sLibVer = RbxUtil.toVersionStr(iLibVer);
        // Note: iLibVer must be same as NativeUsbor Java interface version.
        if (iLibVer != RbxUtil.toVersion32(TARGET_LIB_VER_STR))
        {
            String msg = "Native library version mismatch." +
                         " Required: " + TARGET_LIB_VER_STR +
                         "  Found: " + sLibVer;
            NativeLibLoader.showNativeLibError(libPath, msg, "usborJni", true);
        }

        // Init native logging, as a sub-log of the Java log.
        Log logger = Log.get();
        String logFile = logger.getLogFile();

        // Take Java log name, and tack _native into it before the extension.
        // Yields (ex): Configurator_native.log
        int dotPos = logFile.lastIndexOf('.');
        if (dotPos != -1)
		{
			logFile = logFile.substring(0, dotPos) + "_native" + logFile.substring(dotPos);
		}
		else // no . could mean there's no extension so just tack _native onto the Java logFile name.
		{
			// For example, "Configurator" becomes "Configurator_native".
			logFile += "_native";
		}

        // If there's any log file at all (i.e., the Java log file name was not empty).
        if (logFile.equals("_native") == false)
		{
			// Set native log filename, with initial log-level of what's set here in Java.
			setNativeLogFile(logFile, logger.getLogLevel());
		}
	}

	protected NativeUsbor()
	{
	}

	/**
	 * Calling it triggers the static initializer; any other static call here would do the same.
	 */
	public static void initLib()
	{
		// This is just a hook so static initializers run.
	}

	public static int getNativeLibVersion32()
	{
		// Returns the version packed in the same 32-bit form that RbxUtil.toVersion32 produces.
		return getLibVersion32();
	}

	/**
	 * Configures USBOR to shutdown the firmware when the device driver is closed.
	 *
	 * @param behavior 0: Do not shutdown the firmware. 1: Shutdown the firmware.
	 */
	public static native void setShutdownBehavior(int uHandle, int behavior) throws NativeUsborException;

    /**
     * Reports the error on the console, in the log and in a message box, then ends the JVM with
     * status 1, so it never returns.
     */
    static void handleUsborDriverException(UsborDriverException ex)
    {
        StringBuffer sb = new StringBuffer();

        sb.append("An incompatible device driver version was detected.\n");
        sb.append("\n");
        sb.append("This software requires version ").append(MIN_DRIVER_VER_STR);
        sb.append(" (or greater) of\nthe Usbor driver.\n\n");
        sb.append("Please update all of your Usbor software components\n");
        sb.append("to the most recent version.\n");
        sb.append("\n");
        sb.append("This program will now exit.\n");

        String errMsg = sb.toString();
        SysOut.println(errMsg);

        final Log logger = Log.get();
        logger.log(0, errMsg);
        UiUtils.messageBox("Usbor Device Driver Error", errMsg, true);

        System.exit(1);
    }

    /**
     * Refreshes the USBOR devices list to detect physically connected devices.
     * Throws upon driver version mismatch.
     *
     * @throws UsborDriverException If driver version is not matched with lib here.
     */
    public static native void refreshUsborList() throws UsborDriverException;

    /**
     * Returns the health of the incoming buffer.
     *
     * @param uHandle The USBOR handle.
     */
    public static native NativeQueueHealth getBoxerHealth(int uHandle) throws NativeUsborException;

    /**
     * Returns the health of the outgoing buffer.
     *
     * @param uHandle The USBOR handle.
     */
    public static native NativeQueueHealth getWriterHealth(int uHandle) throws NativeUsborException;

    /**
     * Fills in the given info object for the Usbor with the given handle.
     */
    public static native boolean getUsborInfo(NativeUsborInfo info, int uHandle);

    /**
     * @param bytes Buffer to receive msg bytes, which must contain space for the
     *              maximum length of a native message.
     * @return Size of msg returned in bytes buffer. 0 if no msg.
     */
    public static native int readMsgBytes(int uHandle, byte[] bytes)
        throws NativeUsborException;
    
    public static native int readUsborStatus(int uHandle, byte[] bytes)
        throws NativeUsborException;

    /**
     * Writes msg to native transport.
     */
    public static native void sendMessage(int uHandle, String msg) throws NativeUsborException;

    /**
     * Writes the given bytes to the usbor transport.
     * This simply writes the bytes out without XML encapsulation or any modification.
	 */
    public static native void sendBytes(int uHandle, byte[] msg) throws NativeUsborException;

    /**
     * Updates the firmware on the device with the given firmware data.
     */
    public static native void updateFirmware(int uHandle, byte fileData[]) throws NativeUsborException;

    /**
     * Resets the device.
     */
    public static native boolean resetDevice(int uHandle) throws NativeUsborException;
    
    public static native boolean restartFirmware(int uHandle) throws NativeUsborException;

    /* Performs a firmware shutdown */
    public static native void shutdownFirmware(int uHandle) throws NativeUsborException;

    /* Closes the communications queues */
    public static native void closeQueues(int uHandle) throws NativeUsborException;

    /**
     * Returns serial of usbor identified by uHandle.
     *
     * @param uHandle Handle of Usbor object serial of which is desired.
     */
    public static native String getSerialNumber(int uHandle)
        throws NativeUsborException;

    /* Opens the communications queues */
    public static native void openQueues(int uHandle) throws NativeUsborException;

    /* Returns the number of bytes waiting to be read in the incoming queue */
    public static native int getMsgAvail(int uHandle) throws NativeUsborException;

    /**
     * NativeMsgReader_cp reads again only when this returns true.
     */
    public static native boolean waitForMsgAvail(int uHandle, int millis)
        throws NativeUsborException;

    /** Returns the name of the current owner of the USBOR lock, if any. */
    public static native String getOwnerName(int uHandle)
        throws NativeUsborException;

    /**
     * Increments reference to this native handle.
     */
    public static native void ref(int uHandle)
        throws NativeUsborException;

    /**
     * Decrement reference to this native handle.
     */
    public static native void unref(int uHandle)
        throws NativeUsborException;

    /**
     * Invalidates this native handle.
     */
    public static native void invalidate(int uHandle)
        throws NativeUsborException;

    public static native boolean isGhost(int uHandle)
        throws NativeUsborException;

    /**
     * Synchronized on the class, so concurrent log-file changes are serialized.
     */
    public static synchronized native void setNativeLogFile(String logFile, int logLevel);

    private static native int getLibVersion32();
}
