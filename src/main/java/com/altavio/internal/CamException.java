package com.altavio.internal;

import com.altavio.RbxException;

/**
 * A Altavio exception type for camera errors, whose constructors pass the message and cause
 * straight to RbxException.
 */
public class CamException extends RbxException
{
	public CamException(String message,
	                    Throwable cause)
	{
		super(message,
		      cause);
	}



	public CamException(String message)
	{
		super(message);
	}



	public CamException()
	{
		super();
	}
}
