package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.PritaliaException;

/**
 * Thrown when the repository or a database server fails; carries an error code
 * (for example 204: the repository tables are missing, 205: the repository is not up to date).
 */
public class RepositoryException extends PritaliaException
{
	/** Error code of an exception that only carries a message or a cause. */
	public static final int UNKNOWN = 0;

	private final String message;

	public RepositoryException(int errorCode)
	{
		super(errorCode);
		this.message = null;
	}

	public RepositoryException(int errorCode, Object[] values)
	{
		super(errorCode, values);
		this.message = null;
	}

	public RepositoryException(int errorCode, Throwable cause)
	{
		super(errorCode);
		this.message = null;
		initCause(cause);
	}

	public RepositoryException(String message)
	{
		super(UNKNOWN);
		this.message = message;
	}

	public RepositoryException(Throwable cause)
	{
		super(UNKNOWN);
		this.message = null;
		initCause(cause);
	}

	public RepositoryException(String message, Throwable cause)
	{
		super(UNKNOWN);
		this.message = message;
		initCause(cause);
	}

	/**
	 * The message given at creation; else the message of the error code, or the cause when the code tells nothing.
	 */
	@Override
	public String getMessage()
	{
		if (message != null) return message;
		String codeMessage = super.getMessage();
		if ((codeMessage == null || codeMessage.length() == 0) && getCause() != null) return getCause().toString();
		return codeMessage;
	}
}
