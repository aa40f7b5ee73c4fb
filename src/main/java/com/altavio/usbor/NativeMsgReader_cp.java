package com.altavio.usbor;

import com.altavio.internal.Thread_cp;

//NON-API
//
/** Reads native bytes.
 */
public class NativeMsgReader_cp
{
    protected NativeMsgReader_cp()
    {
    }

    /** Reads a native msg into buf, waiting up to timeout ms if none is available; returns its length, 0 if none. */
    static int readMsgBytes(int handle, byte[] buf, int timeout)
        throws NativeUsborException, InterruptedException
    {
		// A non-blocking read is tried first. Only when it returns nothing and timeout is
		// non-negative does it wait once and read again. A negative timeout never waits.
		int nativeMsgLen = NativeUsbor.readMsgBytes(handle, buf);

		if (nativeMsgLen == 0 && timeout >= 0)
		{
			if (waitForMsgAvail(handle, timeout))
			{
				nativeMsgLen = NativeUsbor.readMsgBytes(handle, buf);
			}
		}

        return nativeMsgLen;
    }
    
    static boolean waitForMsgAvail(int handle, int timeout)
        throws NativeUsborException, InterruptedException
    {
        // The checks run both before and after the native wait, so an interrupt raised then
        // surfaces as InterruptedException.
        Thread_cp.throwIfInterrupted();
        boolean result = NativeUsbor.waitForMsgAvail(handle, timeout);
        Thread_cp.throwIfInterrupted();
        return result;
    }
}
