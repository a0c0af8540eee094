package com.pritalia.j2db.datasource;

import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Query connection validator.
 * <p>
 * This validator is configured with a query that should be executed on properly created connections.
 * <p>
 * By default <code>isValid</code> only accepts the connection if the executed query returns at least one row.
 * If the <tt>acceptAnyResult</tt> property is set to <tt>true</tt>, any query execution that does not throw an exception is accepted.
 */
public class QueryConnectionValidator implements ConnectionValidator
{
	/**
	 * The query that should be executed on properly created connections.
	 */
	protected String query;
	/**
	 * A flag indicating whether all executed queries should be accepted as valid by <code>isValid</code> (<code>true</code>) or only
	 * result sets with at least one row (<code>false</code>.)
	 */
	protected boolean acceptAnyResult;

	private static final String STRINGS = decode(""); //$NON-NLS-1$



	/**
	 * Creates a new QueryConnectionValidator with the given query.
	 * The <code>acceptAnyResult</code> property is set to false.
	 */
	public QueryConnectionValidator(final String query)
	{
		this(query, false);
	}

	/**
	 * Creates a new QueryConnectionValidator with the given query.
	 *
	 * @param acceptAnyResult <code>true</code> to indicate that all queries should be accepted as valid.
	 */
	public QueryConnectionValidator(final String query, final boolean acceptAnyResult)
	{
		this.query = query;
		this.acceptAnyResult = acceptAnyResult;
	}


	/**
	 * @return this check' SQL query.
	 */
	public String getQuery()
	{
		return query;
	}


	/**
	 * Sets the query that should be executed on properly created connections.
	 */
	public void setQuery(final String query)
	{
		this.query = query;
	}


	/**
	 * @return this checks acceptAnyResult value.
	 */
	public boolean getAcceptAnyResult()
	{
		return acceptAnyResult;
	}


	/** Sets the acceptAnyResult value.  If true, the validator will simply return 'true' if the query executes without throwing
	 * an exception.  Otherwise it will return true only if the query executes without throwing an exception AND the result set contains
	 * at least one row.
	 * @param acceptAnyResult the acceptAnyResult value.
	 */
	public void setAcceptAnyResult(final boolean acceptAnyResult)
	{
		this.acceptAnyResult = acceptAnyResult;
	}


	/**
	 * Executes the configured query by creating a statement from the connection and executing the query against that connection.
	 * This method returns <code>true</code> if the query returns at least one row, or executes without an exception while
	 * acceptAnyResult is set to true. Without a query, any open connection is valid.
	 *
	 * @see ConnectionValidator#isValid(Connection)
	 */
	@Override
	public boolean isValid(final Connection conn)
	{
		if (conn == null)
		{
			return false;
		}
		try
		{
			if (conn.isClosed())
			{
				return false;
			}
		}
		catch (SQLException e)
		{
			Debug.log(e);
			return false;
		}

		if (query != null && query.length() != 0)
		{
			Statement stmt = null;
			ResultSet rset = null;
			try
			{
				stmt = conn.createStatement();
				rset = stmt.executeQuery(query);

				return (acceptAnyResult == true || rset.next() == true);
			}
			catch (Exception e)
			{
				Debug.log(STRINGS, e);
				return false;
			}
			finally
			{
				try
				{
					if (rset != null) rset.close();
				}
				catch (Exception e)
				{
				}
				try
				{
					if (stmt != null) stmt.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		return true;
	}

	/**
	 * Turns an encoded string literal back into its text.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 34;
					break;
				case 1 :
					mask = 42;
					break;
				case 2 :
					mask = 43;
					break;
				case 3 :
					mask = 66;
					break;
				default :
					mask = 29;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
