package com.pritalia.j2db.datasource;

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

/**
 * A pooling DataSource built on a generic object pool.
 */

public class PooledDataSource implements DataSource
{
	public static final int DEFAULT_MAX_IDLE_PREPARED_STATEMENTS = 100;

	// ----------------------------------------------------- Instance Variables

	/**
	 * The {@link ValidatingConnectionFactory} from which we obtain database connections.
	 */
	protected ValidatingConnectionFactory connectionFactory = null;

	/**
	 * The default auto-commit state of connections returned by this
	 * datasource.
	 */
	protected boolean autoCommit = true;
	
	/**
	 * The default read-only state of connections returned by this
	 * datasource.
	 */
	protected Boolean defaultReadOnly = null;

	/**
	 * The fully qualified Java class name of the JDBC driver to be used.
	 */
	protected String driverClassName = null;

	/**
	 * The JDBC driver object used to create database connections.
	 */
	protected Driver driver = null;

	/**
	 * The maximum number of active connections that can be allocated from
	 * this pool at the same time, or negative for no limit.
	 */
	protected int maxActive = 8;

	/**
	 * The maximum number of connections that can remain idle in the
	 * pool, without extra ones being created.
	 */
	protected int maxIdle = 8;
	
	protected int idleTimeout = -1;

	/**
	 * The maximum number of milliseconds that the pool will wait (when there
	 * are no available connections) for a connection to be returned before
	 * throwing an exception, or <= 0 to wait indefinitely.
	 */
	protected long maxWait = -1;

	/**
	 * The maximum number of idle prepared statements kept in the statement cache.
	 */
	protected int maxIdlePreparedStatements = DEFAULT_MAX_IDLE_PREPARED_STATEMENTS;

	protected String user = null;

	protected String url = null;

	protected String password = null;

	protected ConnectionValidator validator = null;
	
	protected ConnectionInitializer interceptor = null;

	/**
	 * The connection pool used to create the data sources.
	 */
	protected GenericObjectPool pool = null;

	/**
	 * Any connection properties that have been set.
	 */
	protected Properties connectionProperties = new Properties();

	/**
	 * The PoolingDataSource that wraps the generic pool.
	 */
	protected PoolingDataSource poolingDataSource = null;

    /**
     * Writer to be used for by this class.
     */
    protected PrintWriter logWriter = new PrintWriter(System.out);

	// ---------------------------------------------------------- Constructors

	public PooledDataSource()
	{
		super();
	}

	/**
	 * Returns the default auto-commit property.
	 *
	 * @return true if default auto-commit is enabled
	 */
	public boolean getAutoCommit()
	{
		return this.autoCommit;
	}

	/**
	 * Sets the default auto-commit property.
	 *
	 * @param autoCommit The new auto-commit value
	 */
	public void setAutoCommit(boolean autoCommit)
	{
		this.autoCommit = autoCommit;
	}

	/**
	 * Returns the default read-only property.
	 *
	 * @return true if default read-only is enabled
	 */
	public Boolean getDefaultReadOnly()
	{
		return (this.defaultReadOnly);
	}

	/**
	 * Sets the default read-only property.
	 *
	 * @param defaultReadOnly The new read-only value
	 */
	public void setDefaultReadOnly(Boolean defaultReadOnly)
	{
		this.defaultReadOnly = defaultReadOnly;
	}

	/**
	 * Returns the JDBC driver class name.
	 *
	 * @return the class name of the JDBC driver class
	 */
	public String getDriverClassName()
	{
		return this.driverClassName;
	}

	/**
	 * Sets the JDBC driver class name.
	 *
	 * @param driverClassName The new driver class name
	 */
	public void setDriverClassName(String driverClassName)
	{
		this.driverClassName = driverClassName;
	}

	public Driver getDriver()
	{
		return driver;
	}

