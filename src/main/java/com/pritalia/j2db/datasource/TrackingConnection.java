/*
 * Wraps a pooled connection so that the most recent exception seen on it is remembered. Each
 * overridden call runs against the underlying delegate and, on failure, stores the exception in
 * lastException before rethrowing it. Statements it creates are returned as dynamic proxies whose
 * handler also records failures on this connection, so errors raised later during statement
 * execution are captured too. TrackingConnectionValidator reads the stored exception to decide
 * whether the connection is usable, and clearLastException resets it.
 */
package com.pritalia.j2db.datasource;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.dbcp2.DelegatingConnection;

public class TrackingConnection extends DelegatingConnection<Connection> {

	/**
	 * StatementProxyHandler writes to this field directly from the same package. A null value
	 * means no failure has been recorded since creation or since the last clear.
	 */
	protected Exception lastException = null;

	public TrackingConnection(Connection connection)
	{
		// All overrides reach the wrapped connection through getDelegateInternal.
		super(connection);
	}

	public Exception getLastException()
	{
		return lastException;
	}

	/**
	 * Once an exception is recorded, TrackingConnectionValidator reports the connection as
	 * unusable until this is called.
	 */
	public void clearLastException()
	{
		lastException = null;
	}

	@Override
	protected void activate()
	{
		super.activate();
	}

	@Override
	public void close() throws SQLException
	{
		try
		{
			// passivate runs first, and the real connection is then closed directly. If passivate
			// throws, the delegate is never closed, and the failure is recorded and rethrown.
			passivate();
			getDelegateInternal().close();
		}
		catch (Exception e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public Statement createStatement() throws SQLException
	{
		try
		{
			// checkOpen makes use after close fail before the driver is touched. The real
			// statement becomes the proxy target, and the proxy exposes only the Statement
			// interface.
			checkOpen();
			StatementProxyHandler handler = new StatementProxyHandler(this, getDelegateInternal().createStatement());
			return (Statement)Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { Statement.class }, handler);
		}
		catch (Exception e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		try
		{
			checkOpen();
			StatementProxyHandler handler = new StatementProxyHandler(this, getDelegateInternal().createStatement(resultSetType, resultSetConcurrency));
			return (Statement)Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { Statement.class }, handler);
		}
		catch (Exception e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		try
		{
			checkOpen();
			StatementProxyHandler handler = new StatementProxyHandler(this, getDelegateInternal().prepareStatement(sql));
			// Only the PreparedStatement interface is proxied, so callers can cast the result to
			// PreparedStatement but not to the driver's own class.
			return (PreparedStatement)Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class[] { PreparedStatement.class }, handler);
		}
		catch (Exception e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		// Only SQLException is caught here and in the methods below, so unchecked failures
		// propagate without being stored in lastException.
		try
		{
			checkOpen();
			StatementProxyHandler handler = new StatementProxyHandler(this, getDelegateInternal().prepareStatement(sql, resultSetType, resultSetConcurrency));
			return (PreparedStatement)Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class[] { PreparedStatement.class }, handler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		try
		{
			checkOpen();
			StatementProxyHandler handler = new StatementProxyHandler(this, getDelegateInternal().prepareCall(sql));
			return (CallableStatement)Proxy.newProxyInstance(CallableStatement.class.getClassLoader(), new Class[] { CallableStatement.class }, handler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		try
		{
			checkOpen();
			StatementProxyHandler handler = new StatementProxyHandler(this, getDelegateInternal().prepareCall(sql, resultSetType, resultSetConcurrency));
			return (CallableStatement)Proxy.newProxyInstance(CallableStatement.class.getClassLoader(), new Class[] { CallableStatement.class }, handler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		try
		{
			checkOpen();
			getDelegateInternal().clearWarnings();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public void commit() throws SQLException
	{
		// The simple forwards follow one pattern: checkOpen runs first, so a closed wrapper fails
		// with an SQLException that is recorded just like a driver failure.
		try
		{
			checkOpen();
			getDelegateInternal().commit();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public boolean getAutoCommit() throws SQLException
	{
		try
		{
			checkOpen();
			return getDelegateInternal().getAutoCommit();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public String getCatalog() throws SQLException
	{
		try
		{
			checkOpen();
			return getDelegateInternal().getCatalog();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException
	{
		try
		{
			checkOpen();
			// The metadata object comes straight from the driver and is not wrapped, so failures
			// made through it are not recorded by this class.
			return getDelegateInternal().getMetaData();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public int getTransactionIsolation() throws SQLException
	{
		try
		{
			checkOpen();
			return getDelegateInternal().getTransactionIsolation();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public Map getTypeMap() throws SQLException
	{
		try
		{
			checkOpen();
			return getDelegateInternal().getTypeMap();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		try
		{
			checkOpen();
			return getDelegateInternal().getWarnings();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		try
		{
			// This skips checkOpen, because asking whether the connection is closed must still
			// work after close. The answer comes from the superclass, not from the driver
			// directly.
			return super.isClosed();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		try
		{
			checkOpen();
			return getDelegateInternal().isReadOnly();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public String nativeSQL(String sql) throws SQLException
	{
		try
		{
			checkOpen();
			return getDelegateInternal().nativeSQL(sql);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public void rollback() throws SQLException
	{
		try
		{
			checkOpen();
			getDelegateInternal().rollback();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		try
		{
			checkOpen();
			getDelegateInternal().setAutoCommit(autoCommit);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public void setCatalog(String catalog) throws SQLException
	{
		try
		{
			checkOpen();
			getDelegateInternal().setCatalog(catalog);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		try
		{
			checkOpen();
			getDelegateInternal().setReadOnly(readOnly);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException
	{
		try
		{
			checkOpen();
			getDelegateInternal().setTransactionIsolation(level);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	@Override
	public void setTypeMap(Map map) throws SQLException
	{
		try
		{
			checkOpen();
			getDelegateInternal().setTypeMap(map);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}
}
