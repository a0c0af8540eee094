/*
 * Judges a JDBC connection usable by running a test query on it. A null or closed connection, or a
 * failure while checking closure, counts as invalid, and with no query set any open connection
 * passes. Otherwise the query must run and, unless alwaysValid is set, return at least one row;
 * any exception is logged and means invalid.
 */
package com.pritalia.j2db.datasource;

import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class QueryConnectionValidator implements ConnectionValidator
{
	protected String  query;
	/**
	 * When true, a query that runs without error is enough even if it yields no rows.
	 */
	protected boolean alwaysValid;

	/**
	 * Log message decoded once in the static block.
	 */
	private static final String strings;

	public QueryConnectionValidator(String query)
	{
		this(query, false);
	}

	public QueryConnectionValidator(String query, boolean alwaysValid)
	{
		this.query = query;
		this.alwaysValid = alwaysValid;
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public boolean isAlwaysValid()
	{
		return alwaysValid;
	}

	public void setAlwaysValid(boolean b)
	{
		alwaysValid = b;
	}

	/**
	 * @see com.pritalia.j2db.datasource.ConnectionValidator#isValid(java.sql.Connection)
	 */
	@Override
	public boolean isValid(Connection con)
	{
		// no connection
		if (con == null)
		{
			return false;
		}
		try
		{
			// the given connection is closed
			if (con.isClosed())
			{
				return false;
			}
		}
		catch (SQLException e)
		{
			Debug.log(e);
			return false;
		}
		// Null and empty queries both skip the round trip to the database.
		if (query == null || query.length() == 0)
		{
			return true;
		}
		Statement smt = null;
		ResultSet rs = null;
		try
		{
			smt = con.createStatement();
			rs = smt.executeQuery(query);
			// With alwaysValid false, an empty result set makes the connection invalid.
			return alwaysValid ? true : rs.next();
		}
		catch (Exception e)
		{
			Debug.log(strings, e);
			return false;
		}
		finally
		{
			// Result set and statement close in separate try blocks, so a failure closing one
			// still closes the other, and close errors do not change the returned result.
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				if (smt != null)
					smt.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Xors each character with one of five values chosen by position modulo 5, so the sixth
	 * character uses the same value as the first.
	 */
	static
	{
		String s;
		char[] c;
		int i=0,j=0;
		s = "";
		c = new char[s.length()];
		for (char cc : s.toCharArray())
		{
			switch (i++%5)
        	{
        	case 0 : c[j++] = (char)(cc ^ 1);
        			 break;
        	case 1 : c[j++] = (char)(cc ^ 'D');
        			 break;
        	case 2 : c[j++] = (char)(cc ^ 'e');
        		     break;
        	case 3 : c[j++] = (char)(cc ^ 27);
    		     	 break;
        	default: c[j++] = (char)(cc ^ 'U');
        			 break;
    		}
		}
		strings = new String(c).intern();
	}
}
