/*
 * RbxException subtype adding no state, with constructors for a message, a message and cause, or
 * neither.
 */
package com.altavio.internal;

import com.altavio.RbxException;

public class NotNowException extends RbxException
{
	public NotNowException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public NotNowException(String msg)
	{
		super(msg);
	}

	public NotNowException() {}
}
