package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.schema.XmlHandlerBase;
import com.pritalia.j2db.util.Debug;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

public class PooledDataSource implements DataSource
{
	/**
	 * Create a new (uninitialized) DataSource instance.
	 */
	@SuppressWarnings("nls")
	public PooledDataSource()
	{
		if (DataSourceFlags.traceEnabled) XmlHandlerBase.instanceCount++;
	}

	/**
	 * Get the value of defaultAutoCommit, which defaults to true.
	 *
	 * @return true if connections created by this datasource
	 * will have auto-commit enabled
	 */
	public boolean getDefaultAutoCommit()
	{
		return defaultAutoCommit;
	}

	/**
	 * Set the default auto-commit state of
	 * connections created by this datasource.
	 *
	 * @param defaultAutoCommit default auto-commit value
	 */
	public void setDefaultAutoCommit(boolean defaultAutoCommit)
	{
		this.defaultAutoCommit = defaultAutoCommit;
	}

	/**
	 * @return the default readOnly setting, null when it was not set
	 */
	public Boolean getDefaultReadOnly()
	{
		return defaultReadOnly;
	}

	/**
	 * @param defaultReadOnly the defaultReadOnly to set
	 */
	public void setDefaultReadOnly(Boolean defaultReadOnly)
	{
		this.defaultReadOnly = defaultReadOnly;
	}

	/**
	 * Get the driver class name used to create new connections.
	 *
	 * @return The driver class name
	 */
	public String getDriverClassName()
	{
		return driverClassName;
	}

	/**
	 * Set the driver class name used to create new connections.
	 *
	 * @param driverClassName The new driver class name
	 */
	public void setDriverClassName(String driverClassName)
	{
		this.driverClassName = driverClassName;
	}

	/**
	 * Get the driver instance. If a driver instance was set using {@link #setDriver(Driver)}, it will be used. Otherwise, {@link DriverManager} is used to
	 * obtain a driver instance for the specified url during the first call to {@link #getConnection()}.
	 *
	 * @return The driver instance.
	 */
	public Driver getDriver()
	{
		return driver;
	}

	/**
	 * Set the driver instance. If a driver instance was set, it will be used to obtain connections. If a driver instance was not set using this method, a
	 * driver instance for the specified url will be obtained from {@link DriverManager} during the first call to {@link #getConnection()}.
	 *
	 * @param driver The new driver instance.
	 * @see #setDriverClassName(String)
	 */
	public void setDriver(Driver driver)
	{
		this.driver = driver;
	}

	/**
	 * @see javax.sql.DataSource
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Get the maximum number of connections that can be allocated from this
	 * datasource ever at the same time.
	 * @return The max active
	 */
	public int getMaxActive()
	{
		return maxActive;
	}

	/**
	 * Set the maximum number of active connections that can be allocated from this
	 * pool at the same time, or negative for no limit.
	 * @param maxActive The max active
	 */
	public void setMaxActive(int maxActive)
	{
		this.maxActive = maxActive;
		if (pool != null)
		{
			pool.setMaxActive(maxActive);
		}
	}

	/**
	 * Get the maximum number of idle connections that will be maintained in the
	 * pool.
	 * @return The max idle
	 */
	public int getMaxIdle()
	{
		return maxIdle;
	}

	/**
	 * Set the maximum number of idle connections that will be maintained in the
	 * pool.
	 * @param maxIdle The max idle connections
	 */
	public void setMaxIdle(int maxIdle)
	{
		this.maxIdle = maxIdle;
		if (pool != null)
		{
			pool.setMaxIdle(maxIdle);
		}
	}

	public int getIdleTimeout()
	{
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout)
	{
		this.idleTimeout = idleTimeout;
		configureEviction();
	}

	private void configureEviction()
	{
		if (pool != null)
		{
			if (idleTimeout > 0)
			{
				pool.setTestWhileIdle(true);
				pool.setNumTestsPerEvictionRun(-2);
				pool.setMinEvictableIdleTimeMillis(60000L * idleTimeout);
				pool.setTimeBetweenEvictionRunsMillis(20000L * idleTimeout);
				if (!DataSourceFlags.traceEnabled) return;
			}
			pool.setTimeBetweenEvictionRunsMillis(-1);
		}
	}

	/**
	 * Get the maximum number of milliseconds that the pool will wait (when
	 * there are no available connections) for a connection to be returned
	 * before throwing an exception.  A value less than or equal to zero means
	 * the pool is set to wait indefinitely.
	 * @return The max wait (in milliseconds);
	 */
	public long getMaxWait()
	{
		return maxWait;
	}

