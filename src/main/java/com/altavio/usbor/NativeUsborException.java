package com.altavio.usbor;

import com.altavio.RbxException;

//NON-API
//
/**
 * Thrown when an exception occurs at a native-level.
 */
class NativeUsborException extends RbxException
{

	/**
	 * The no-argument form below carries no message.
	 */
	public NativeUsborException(String msg)
	{
		super(msg);
	}

	public NativeUsborException()
	{
		super();
	}

}
