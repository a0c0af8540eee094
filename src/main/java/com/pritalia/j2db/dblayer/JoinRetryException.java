package com.pritalia.j2db.dblayer;

/**
 * Thrown while building a query when joins turn out to need table aliases; the query is then built again with aliases.
 */
class JoinRetryException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	JoinRetryException(String message)
	{
		super(message);
	}
}