	/**
	 * Set the maximum number of milliseconds that the pool will wait (when
	 * there are no available connections) for a connection to be returned
	 * before throwing an exception.  A value less than or equal to zero means
	 * the pool is set to wait indefinitely.
	 * @param maxWait the new value, in milliseconds
	 */
	public void setMaxWait(long maxWait)
	{
		this.maxWait = maxWait;
	}

	/**
	 * Get the total number of connections currently borrowed from this DataSource.
	 *
	 * @return Number of active connections
	 */
	public int getNumActive()
	{
		return pool != null ? pool.getNumActive() : 0;
	}

	/**
	 * Get the number of idle connections waiting to be borrowed.
	 * @return Number of idle connections in the pool
	 */
	public int getNumIdle()
	{
		return pool != null ? pool.getNumIdle() : 0;
	}

	/**
	 * Set the maximum number of prepared statements to be cached for each
	 * connection created by this datasource. The default is 100.
	 * @param maxIdlePreparedStatements The new max number of prepared statements per connection.
	 */
	public void setMaxIdlePreparedStatements(int maxIdlePreparedStatements)
	{
		this.maxIdlePreparedStatements = maxIdlePreparedStatements;
	}

	/**
	 * Get the maximum number of prepared statements cached and idle per connection.
	 * @return The max number of prepared statements per connection.
	 */
	public int getMaxIdlePreparedStatements()
	{
		return maxIdlePreparedStatements;
	}

	/**
	 * Get the connection username to be passed to our JDBC driver to
	 * establish a connection.
	 * @return The user name
	 */
	public String getUser()
	{
		return user;
	}

	/**
	 * Set the connection username to be passed to our JDBC driver to
	 * establish a connection.
	 * @param user The new user name
	 */
	public void setUser(String user)
	{
		this.user = user;
	}

	/**
	 * Get the connection URL to be passed to our JDBC driver to
	 * establish a connection.
	 * @return The url for establishing database connections
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Set the connection URL to be passed to our JDBC driver to
	 * establish a connection.
	 * @param url The connection url
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * Get the connection password to be passed to our JDBC driver to
	 * establish a connection.
	 * @return The password for establishing database connections
	 */
	@SuppressWarnings("nls")
	public String getPassword()
	{
		return password;
	}

	/**
	 * Set the connection password to be passed to our JDBC driver to
	 * establish a connection.
	 * @param password The password
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	public ConnectionValidator getValidator()
	{
		return validator;
	}

	public void setValidator(ConnectionValidator validator)
	{
		this.validator = validator;
		if (factory != null)
		{
			factory.setConnectionValidator(validator);
		}
	}

	public ConnectionInitializer getInterceptor()
	{
		return interceptor;
	}

	public void setInterceptor(ConnectionInitializer interceptor)
	{
		this.interceptor = interceptor;
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		return createDataSource().getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException
	{
		return createDataSource().getConnection(username, password);
	}

	/**
	 * Get the timeout that will be used when waiting for a connection to be
	 * returned from the pool.
	 */
	@Override
	public int getLoginTimeout() throws SQLException
	{
		return createDataSource().getLoginTimeout();
	}

	/**
	 * Get the log writer used by this data source.
	 */
	@Override
	public PrintWriter getLogWriter() throws SQLException
	{
		return createDataSource().getLogWriter();
	}

	/**
	 * Set the timeout that will be used when waiting for a connection to be
	 * returned from the pool.
	 */
	@Override
	public void setLoginTimeout(int seconds) throws SQLException
	{
		createDataSource().setLoginTimeout(seconds);
	}

	/**
	 * Set the log writer used by this data source.
	 */
	@Override
	public void setLogWriter(PrintWriter out) throws SQLException
	{
		createDataSource().setLogWriter(out);
		this.logWriter = out;
	}

	public boolean getRemoveAbandoned()
	{
		if (abandonedConfig != null)
		{
			return abandonedConfig.getRemoveAbandoned();
		}
		else
		{
			return false;
		}
	}

	public void setRemoveAbandoned(boolean removeAbandoned)
	{
		if (abandonedConfig == null)
		{
			abandonedConfig = new AbandonedConfig();
		}
		abandonedConfig.setRemoveAbandoned(removeAbandoned);
	}

	public int getRemoveAbandonedTimeout()
	{
		if (abandonedConfig != null)
		{
			return abandonedConfig.getRemoveAbandonedTimeout();
		}
		else
		{
			return 300;
		}
	}

