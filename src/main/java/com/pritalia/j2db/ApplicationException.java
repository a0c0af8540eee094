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
}
