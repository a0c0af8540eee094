/*
 * Wraps a JDBC connection so that each overridden call stores any SQLException in lastException
 * before rethrowing it, letting callers look at the most recent failure after the fact. The
 * statement factory methods wrap the driver's statement in a dynamic proxy whose handler is a
 * ConnectionProxyHandler given both this connection and the real statement. Most methods call
 * checkOpen and then delegate to the wrapped connection in _conn; close and isClosed skip
 * checkOpen. A stored exception stays until clearLastException runs or a later failure overwrites
 * it.
 */
package com.pritalia.j2db.persistence.datasource;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.DelegatingConnection;

/**
 * Delegating connection that remembers the last SQLException thrown by the wrapped connection
 * and hands out proxied statements.
 */
public class ErrorTrackingConnection extends DelegatingConnection
{

	/**
	 * Holds only the latest failure: a new failure replaces it, and a successful call leaves an
	 * earlier value in place.
	 */
	protected Exception lastException = null;

	public ErrorTrackingConnection(Connection conn)
	{
		super(conn);
	}

	public ErrorTrackingConnection(Connection conn, AbandonedConfig config)
	{
		super(conn, config);
	}

	public Exception getLastException()
	{
		return lastException;
	}

	/**
	 * Resetting to null is the only way the stored failure is cleared, because none of the
	 * delegating methods clear it on success.
	 */
	public void clearLastException()
	{
		lastException = null;
	}

	@Override
	public void close() throws SQLException
	{
		try
		{
			// passivate runs before the real close, so if passivate throws, the wrapped connection
			// stays open and that exception is still recorded.
			passivate();
			_conn.close();
		}
		catch (SQLException e)
		{
			// The exception is recorded and then rethrown unchanged, so callers get the normal
			// JDBC failure and can also read it later through getLastException.
			lastException = e;
			throw e;
		}
	}

	@Override
	public Statement createStatement() throws SQLException
	{
		try
		{
			// checkOpen sits inside the try, so the SQLException it raises on a closed connection
			// is recorded just like a driver failure.
			checkOpen();
			// The real statement is created before the handler, so if the driver refuses, no
			// handler or proxy is built and only the exception is recorded.
			ConnectionProxyHandler handler = new ConnectionProxyHandler(this, _conn.createStatement());
			// The proxy implements only the Statement interface, so casting it to a
			// driver-specific statement class fails even when the wrapped object is one.
			return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { Statement.class }, handler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		try
		{
			checkOpen();
			ConnectionProxyHandler handler = new ConnectionProxyHandler(this, _conn.createStatement(resultSetType, resultSetConcurrency));
			return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { Statement.class }, handler);
		}
		catch (SQLException e)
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
			ConnectionProxyHandler handler = new ConnectionProxyHandler(this, _conn.prepareStatement(sql));
			// As with plain statements, the proxy exposes only the PreparedStatement interface and
			// forwards calls through the same kind of handler.
			return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class[] { PreparedStatement.class }, handler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		try
		{
			checkOpen();
			ConnectionProxyHandler handler = new ConnectionProxyHandler(this, _conn.prepareStatement(sql, resultSetType, resultSetConcurrency));
			return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class[] { PreparedStatement.class }, handler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		try
		{
			checkOpen();
			ConnectionProxyHandler handler = new ConnectionProxyHandler(this, _conn.prepareCall(sql));
			// Callable statements get a proxy that implements only CallableStatement, built with
			// the handler holding this connection and the driver's statement.
			return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(), new Class[] { CallableStatement.class }, handler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		try
		{
			checkOpen();
			ConnectionProxyHandler handler = new ConnectionProxyHandler(this, _conn.prepareCall(sql, resultSetType, resultSetConcurrency));
			return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(), new Class[] { CallableStatement.class }, handler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public void clearWarnings() throws SQLException
	{
		try
		{
			checkOpen();
			_conn.clearWarnings();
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
		try
		{
			checkOpen();
			_conn.commit();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public boolean getAutoCommit() throws SQLException
	{
		try
		{
			checkOpen();
			// A failure here can come from checkOpen or from the driver, and the two are recorded
			// the same way.
			return _conn.getAutoCommit();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public String getCatalog() throws SQLException
	{
		try
		{
			checkOpen();
			return _conn.getCatalog();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		try
		{
			checkOpen();
			return _conn.getMetaData();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public int getTransactionIsolation() throws SQLException
	{
		try
		{
			checkOpen();
			return _conn.getTransactionIsolation();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public Map getTypeMap() throws SQLException
	{
		try
		{
			checkOpen();
			return _conn.getTypeMap();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public SQLWarning getWarnings() throws SQLException
	{
		try
		{
			checkOpen();
			return _conn.getWarnings();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public boolean isClosed() throws SQLException
	{
		try
		{
			// There is no checkOpen call, because asking whether the connection is closed must
			// work once it is closed. The wrapper's own _closed flag is checked first, so the
			// driver is queried only while that flag is false.
			return _closed || _conn.isClosed();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public boolean isReadOnly() throws SQLException
	{
		try
		{
			checkOpen();
			return _conn.isReadOnly();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public String nativeSQL(String sql) throws SQLException
	{
		try
		{
			checkOpen();
			return _conn.nativeSQL(sql);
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
			_conn.rollback();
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
			_conn.setAutoCommit(autoCommit);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public void setCatalog(String catalog) throws SQLException
	{
		try
		{
			checkOpen();
			_conn.setCatalog(catalog);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
		try
		{
			checkOpen();
			_conn.setReadOnly(readOnly);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		try
		{
			checkOpen();
			_conn.setTransactionIsolation(level);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	public void setTypeMap(Map map) throws SQLException
	{
		try
		{
			checkOpen();
			_conn.setTypeMap(map);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}


	/**
	 * activate declares no SQLException, so unlike the other overrides it records nothing and
	 * simply calls the parent's activate.
	 */
	@Override
	protected void activate()
	{
		super.activate();
	}
}