	public void setRemoveAbandonedTimeout(int removeAbandonedTimeout)
	{
		if (abandonedConfig == null)
		{
			abandonedConfig = new AbandonedConfig();
		}
		abandonedConfig.setRemoveAbandonedTimeout(removeAbandonedTimeout);
	}

	public boolean getLogAbandoned()
	{
		if (abandonedConfig != null)
		{
			return abandonedConfig.getLogAbandoned();
		}
		else
		{
			return false;
		}
	}

	public void setLogAbandoned(boolean logAbandoned)
	{
		if (abandonedConfig == null)
		{
			abandonedConfig = new AbandonedConfig();
		}
		abandonedConfig.setLogAbandoned(logAbandoned);
	}

	/**
	 * Add a custom connection property to the set that will be
	 * passed to our JDBC driver.
	 *
	 * @param name Name of the custom property
	 * @param value Value of the custom property
	 */
	public void addConnectionProperty(String name, String value)
	{
		connectionProperties.put(name, value);
	}

	/**
	 * Close and release all connections that are currently stored in the
	 * connection pool associated with our data source.
	 *
	 * @exception SQLException if a database access error occurs
	 */
	public void close() throws SQLException
	{
		GenericObjectPool oldPool = pool;
		pool = null;
		dataSource = null;
		try
		{
			if (oldPool != null) oldPool.close();
		}
		catch (SQLException e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SQLException(e.toString());
		}
	}

