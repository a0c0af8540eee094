package com.pritalia.j2db.pool;

import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A Connection Checker that will check if a Connection is valid by running a validation query on it.
 * If the query does not return a row, that Connection will be marked as invalid.
 * 
 */
public class QueryConnectionChecker implements ConnectionChecker
{
	protected String validationQuery;
	protected boolean rowCheckOptional;


	/**
	 * Constructor
	 * 
	 * @param validationQuery The query that should be ran on the Connection.
	 */
	public QueryConnectionChecker(String validationQuery)
	{
		this(validationQuery, false);
	}

	/**
	 * Constructor
	 * 
	 * @param validationQuery The query that should be ran the Connection when the connection is checked.
	 * @param rowCheckOptional if true only exceptions will cause this Connection to be marked invalid, 
	 * if false if the query returns no rows than the Connection will be marked as invalid.
	 */
	public QueryConnectionChecker(String validationQuery, boolean rowCheckOptional)
	{
		this.validationQuery = validationQuery;
		this.rowCheckOptional = rowCheckOptional;
	}


	/**
	 * @return Returns the validationQuery.
	 */
	public String getValidationQuery()
	{
		return validationQuery;
	}

	/**
	 * @param validationQuery The validationQuery to set.
	 */
	public void setValidationQuery(String validationQuery)
	{
		this.validationQuery = validationQuery;
	}

	/**
	 * @return Returns the rowCheckOptional.
	 */
	public boolean isRowCheckOptional()
	{
		return rowCheckOptional;
	}

	/**
	 * @param rowCheckOptional The rowCheckOptional to set.
	 */
	public void setRowCheckOptional(boolean rowCheckOptional)
	{
		this.rowCheckOptional = rowCheckOptional;
	}

	/**
	 * @see com.pritalia.j2db.pool.ConnectionChecker#isValid(java.sql.Connection)
	 */
	public boolean isValid(Connection connection)
	{
		if (connection == null)
		{
			return false;
		}
		boolean isClosed = false;
		try
		{
			isClosed = connection.isClosed();
		}
		catch (SQLException e)
		{
			Debug.error(e);
			isClosed = true;
		}

		if (isClosed)
		{
			return false;
		}
		else if (validationQuery == null || validationQuery.length() == 0)
		{
			return true;
		}
		else
		{
			Statement stmt = null;
			ResultSet rset = null;
			try
			{
				stmt = connection.createStatement();
				rset = stmt.executeQuery(validationQuery);
				if (rowCheckOptional || rset.next())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (Exception e)
			{
				Debug.error(e);
				return false;
			}
			finally
			{
				try
				{
					if (rset != null) rset.close();
				}
				catch (Exception t)
				{
				}
				try
				{
					if (stmt != null) stmt.close();
				}
				catch (Exception t)
				{
				}
			}
		}
	}
}
