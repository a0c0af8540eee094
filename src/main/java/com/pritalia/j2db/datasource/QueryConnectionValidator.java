package com.pritalia.j2db.datasource;

import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Perform a full query to the database server to intiate a connection handshake. If the query
 * successfully returns a result set (and optionally, a non empty result set), the connection
 * is deemed to be valid.
 * 
 *
 */
public class QueryConnectionValidator implements ConnectionValidator
{
	protected String query;
	protected boolean allowEmpty;
	private static final String strings;
	static
	{
		final char[] cArray = "".toCharArray();
		final int j;
		final int L = j = cArray.length;
		int cIndex = 0;
		int xorIndex = 0;
		char[] value = cArray;
		int destNbChars = 0;
		if (L != 1)
		{
			destNbChars = 1;
		}
		while (true)
		{
			if (destNbChars == 0)
			{
				xorIndex = cIndex;
				do
				{
					char c = value[xorIndex];
					int xorCode = 0;
					switch (cIndex % 5)
					{
						case 0 :
							xorCode = '\u001c';
							break;

						case 1 :
							xorCode = 'Q';
							break;

						case 2 :
							xorCode = '%';
							break;

						case 3 :
							xorCode = '1';
							break;

						default :
							xorCode = 'r';
							break;
					}
					value[xorIndex] = (char)(c ^ xorCode);
					cIndex++;
				}
				while ((destNbChars = j) == 0);
				destNbChars = 1;
			}
			else
			{
				if ((destNbChars = j) > cIndex)
				{
					destNbChars = 0;
					continue;
				}
				String value2 = new String(value).intern();
				int sourceNbChars = destNbChars;
				strings = value2;
				break;
			}
			destNbChars = 1;
		}
	}
	/**
	 * ctor
	 * 
	 * @param query
	 */
	public QueryConnectionValidator(String query)
	{
		this(query, false);
	}

	/**
	 * ctor
	 * 
	 * @param query
	 * @param allowEmpty
	 */
	public QueryConnectionValidator(String query, boolean allowEmpty)
	{
		this.query = query;
		this.allowEmpty = allowEmpty;
	}

	/**
	 * @return the query
	 */
	public String getQuery()
	{
		return this.query;
	}

	/**
	 * @param query the query to set
	 */
	public void setQuery(String query)
	{
		this.query = query;
	}

	/**
	 * @return the allowEmpty
	 */
	public boolean isAllowEmpty()
	{
		return this.allowEmpty;
	}

	/**
	 * @param allowEmpty the allowEmpty to set
	 */
	public void setAllowEmpty(boolean allowEmpty)
	{
		this.allowEmpty = allowEmpty;
	}

	/**
	 * 
	 * @see com.pritalia.j2db.datasource.ConnectionValidator#isValid(java.sql.Connection)
	 */
	@Override
	public boolean validate(Connection connection)
	{
		if (connection == null) return false;
		try
		{
			if (connection.isClosed()) return false;
		}
		catch (SQLException e)
		{
			Debug.log(e);
			return false;
		}
		if (query == null || query.length() == 0) return true; // deemed good as isClosed succeeded
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = connection.createStatement();
			rs = st.executeQuery(query);
			return (allowEmpty || rs.next());
		}
		catch (Exception e)
		{
			Debug.log(strings, e);
			return false;
		}
		finally
		{
			try
			{
				if (rs != null) rs.close();
			}
			catch (Exception ex)
			{ // ignore
			}
			try
			{
				if (st != null) st.close();
			}
			catch (Exception ex)
			{ // ignore
			}
		}
	}

}
