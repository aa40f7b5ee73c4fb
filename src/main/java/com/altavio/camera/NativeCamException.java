package com.altavio.camera;

import com.altavio.RbxException;

//NON-API
//
/**
 * Thrown when an exception occurs in the native camera driver.
 */
class NativeCamException extends RbxException
{

	/**
	 * The no-argument form below carries no message.
	 */
	public NativeCamException(String msg)
	{
		super(msg);
	}

	public NativeCamException()
	{
		super();
	}

}