	@Override
	@SuppressWarnings("nls")
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw new SQLException(strings[0]);
	}

	// ----------------------------------------------------- Instance Variables

	protected boolean defaultAutoCommit = true;

	protected Boolean defaultReadOnly;

	/**
	 * The JDBC Driver class name.
	 */
	protected String driverClassName = null;

	/**
	 * The Driver instance used to create new connections.
	 */
	protected Driver driver = null;

	/**
	 * The maximum number of active connections that can be allocated from
	 * this pool at the same time.
	 */
	protected int maxActive = GenericObjectPool.DEFAULT_MAX_ACTIVE;

	/**
	 * The maximum number of idle connections in the pool.
	 */
	protected int maxIdle = GenericObjectPool.DEFAULT_MAX_IDLE;

	/**
	 * The minimum number of minutes after a connection is returned to the pool before it may be closed by the idle connection evictor thread
	 */
	protected int idleTimeout = -1;

	/**
	 * The maximum number of milliseconds to wait for a borrow connection
	 * call to return.
	 */
	protected long maxWait = -1;

	/**
	 * The maximum number of prepared statements that can be idle in the pool
	 * at the same time.
	 */
	public static final int DEFAULT_MAX_IDLE_PREPARED_STATEMENTS = 100;

	protected int maxIdlePreparedStatements = DEFAULT_MAX_IDLE_PREPARED_STATEMENTS;

	/**
	 * The connection username to be passed to our JDBC driver to
	 * establish a connection.
	 */
	protected String user = null;

	/**
	 * The connection URL to be passed to our JDBC driver to establish
	 * a connection.
	 */
	protected String url = null;

	/**
	 * The connection password to be passed to our JDBC driver to
	 * establish a connection.
	 */
	protected String password = null;

	protected ConnectionValidator validator = null;

	protected ConnectionInitializer interceptor = null;

	/**
	 * The object pool that internally manages our connections.
	 */
	protected GenericObjectPool pool = null;

	/**
	 * Additional connection properties for retrieving custom connection objects
	 */
	protected Properties connectionProperties = new Properties();

	/**
	 * PoolableDataSource wrapping the DataSource returned by the ConnectionFactory
	 */
	protected PoolingDataSource dataSource = null;

	/**
	 *  Log writer being used by this datasource.
	 *  Calls invoked on this DataSource will be passed through to this writer.
	 */
	protected PrintWriter logWriter = new PrintWriter(System.out);

	private AbandonedConfig abandonedConfig;

	/**
	 * Create (if necessary) and return the pooling data source
	 * around the underlying connections.
	 *
	 * @exception SQLException if a database access error occurs
	 */
	protected synchronized DataSource createDataSource() throws SQLException
	{
		if (dataSource != null) return dataSource;

		// Load the JDBC driver class
		if (driverClassName != null)
		{
			try
			{
				Class.forName(driverClassName);
			}
			catch (Throwable t)
			{
				String message = strings[5] + driverClassName + "";
				logWriter.println(message);
				t.printStackTrace(logWriter);
				throw new SQLException(message);
			}
		}

		if (driver == null)
		{
			try
			{
				driver = DriverManager.getDriver(url);
			}
			catch (Throwable t)
			{
				String message = strings[7] + driverClassName + strings[4] + url + "";
				logWriter.println(message);
				t.printStackTrace(logWriter);
				throw new SQLException(message);
			}
		}

		pool = new EvictingObjectPool(this);
		pool.setMaxActive(maxActive);
		pool.setMaxIdle(maxIdle);
		pool.setMaxWait(maxWait);
		configureEviction();
		if (validator != null)
		{
			pool.setTestOnBorrow(true);
		}

		if (password != null)
		{
			connectionProperties.put(strings[1], password);
			if (DataSourceFlags.traceEnabled) Debug.log(strings[6]);
		}
		else
		{
			Debug.log(strings[6]);
		}
		if (Debug.tracing())
		{
			Debug.trace(strings[3] + driver.getClass().getName());
			Debug.trace(strings[9] + url);
			// the password entry is left out of the traced properties
			Properties tracedProperties = new Properties();
			tracedProperties.putAll(connectionProperties);
			tracedProperties.remove(strings[1]);
			Debug.trace(strings[10] + tracedProperties);
		}

		if (user != null)
		{
			connectionProperties.put(strings[2], user);
			if (DataSourceFlags.traceEnabled) Debug.log(strings[8]);
		}
		else
		{
			Debug.log(strings[8]);
		}
		TransactionDriverFactory transactionDriverFactory = new TransactionDriverFactory(this, driver, url, connectionProperties); //passing the connectionProperties which might be changed later
		ConnectionAdapter factory = new ConnectionAdapter(transactionDriverFactory);

		try
		{
			this.factory = new PritaliaConnectionFactory(factory, pool, new PreparedStatementCache(maxIdlePreparedStatements), interceptor, validator,
				defaultReadOnly, defaultAutoCommit, abandonedConfig);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SQLException(e.toString());
		}
		dataSource = new PoolingDataSource(pool);
		dataSource.setAccessToUnderlyingConnectionAllowed(true);
		dataSource.setLogWriter(logWriter);

		return dataSource;
	}

	protected PritaliaConnectionFactory factory = null;

	private static final String[] strings;
	static
	{
		String[] dcrstr = new String[11];
		String[] strs = dcrstr;
		int len;
		char[] oarr;

		int strnum = -1;
		String crypted = "";
		do
		{
			strnum++;
			switch (strnum)
			{
				case 0:
					crypted = "";
					break;
				case 1:
					crypted = "";
					break;
				case 2:
					crypted = "";
					break;
				case 3:
					crypted = "";
					break;
				case 4:
					crypted = "";
					break;
				case 5:
					crypted = "";
					break;
				case 6:
					crypted = "";
					break;
				case 7:
					crypted = "";
					break;
				case 8:
					crypted = "";
					break;
				case 9:
					crypted = "";
					break;
				case 10:
					crypted = "";
					break;
			}
			oarr = crypted.toCharArray();
			len = oarr.length;
			for (int i = 0; i < len; i++)
			{
				char c = oarr[i];
				switch (i % 5)
				{
					case 0:
						c ^= 'u';
						break;
					case 1:
						c ^= 'Y';
						break;
					case 2:
						c ^= 'a';
						break;
					case 3:
						c ^= '\u0003';
						break;
					default:
						c ^= '\u001f';
						break;
				}
				oarr[i] = c;
			}

			crypted = new String(oarr).intern();
			switch (strnum)
			{
				case 10:
					dcrstr[9] = crypted;
					strs = dcrstr;
					break;
				case 9:
					dcrstr[8] = crypted;
					strs = dcrstr;
					break;
				case 8:
					dcrstr[7] = crypted;
					strs = dcrstr;
					break;
				case 7:
					dcrstr[6] = crypted;
					strs = dcrstr;
					break;
				case 6:
					dcrstr[5] = crypted;
					strs = dcrstr;
					break;
				case 5:
					dcrstr[4] = crypted;
					strs = dcrstr;
					break;
				case 4:
					dcrstr[3] = crypted;
					strs = dcrstr;
					break;
				case 3:
					dcrstr[2] = crypted;
					strs = dcrstr;
					break;
				case 2:
					dcrstr[1] = crypted;
					strs = dcrstr;
					break;
				case 1:
					strs = dcrstr;
					dcrstr[0] = crypted;
					break;
				default:
					strs = dcrstr;
					dcrstr[10] = crypted;
			}
		} while (strnum < 10);
		strings = strs;
	}
}
