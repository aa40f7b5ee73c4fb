/*
 * Holds a device handle and serial number; the handle starts at 0 and the serial at null until the
 * private setInfo fills in both.
 */
package com.altavio.usbor;

public class NativeUsborInfo
{
    private int handle;
    private String serialNum = null;
    
    public NativeUsborInfo()
    {
        handle = 0;
    }
    
    public int getHandle()
    {
        return handle;
    }
    
    public String getSerialNum()
    {
        return serialNum;
    }
	
    // Init (fill in) this little struct
	private void setInfo(String newSerialNum, int newHandle)
	{
		serialNum = newSerialNum;
		handle = newHandle;
	}

}
