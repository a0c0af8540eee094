package com.pritalia.j2db;

import com.pritalia.j2db.util.PritaliaException;

public class ApplicationException extends PritaliaException
{
	public ApplicationException(int errorCode)
	{
		super(errorCode);
	}

	public ApplicationException(int errorCode, Object[] values)
	{
		super(errorCode, values);
	}

	/**
	 * The error of the code, caused by the exception.
	 */
	public ApplicationException(int errorCode, Throwable cause)
	{
		super(errorCode);
		initCause(cause);
	}
}
