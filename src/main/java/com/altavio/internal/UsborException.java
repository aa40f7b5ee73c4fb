package com.altavio.internal;

import com.altavio.RbxException;

/**
 * A Altavio exception type whose constructors pass the message and cause straight to RbxException.
 */
public class UsborException extends RbxException
{
	public UsborException(String message,
	                      Throwable cause)
	{
		super(message,
		      cause);
	}



	public UsborException(String message)
	{
		super(message);
	}



	public UsborException()
	{
		super();
	}
}
