/*
 * Wraps a JDBC connection so that each SQLException raised while delegating is stored in
 * lastException before it is rethrown, and callers can later ask what went wrong on this
 * connection. Every delegating method except isClosed first calls checkOpen and then forwards to
 * the wrapped connection _conn inside the same try, so a closed-connection error is recorded too.
 * The statement-creating methods return a dynamic proxy whose handler gets both this connection
 * and the driver's statement, not the statement itself. The stored exception stays until
 * clearLastException is called; a later successful call does not reset it.
 */
package com.pritalia.j2db.pool;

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
 * Delegating connection that remembers the last SQLException thrown by the underlying connection.
 * Created statements are wrapped in proxies.
 * 
 * for each method
 *    try
 *        delegate
 *    catch sqlExcept
 *        lastException = e
 *        throw e
 */

public class ErrorTrackingConnection extends DelegatingConnection
{
	/**
	 * Latest SQLException caught by any delegating method; null until one occurs or after
	 * clearLastException.
	 */
	protected Exception lastException = null;

	public ErrorTrackingConnection(Connection c)
	{
		super(c);
	}

	public ErrorTrackingConnection(Connection c, AbandonedConfig config)
	{
		super(c, config);
	}

	/**
	 * Returns the stored exception without clearing it.
	 */
	public Exception getLastException()
	{
		return lastException;
	}

	public void clearLastException()
	{
		lastException = null;
	}

	/**
	 * @see org.apache.commons.dbcp.DelegatingConnection#activate()
	 */
	protected void activate()
	{
		super.activate();
	}

	/**
	 * @see org.apache.commons.dbcp.DelegatingConnection#close()
	 */
	public void close() throws SQLException
	{
		try
		{
			// Passivation runs before the underlying connection is closed; there is no checkOpen
			// here, so closing an already closed wrapper still reaches _conn.
			passivate();
			_conn.close();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see org.apache.commons.dbcp.DelegatingConnection#createStatement()
	 */
	public Statement createStatement() throws SQLException
	{
		try
		{
			// checkOpen sits inside the try, so the error it throws for a closed connection is
			// recorded like any driver error.
			checkOpen();
			ConnectionProxyHandler invHandler = new ConnectionProxyHandler(this, _conn.createStatement());
			// The proxy implements only Statement, so callers cannot cast it to a driver class;
			// every call on it goes through ConnectionProxyHandler.
			return (Statement)Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { Statement.class }, invHandler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see java.sql.Connection#createStatement(int, int)
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		try
		{
			checkOpen();
			// Same wrapping as createStatement(), with the result set type and concurrency passed
			// to the driver unchanged.
			ConnectionProxyHandler invHandler = new ConnectionProxyHandler(this, _conn.createStatement(resultSetType, resultSetConcurrency));
			return (Statement)Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { Statement.class }, invHandler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see org.apache.commons.dbcp.DelegatingConnection#prepareStatement(java.lang.String)
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		try
		{
			checkOpen();
			ConnectionProxyHandler invHandler = new ConnectionProxyHandler(this, _conn.prepareStatement(sql));
			// Proxied as PreparedStatement so the parameter setters can still be reached through
			// the handler.
			return (PreparedStatement)Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class[] { PreparedStatement.class }, invHandler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		try
		{
			checkOpen();
			ConnectionProxyHandler invHandler = new ConnectionProxyHandler(this, _conn.prepareStatement(sql, resultSetType, resultSetConcurrency));
			// Same wrapping as prepareStatement(String), with the result set type and concurrency
			// forwarded.
			return (PreparedStatement)Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class[] { PreparedStatement.class }, invHandler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see java.sql.Connection#prepareCall(java.lang.String)
	 */
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		try
		{
			checkOpen();
			ConnectionProxyHandler invHandler = new ConnectionProxyHandler(this, _conn.prepareCall(sql));
			// Proxied as CallableStatement so the output-parameter methods stay reachable.
			return (CallableStatement)Proxy.newProxyInstance(CallableStatement.class.getClassLoader(), new Class[] { CallableStatement.class }, invHandler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		try
		{
			checkOpen();
			ConnectionProxyHandler invHandler = new ConnectionProxyHandler(this, _conn.prepareCall(sql, resultSetType, resultSetConcurrency));
			// Same wrapping as prepareCall(String), with the result set type and concurrency
			// forwarded.
			return (CallableStatement)Proxy.newProxyInstance(CallableStatement.class.getClassLoader(), new Class[] { CallableStatement.class }, invHandler);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see java.sql.Connection#clearWarnings()
	 */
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

	/**
	 * @see org.apache.commons.dbcp.DelegatingConnection#commit()
	 */
	public void commit() throws SQLException
	{
		try
		{
			checkOpen();
			// From here on, methods return the driver's values directly, with no proxy; only the
			// error recording is added.
			_conn.commit();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see java.sql.Connection#getAutoCommit()
	 */
	public boolean getAutoCommit() throws SQLException
	{
		try
		{
			checkOpen();
			return _conn.getAutoCommit();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see java.sql.Connection#getCatalog()
	 */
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

	/**
	 * @see java.sql.Connection#getMetaData()
	 */
	public DatabaseMetaData getMetaData() throws SQLException
	{
		try
		{
			checkOpen();
			// The metadata object is returned unwrapped, so failures inside its own methods are
			// not recorded here.
			return _conn.getMetaData();
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see java.sql.Connection#getTransactionIsolation()
	 */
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

	/**
	 * @see java.sql.Connection#getTypeMap()
	 */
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

	/**
	 * @see java.sql.Connection#getWarnings()
	 */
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

	/**
	 * @see java.sql.Connection#isClosed()
	 */
	public boolean isClosed() throws SQLException
	{
		try
		{
			// Without checkOpen, a closed wrapper answers true instead of throwing, and the
			// wrapper's own flag short-circuits the driver call.
			if (_closed || _conn.isClosed())
			{
				return true;
			}
			return false;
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

	/**
	 * @see java.sql.Connection#nativeSQL(java.lang.String)
	 */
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

	/**
	 * @see org.apache.commons.dbcp.DelegatingConnection#rollback()
	 */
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

	/**
	 * @see org.apache.commons.dbcp.DelegatingConnection#setAutoCommit(boolean)
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		try
		{
			checkOpen();
			// The flag goes straight to the driver; a failure to change it is stored like any
			// other.
			_conn.setAutoCommit(autoCommit);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see java.sql.Connection#setCatalog(java.lang.String)
	 */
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

	/**
	 * @see java.sql.Connection#setReadOnly(boolean)
	 */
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

	/**
	 * @see java.sql.Connection#setTransactionIsolation(int)
	 */
	public void setTransactionIsolation(int level) throws SQLException
	{
		try
		{
			checkOpen();
			// The level is not checked here; if the driver rejects it, that SQLException becomes
			// lastException.
			_conn.setTransactionIsolation(level);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

	/**
	 * @see java.sql.Connection#setTypeMap(java.util.Map)
	 */
	public void setTypeMap(Map map) throws SQLException
	{
		try
		{
			checkOpen();
			// The map goes to the driver as given, and any error from it is recorded before being
			// rethrown.
			_conn.setTypeMap(map);
		}
		catch (SQLException e)
		{
			lastException = e;
			throw e;
		}
	}

}
