package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.util.PritaliaException;

import java.sql.SQLException;

/**
 * A database error of a statement, with the error code of the kind of error (from the dialect), the sql and its parameters.
 */
public class DataException extends PritaliaException
{
	private final String sql;
	private Object[] parameters;
	private final String sqlState;
	private final int vendorErrorCode;

	public DataException(int errorCode, SQLException cause, String sql)
	{
		super(errorCode);
		this.sql = sql;
		if (cause != null)
		{
			initCause(cause);
			sqlState = cause.getSQLState();
			vendorErrorCode = cause.getErrorCode();
		}
		else
		{
			sqlState = null;
			vendorErrorCode = 0;
		}
	}

	public String getSQL()
	{
		return sql;
	}

	public Object[] getParameters()
	{
		return parameters;
	}

	public void setParameters(Object[] parameters)
	{
		this.parameters = parameters;
	}

	public String getSQLState()
	{
		return sqlState;
	}

	public int getVendorErrorCode()
	{
		return vendorErrorCode;
	}

	@Override
	public String getMessage()
	{
		Throwable cause = getCause();
		return cause != null ? cause.getMessage() : super.getMessage();
	}
}