	public void setDriver(Driver driver)
	{
		this.driver = driver;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
	
	/**
	 * Returns the maximum number of active connections.
	 *
	 * @return the maximum number of active connections in our pool
	 */
	public int getMaxActive()
	{
		return (this.maxActive);
	}

	/**
	 * Sets the maximum number of active connections.
	 *
	 * @param maxActive The new maximum number of active connections
	 */
	public void setMaxActive(int maxActive)
	{
		this.maxActive = maxActive;
		if (this.pool != null)
		{
			this.pool.setMaxActive(maxActive);
		}
	}

	/**
	 * Returns the maximum number of idle connections.
	 *
	 * @return the maximum number of idle connections in our pool
	 */
	public int getMaxIdle()
	{
		return (this.maxIdle);
	}

	/**
	 * Sets the maximum number of idle connections.
	 *
	 * @param maxIdle The new maximum number of idle connections
	 */
	public void setMaxIdle(int maxIdle)
	{
		this.maxIdle = maxIdle;
		if (this.pool != null)
		{
			this.pool.setMaxIdle(maxIdle);
		}
	}

	// in minutes
	public int getIdleTimeout()
	{
		return idleTimeout;
	}

	// in minutes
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
				pool.setMinEvictableIdleTimeMillis((long)60000 * idleTimeout);
				pool.setTimeBetweenEvictionRunsMillis((long)20000 * idleTimeout);
			}
			else
			{
				pool.setTimeBetweenEvictionRunsMillis(-1);
			}
		}
	}

	/**
	 * Returns the max wait time in milliseconds.
	 *
	 * @return the max wait time in milliseconds.
	 */
	public long getMaxWait()
	{
		return (this.maxWait);
	}

	/**
	 * Sets the max wait timeout in milliseconds.
	 *
	 * @param maxWait The new max wait time in milliseconds
	 */
	public void setMaxWait(long maxWait)
	{
		this.maxWait = maxWait;
	}

	/**
	 * Gets the value of the numActive counter.
	 *
	 * @return int numActive value.
	 */
	public int getNumActive()
	{
		if (pool != null)
		{
			return (pool.getNumActive());
		}
		else
		{
			return (0);
		}
	}

	/**
	 * Gets the value of the numIdle counter.
	 *
	 * @return int numIdle value.
	 */
	public int getNumIdle()
	{
		if (pool != null)
		{
			return (pool.getNumIdle());
		}
		else
		{
			return (0);
		}
	}

	/**
	 * Sets the value of the maximum number of idle prepared statements.
	 *
	 * @param maxOpenPreparedStatements The new maximum number of
	 * idle prepared statements.
	 */
	public void setMaxIdlePreparedStatements(int maxOpenPreparedStatements)
	{
		this.maxIdlePreparedStatements = maxOpenPreparedStatements;
	}

	/**
	 * Returns the value of the maximum number of idle prepared statements.
	 *
	 * @return The maximum number of idle prepared statements.
	 */
	public int getMaxIdlePreparedStatements()
	{
		return maxIdlePreparedStatements;
	}

	/**
	 * Returns the user passed to the JDBC driver to establish connections.
	 *
	 * @return the connection user
	 */
	public String getUser()
	{
		return (this.user);
	}

	/**
	 * Sets the user passed to the JDBC driver to establish connections.
	 *
	 * @param user The new value for the JDBC connection user
	 */
	public void setUser(String user)
	{
		this.user = user;
	}

	/**
	 * Returns the JDBC connection string used to create connections.
	 *
	 * @return the JDBC connection string
	 */
	public String getUrl()
	{
		return (this.url);
	}

	/**
	 * Sets the JDBC connection string used to create connections.
	 *
	 * @param url The new value for the JDBC connection string
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * Returns the password passed to the JDBC driver to establish connections.
	 *
	 * @return the connection password
	 */
	public String getPassword()
	{
		return (this.password);
	}

	/**
	 * Sets the password passed to the JDBC driver to establish connections.
	 *
	 * @param password The new value for the JDBC connection password
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Returns the connection validator.
	 *
	 * @return the validator
	 */
	public ConnectionValidator getValidator()
	{
		return (this.validator);
	}

	/**
	 * Sets the connection validator.
	 *
	 * @param validator The connection validator
	 */
	public void setValidator(ConnectionValidator validator)
	{
		this.validator = validator;
		if (this.connectionFactory != null)
		{
			this.connectionFactory.setValidator(validator);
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

	// ---------------------------------------------------------- Datasource Methods

	/**
	 * Create (if necessary) and return a connection to the database.
	 *
	 * @throws SQLException if a database access error occurs
	 */
	@Override
	public Connection getConnection() throws SQLException
	{
		return initDataSource().getConnection();
	}

	/**
	 * Create (if necessary) and return a connection to the database.
	 *
	 * @param user Database user on whose behalf the Connection
	 *  is being made
	 * @param pass The database user's password
	 *
	 * @throws SQLException if a database access error occurs
	 */
	@Override
	public Connection getConnection(String user, String pass) throws SQLException
	{
		return initDataSource().getConnection(user, pass);
	}

	/**
     * Returns the login timeout (in seconds) for connecting to the database.
     *
     * @returns login timeout in seconds
     * @throws SQLException if a database access error occurs
     */
	@Override
	public int getLoginTimeout() throws SQLException
	{
		return initDataSource().getLoginTimeout();
	}

	@Override
	public java.io.PrintWriter getLogWriter() throws SQLException
	{
		return initDataSource().getLogWriter();
	}

	/**
	 * Set the login timeout (in seconds) for connecting to the database.
	 *
	 * @param loginTimeout The new login timeout, or zero for no timeout
	 * @throws SQLException if a database access error occurs
	 */
	@Override
	public void setLoginTimeout(int loginTimeout) throws SQLException
	{
		initDataSource().setLoginTimeout(loginTimeout);
	}

	/**
     * Set the log writer being used by this data source.
     *
	 * @param out the new log writer
	 * @throws SQLException if a database access error occurs
	 */
	@Override
	public void setLogWriter(PrintWriter out) throws SQLException
	{
		initDataSource().setLogWriter(out);
		logWriter = out;
	}

	// ---------------------------------------------------------------------

	private AbandonedConfig abandonedConfig = null;
	
	public boolean getRemoveAbandoned()
	{
		return abandonedConfig != null ? abandonedConfig.getRemoveAbandoned() : false;
	}
	
	public void setRemoveAbandoned(boolean removeAbandoned)
	{
		if (abandonedConfig == null) abandonedConfig = new AbandonedConfig();
		abandonedConfig.setRemoveAbandoned(removeAbandoned);
	}
	
	public int getRemoveAbandonedTimeout()
	{
		return abandonedConfig != null ? abandonedConfig.getRemoveAbandonedTimeout() : 300;
	}
	
	public void setRemoveAbandonedTimeout(int removeAbandonedTimeout)
	{
		if (abandonedConfig == null) abandonedConfig = new AbandonedConfig();
		abandonedConfig.setRemoveAbandonedTimeout(removeAbandonedTimeout);
	}
	
	public boolean getLogAbandoned()
	{
		return abandonedConfig != null ? abandonedConfig.getLogAbandoned() : false;
	}
	
	public void setLogAbandoned(boolean logAbandoned)
	{
		if (abandonedConfig == null) abandonedConfig = new AbandonedConfig();
		abandonedConfig.setLogAbandoned(logAbandoned);
	}
	
	/**
	 * Add a custom connection property to the set that will be
	 * passed to our JDBC driver.  This <strong>MUST</strong>
	 * be called before the first connection is retrieved
	 * (usually by a call to <code>getConnection()</code>.
	 *
	 * @param name Name of the custom connection property
	 * @param value Value of the custom connection property
	 */
	public void addConnectionProperty(String name, String value)
	{
		connectionProperties.put(name, value);
	}

	/**
	 * Close and release all connections that are currently stored in the
	 * connection pool associated with our data source.
	 *
	 * @throws SQLException if a database error occurs
	 */
	public void close() throws SQLException
	{
		// Take the pool and clear the references before closing it
		GenericObjectPool oldpool = this.pool;
		this.pool = null;
		this.poolingDataSource = null;

		// Close the pool (and release any held connections)
		try
		{
			if (oldpool != null)
			{
				oldpool.close();
			}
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
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw new SQLException(strings[10]);
	}

	/**
	 * Initialize the {@link DataSource} that is used to retrieve connections.
	 *
	 * @throws SQLException if the object pool cannot be created.
	 */
	protected synchronized DataSource initDataSource() throws SQLException
	{
		// Return the configured DataSource instance
		if (poolingDataSource != null)
		{
			return poolingDataSource;
		}

		// Load the JDBC driver class
		if (driverClassName != null)
		{
			try
			{
				Class.forName(driverClassName);
			}
			catch (Throwable t)
			{
				String message = strings[5] + driverClassName + ""; //$NON-NLS-1$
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
				String message = strings[8] + driverClassName + strings[2] + url + ""; //$NON-NLS-1$
				logWriter.println(message);
				t.printStackTrace(logWriter);
				throw new SQLException(message);
			}
		}

		// Create an object pool to contain our active connections
		this.pool = new ConnectionPool(this);
		this.pool.setMaxActive(maxActive);
		this.pool.setMaxIdle(maxIdle);
		this.pool.setMaxWait(maxWait);
		configureEviction();
		if (validator != null) this.pool.setTestOnBorrow(true);

		if (password != null)
		{
			connectionProperties.put(strings[6], password); //$NON-NLS-1$
		}
		else
		{
			Debug.log(strings[7]); //$NON-NLS-1$
		}
		if (Debug.tracing())
		{
			Debug.trace(strings[9] + driver.getClass().getName()); //$NON-NLS-1$
			Debug.trace(strings[3] + url); //$NON-NLS-1$
			// the password entry is left out of the traced properties
			Properties tracedProperties = new Properties();
			tracedProperties.putAll(connectionProperties);
			tracedProperties.remove(strings[6]);
			Debug.trace(strings[1] + tracedProperties); //$NON-NLS-1$
		}

		if (user != null)
		{
			connectionProperties.put(strings[4], user); //$NON-NLS-1$
		}
		else
		{
			Debug.log(strings[0]); //$NON-NLS-1$
		}

		// Create a JDBC driver connection factory object
		DriverConnectionFactory driverConnectionFactory = new DriverConnectionFactory(this, driver, url, connectionProperties);

		// Create a connection factory wrapping object
		WrappedConnectionFactory factory = new WrappedConnectionFactory(driverConnectionFactory);

		try
		{
			connectionFactory = new ValidatingConnectionFactory(factory, pool, new PreparedStatementCache(maxIdlePreparedStatements), interceptor, validator, defaultReadOnly, autoCommit, abandonedConfig);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SQLException(e.toString());
		}

		poolingDataSource = new PoolingDataSource(pool);
		poolingDataSource.setAccessToUnderlyingConnectionAllowed(true);
		poolingDataSource.setLogWriter(logWriter);
		return poolingDataSource;
	}

	private static final String[] strings = new String[11];
	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" }; //$NON-NLS-1$
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			do
			{
				int mask;
				switch (i % 5)
				{
					case 0 :
						mask = 36;
						break;
					case 1 :
						mask = 99;
						break;
					case 2 :
						mask = 57;
						break;
					case 3 :
						mask = 127;
						break;
					default :
						mask = 28;
						break;
				}
				chars[i] = (char)(chars[i] ^ mask);
				i++;
			}
			while (i < chars.length);
			strings[n] = new String(chars).intern();
		}
	}
}
