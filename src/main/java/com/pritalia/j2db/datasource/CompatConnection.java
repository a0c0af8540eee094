package com.pritalia.j2db.datasource;

import com.pritalia.j2db.util.Debug;

import java.sql.Array;
import java.sql.Blob;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * DelegatingConnection implementation that behaves in most cases as is targeted driver already supports all methods.
 * In the case a method is called that is missing, in most cases this connection implementation has maximum reasonable alternative behavior implemented for
 * compatibility purpose. However if such compatibility is not possible or reasonable, then method throws such that caller can handle alternative track.
 *
 */
@SuppressWarnings("nls")
class CompatConnection extends DelegatingConnection<Connection> {
	private final String name;

	public CompatConnection(String name, Connection delegate)
	{
		super(delegate);
		this.name = name;
	}

	/**
	 * Build message for calling unsupported JDBC method.
	 * @return exception message
	 */
	private String buildMessage()
	{
		return new StringBuilder(lookupStrings[1]).append(name).append(lookupStrings[0]).toString();
	}

	@Override
	public Clob createClob() throws SQLException
	{
		try
		{
			return super.createClob();
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}

	@Override
	public Blob createBlob() throws SQLException
	{
		try
		{
			return super.createBlob();
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}

	@Override
	public NClob createNClob() throws SQLException
	{
		try
		{
			return super.createNClob();
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}

	@Override
	public SQLXML createSQLXML() throws SQLException
	{
		try
		{
			return super.createSQLXML();
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}

	@Override
	public boolean isValid(int timeout) throws SQLException
	{
		try
		{
			return super.isValid(timeout);
		}
		catch (SQLFeatureNotSupportedException e)
		{
			// this could be in case shim does not provide working implementation that throws
			return true;
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			Debug.trace(buildMessage());
			return true;
		}
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		try
		{
			super.setClientInfo(name, value);
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLClientInfoException(buildMessage(), Collections.singletonMap(name, ClientInfoStatus.REASON_UNKNOWN));
		}

	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		try
		{
			super.setClientInfo(properties);
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLClientInfoException(buildMessage(), Collections.singletonMap(lookupStrings[2], ClientInfoStatus.REASON_UNKNOWN));
		}
	}

	@Override
	public String getClientInfo(String name) throws SQLException
	{
		try
		{
			return super.getClientInfo(name);
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			Debug.warn(buildMessage());
			return null;
		}
	}

	@Override
	public Properties getClientInfo() throws SQLException
	{
		try
		{
			return super.getClientInfo();
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			Debug.warn(buildMessage());
			return new Properties();
		}
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		try
		{
			return super.createArrayOf(typeName, elements);
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		try
		{
			return super.createStruct(typeName, attributes);
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}

	@Override
	public void setSchema(String schema) throws SQLException
	{
		try
		{
			super.setSchema(schema);
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}

	@Override
	public String getSchema() throws SQLException
	{
		try
		{
			return super.getSchema();
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}

	@Override
	public void abort(Executor executor) throws SQLException
	{
		try
		{
			super.abort(executor);
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		try
		{
			super.setNetworkTimeout(executor, milliseconds);
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		try
		{
			return super.getNetworkTimeout();
		}
		catch (AbstractMethodError e)
		{
			// JDBC 3.0 or JDBC 4.0 pattern
			throw new SQLFeatureNotSupportedException(buildMessage());
		}
	}


	private final static String[] lookupStrings;
	static
	{
		String[] strings = new String[3];
		int index = 0;

		String string = "";
		int len = string.length();
		int n = 51;
		int i = -1;

		// decode each length-prefixed chunk into a lookup string
		loop: while (true)
		{
			char[] m = string.substring(++i, i + n).toCharArray();
			int q = 0;
			do
			{
				int key;
				switch (q % 7)
				{
					case 0:
						key = 52;
						break;
					case 1:
						key = 10;
						break;
					case 2:
						key = 31;
						break;
					case 3:
						key = 90;
						break;
					case 4:
						key = 80;
						break;
					case 5:
						key = 117;
						break;
					default:
						key = 44;
						break;
				}
				m[q] = (char)(m[q] ^ (106 ^ key));
				q++;
			}
			while (q < m.length);
			strings[index++] = new String(m).intern();
			if ((i += n) >= len) break loop;
			n = string.charAt(i);
		}

		lookupStrings = strings;
	}
}
