/*
 * Judges a JDBC connection usable by checking, in order, that it is non-null, not closed, and, if
 * a validation query is set, that the query runs and, unless alwaysValid, returns at least one
 * row. Errors from isClosed or the query are logged through Debug and make the connection count as
 * invalid.
 */
package com.pritalia.j2db.persistence.datasource;

import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class QueryConnectionValidator implements ConnectionValidator
{
	public QueryConnectionValidator(String query)
	{
		this(query, false);
	}

	public QueryConnectionValidator(String query, boolean isNative)
	{
		super();
		this.validationQuery = query;
		this.alwaysValid = isNative;
	}

	protected String validationQuery;
	protected boolean alwaysValid;

	public String getValidationQuery()
	{
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery)
	{
		this.validationQuery = validationQuery;
	}

	public boolean isAlwaysValid()
	{
		return alwaysValid;
	}

	public void setAlwaysValid(boolean alwaysValid)
	{
		this.alwaysValid = alwaysValid;
	}

	public boolean validate(Connection object)
	{
		if (object == null) return false;
		boolean isClosed;
		try
		{
			isClosed = object.isClosed();
		}
		catch (SQLException e)
		{
			Debug.error(e);
			// A connection whose closed state cannot be read is treated as closed.
			isClosed = true;
		}
		if (isClosed) return false;

		// A null or empty query skips the database round-trip, so only the open check decides.
		if (validationQuery == null || validationQuery.length() == 0) return true;

		Statement validationStmt = null;
		ResultSet resultSet = null;
		boolean validationResult = false;
		try
		{
			validationStmt = object.createStatement();
			resultSet = validationStmt.executeQuery(validationQuery);
			// With alwaysValid, successful execution alone is enough; the finally block still
			// closes the result set and statement.
			if (alwaysValid) return true;
			validationResult = resultSet.next();
		}
		catch (Exception ex)
		{
			Debug.error(ex);
			validationResult = false;
		}
		finally
		{
			try
			{
				// Each close is guarded separately so a failure closing the result set still lets
				// the statement close.
				if (resultSet != null) resultSet.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				if (validationStmt != null) validationStmt.close();
			}
			catch (Exception e)
			{
			}
		}
		return validationResult;
	}
}
