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
 * A DataSource implementation which pools connections. The underlying pooling datasource is created LAZILY on first
 * use, for instance on the first call to {@link #getConnection()} or {@link #getConnection(String, String)}.
 */
public class PooledDataSource implements DataSource
{
	public static final int DEFAULT_MAX_IDLE_PREPARED_STATEMENTS = 100;

	/**
	 * Connection factory.
	 */
	protected PooledConnectionFactory connectionFactory = null;

	/**
	 * The default auto-commit state of connections created by this pool.
	 */
	protected boolean defaultAutoCommit = true;

	/**
	 * The default read-only state of connections created by this pool.
	 */
	protected Boolean defaultReadOnly;

	/**
	 * The name of the JDBC driver class.
	 */
	protected String driverClassName = null;

	/**
	 * The JDBC Driver that has been registered with the <code>DriverManager</code> for this DataSource.
	 */
	protected Driver driver = null;

	/**
	 * The maximum number of active connections that can be allocated from this pool at the same time, or negative for no
	 * limit.
	 */
	protected int maxActive = GenericObjectPool.DEFAULT_MAX_ACTIVE;

	/**
	 * The maximum number of connections that can remain idle in the pool, without extra ones being released, or negative
	 * for no limit.
	 */
	protected int maxIdle = GenericObjectPool.DEFAULT_MAX_IDLE;

	/**
	 * The timeout in minutes for connections which were idle. Negative or zero will let connections be idle for ever.
	 */
	protected int idleTimeout = -1;

	/**
	 * The maximum number of milliseconds that the pool will wait (when there are no available connections) for a
	 * connection to be returned before throwing an exception, or -1 to wait indefinitely.
	 */
	protected long maxWait = -1;

	/**
	 * The maximum number of prepared statements that may be cached.
	 */
	protected int maxIdlePreparedStatements = DEFAULT_MAX_IDLE_PREPARED_STATEMENTS;

	/**
	 * The validation query.
	 */
	protected String validationQuery = null;

	/**
	 * ConnectionPool's jdbcUrl.
	 */
	protected String url = null;

	/**
	 * ConnectionPool's username.
	 */
	protected String username = null;

	/**
	 * Connection validator.
	 */
	protected ConnectionValidator validator = null;

	/**
	 * Connection pool listener.
	 */
	protected ConnectionInitializer poolListener = null;

	/**
	 * Pool containing active connections.
	 */
	protected GenericObjectPool pool = null;

	/**
	 * Connection properties passed to JDBC Driver.
	 */
	protected Properties connectionProperties = new Properties();

	/** The PoolingDataSource instance created by {@link #createDataSource()}. */
	protected PoolingDataSource dataSource = null;

	/**
	 * Log writer.
	 */
	protected PrintWriter logWriter = new PrintWriter(System.out);

	/** the abandoned config */
	private AbandonedConfig abandonedConfig;

	/**
	 * Default constructor.
	 */
	public PooledDataSource()
	{
	}

	/**
	 * Return the default auto-commit state of the connections this pool returns.
	 */
	public boolean getDefaultAutoCommit()
	{
		return this.defaultAutoCommit;
	}

	/**
	 * Set the {@link Connection#getAutoCommit() default auto-commit state} of connections created by this pool, by
	 * executing {@link Connection#setAutoCommit(boolean)} prior to returning the connection.
	 * 
	 * @param defaultAutoCommit default auto-commit value
	 */
	public void setDefaultAutoCommit(boolean defaultAutoCommit)
	{
		this.defaultAutoCommit = defaultAutoCommit;
	}

	/**
	 * Return the default read-only state of the connections borrowed from this pool.
	 */
	public Boolean getDefaultReadOnly()
	{
		return this.defaultReadOnly;
	}

	/**
	 * Set the {@link Connection#isReadOnly() default read-only state} of connections created by this pool.
	 * 
	 * @param defaultReadOnly - default read only true/false.
	 */
	public void setDefaultReadOnly(Boolean defaultReadOnly)
	{
		this.defaultReadOnly = defaultReadOnly;
	}

	/**
	 * Return the JDBC driver class name.
	 */
	public String getDriverClassName()
	{
		return this.driverClassName;
	}

	/**
	 * Set the JDBC driver class name. The driver class must be in the class path when the pool is created (prior to the
	 * first connection request event).
	 * 
	 * @param driverClassName the class name of the jdbc driver.
	 */
	public void setDriverClassName(String driverClassName)
	{
		this.driverClassName = driverClassName;
	}

	public Driver getDriver()
	{
		return driver;
	}

	/**
	 * Set the JDBC driver instance to be used to create connections.
	 * 
	 * @param driver the jdbc driver.
	 */
	public void setDriver(Driver driver)
	{
		this.driver = driver;
	}

	/**
	 * 
	 * @see javax.sql.DataSource#getParentLogger()
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Return the maximum number of active connections that can be allocated from this pool at the same time.
	 */
	public int getMaxActive()
	{
		return this.maxActive;
	}

	/**
	 * Set the maximum number of active connections that can be allocated at the same time.
	 * 
	 * @param maxActive The maximum number of active connections
	 */
	public void setMaxActive(int maxActive)
	{
		this.maxActive = maxActive;
		if (pool != null) pool.setMaxActive(maxActive);
	}

	/**
	 * Return the maximum number of idle connections in the pool.
	 */
	public int getMaxIdle()
	{
		return this.maxIdle;
	}

	/**
	 * Set the maximum number of idle connections in the pool.
	 * 
	 * @param maxIdle The maximum number of idle connections
	 */
	public void setMaxIdle(int maxIdle)
	{
		this.maxIdle = maxIdle;
		if (pool != null) pool.setMaxIdle(maxIdle);
	}

	/**
	 * Returns the idle timeout; used to check idle connections.
	 */
	public int getIdleTimeout()
	{
		return idleTimeout;
	}

	/**
	 * Set the idle connections timeout, this will check all idle connections.
	 * 
	 * @param timeout idle time in minutes.
	 */
	public void setIdleTimeout(int timeout)
	{
		this.idleTimeout = timeout;
		applyEvictionSettings();
	}

	private void applyEvictionSettings()
	{
		if (pool != null)
		{
			if (idleTimeout > 0)
			{
				pool.setTestWhileIdle(true);
				pool.setNumTestsPerEvictionRun(-2); // all due
				pool.setMinEvictableIdleTimeMillis(idleTimeout * 1000l * 60);
				pool.setTimeBetweenEvictionRunsMillis(idleTimeout * 1000l * 20);
			}
			else
			{
				// disable eviction
				pool.setTimeBetweenEvictionRunsMillis(-1);
			}
		}
	}

	/**
	 * Return the maximum number of milliseconds that the pool will wait for a connection from the pool, before throwing
	 * an exception.
	 */
	public long getMaxWait()
	{
		return this.maxWait;
	}

	/**
	 * Set the maximum number of milliseconds that the pool will wait for a connection to be returned before throwing an
	 * exception.
	 * 
	 * @param maxWait The maximum number of milliseconds to wait (negative means indefinitely)
	 */
	public void setMaxWait(long maxWait)
	{
		this.maxWait = maxWait;

	}

	public int getNumActive()
	{
		return (pool != null ? pool.getNumActive() : 0);
	}

	public int getNumIdle()
	{
		return (pool != null ? pool.getNumIdle() : 0);
	}

	/**
	 * Sets the maximum number of prepared statements that may be cached.
	 * 
	 * @param maxStatements The value to set.
	 */
	public void setMaxIdlePreparedStatements(int maxStatements)
	{
		this.maxIdlePreparedStatements = maxStatements;
	}

	/**
	 * Gets the maximum number of prepared statements that may be cached.
	 * 
	 * @return The value to set
	 */
	public int getMaxIdlePreparedStatements()
	{
		return maxIdlePreparedStatements;
	}

	/**
	 * Return the validation query used to validate connections before returning them.
	 */
	public String getValidationQuery()
	{
		return this.validationQuery;
	}

	/**
	 * Set the SQL string used to validate connections borrowed from the pool. The default is null.
	 * 
	 * @param validationQuery The new value for the validation query
	 */
	public void setValidationQuery(String validationQuery)
	{
		this.validationQuery = validationQuery;
	}

	/**
	 * Return the JDBC connection url for this connection pool.
	 */
	public String getUrl()
	{
		return this.url;
	}

	/**
	 * Set the jdbc url to use.
	 * 
	 * @param url the jdbc url.
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * Return the default username passed to the JDBC driver to establish a connection.
	 */
	public String getUsername()
	{
		return this.username;
	}

	/**
	 * Set the default value of username passed to the JDBC driver to establish a connection.
	 * 
	 * @param username the jdbc connection username.
	 */
	public void setUsername(String username)
	{
		this.username = username;
	}

	/**
	 * ConnectionPool's password (the key it is passed to the driver under is hidden, like the one of the username).
	 */
	protected String password = null;

	public String getPassword()
	{
		return this.password;
	}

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
		if (this.connectionFactory != null)
		{
			this.connectionFactory.setValidator(validator);
		}
	}

	public ConnectionInitializer getPoolListener()
	{
		return poolListener;
	}

	public void setPoolListener(ConnectionInitializer poolListener)
	{
		this.poolListener = poolListener;
	}

	/**
	 * Returns a connection from the pool.
	 */
	public Connection getConnection() throws SQLException
	{
		return createDataSource().getConnection();
	}

	/**
	 * Returns the connection retrieved with the username and password parameters.
	 */
	public Connection getConnection(String username, String password) throws SQLException
	{
		return createDataSource().getConnection(username, password);
	}

	/**
	 * Returns the login timeout.
	 */
	public int getLoginTimeout() throws SQLException
	{
		return (createDataSource().getLoginTimeout());
	}

	/**
	 * Returns the log writer.
	 */
	public PrintWriter getLogWriter() throws SQLException
	{
		return (createDataSource().getLogWriter());
	}

	/**
	 * Sets the login timeout.
	 */
	public void setLoginTimeout(int seconds) throws SQLException
	{
		createDataSource().setLoginTimeout(seconds);
	}

	/**
	 * Sets the log writer.
	 */
	public void setLogWriter(PrintWriter out) throws SQLException
	{
		createDataSource().setLogWriter(out);
		this.logWriter = out;
	}

	/**
	 * @return the removeAbandoned
	 */
	public boolean getRemoveAbandoned()
	{
		return abandonedConfig != null ? abandonedConfig.getRemoveAbandoned() : false;
	}

	/**
	 * @param removeAbandoned the removeAbandoned to set
	 */
	public void setRemoveAbandoned(boolean removeAbandoned)
	{
		if (abandonedConfig == null) abandonedConfig = new AbandonedConfig();
		abandonedConfig.setRemoveAbandoned(removeAbandoned);
	}

	/**
	 * @return the removeAbandonedTimeout
	 */
	public int getRemoveAbandonedTimeout()
	{
		return abandonedConfig != null ? abandonedConfig.getRemoveAbandonedTimeout() : 300;
	}

	/**
	 * @param removeAbandonedTimeout the removeAbandonedTimeout to set
	 */
	public void setRemoveAbandonedTimeout(int removeAbandonedTimeout)
	{
		if (abandonedConfig == null) abandonedConfig = new AbandonedConfig();
		abandonedConfig.setRemoveAbandonedTimeout(removeAbandonedTimeout);
	}

	/**
	 * @return the logAbandoned
	 */
	public boolean getLogAbandoned()
	{
		return abandonedConfig != null ? abandonedConfig.getLogAbandoned() : false;
	}

	/**
	 * @param logAbandoned the logAbandoned to set
	 */
	public void setLogAbandoned(boolean logAbandoned)
	{
		if (abandonedConfig == null) abandonedConfig = new AbandonedConfig();
		abandonedConfig.setLogAbandoned(logAbandoned);
	}

	/**
	 * Adds a custom connection property to the set that will be passed to our JDBC driver. This <strong>must</strong>
	 * be called before the
	 * first connection has been created.
	 * 
	 * @param name Name of the custom connection property
	 * @param value Value of the custom connection property
	 */
	public void addConnectionProperty(String name, String value)
	{
		connectionProperties.put(name, value);
	}

	/**
	 * Closes and releases all idle connections that are currently stored in the connection pool associated with this
	 * data source.
	 * <p>
	 * Connections that are checked out to clients when this method is invoked are not affected. When client connections
	 * are returned to the pool a check is made to make sure the pool is still open. If it is not, the connection is
	 * closed.
	 * 
	 * @throws SQLException if an error occurs closing idle connections
	 */
	public void close() throws SQLException
	{

		GenericObjectPool oldpool = pool;
		pool = null; // prevent other thread to use it
		dataSource = null;
		try
		{
			if (oldpool != null) oldpool.close();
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

	/**
	 * 
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	public boolean isWrapperFor(Class< ? > iface) throws SQLException
	{
		return false;
	}

	/**
	 * 
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw new SQLException(strings[10]);
	}

	/**
	 * <p>
	 * Create (if necessary) and return the internal data source we are using to manage our connections.
	 */
	protected synchronized DataSource createDataSource() throws SQLException
	{
		if (dataSource != null)
		{
			return (dataSource);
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
				final String message = strings[1] + driverClassName + ""; //$NON-NLS-2$
				logWriter.println(message);
				t.printStackTrace(logWriter);
				throw new SQLException(message);
			}
		}

		// Create an JDBC driver instance if needed
		if (driver == null)
		{
			try
			{
				driver = DriverManager.getDriver(url);
			}
			catch (Throwable t)
			{
				final String message = strings[2] + driverClassName + strings[3] + url + ""; //$NON-NLS-2$ //$NON-NLS-3$
				logWriter.println(message);
				t.printStackTrace(logWriter);
				throw new SQLException(message);
			}
		}

		// Create the pool object to hold our active connections
		pool = new EvictingObjectPool(this);

		pool.setMaxActive(maxActive);
		pool.setMaxIdle(maxIdle);
		pool.setMaxWait(maxWait);
		applyEvictionSettings();
		if (validator != null)
		{
			pool.setTestOnBorrow(true);
		}

		if (username != null)
		{
			connectionProperties.put(strings[6], username);
		}
		else
		{
			Debug.log(strings[7]);
		}
		if (Debug.tracing())
		{
			Debug.trace(strings[4] + driver.getClass().getName());
			Debug.trace(strings[5] + url);
			Debug.trace(strings[8] + connectionProperties);
		}
		if (validationQuery != null)
		{
			connectionProperties.put(strings[9], validationQuery);
		}
		else
		{
			Debug.log(strings[0]);
		}
		ManagedDriverConnectionFactory driverConnectionFactory = new ManagedDriverConnectionFactory(this, driver, url, connectionProperties);
		ConnectionFactoryAdapter connectionFactoryAdapted = new ConnectionFactoryAdapter(driverConnectionFactory);
		try
		{
			connectionFactory = new PooledConnectionFactory(connectionFactoryAdapted, pool, new StatementCache(maxIdlePreparedStatements), poolListener,
				validator, defaultReadOnly, defaultAutoCommit, abandonedConfig);
		}
		catch (RuntimeException re)
		{
			throw re;
		}
		catch (Exception ex)
		{
			throw new SQLException(ex.toString());
		}

		dataSource = new PoolingDataSource(pool);
		dataSource.setAccessToUnderlyingConnectionAllowed(true);
		dataSource.setLogWriter(logWriter);

		return (dataSource);
	}

	private static final String strings[] = new String[11];

	// the strings are stored XOR-encoded and decoded once when the class is loaded
	static
	{
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
	}

	private static String decode(String s)
	{
		char c[] = s.toCharArray();
		for (int i1 = 0; i1 < c.length; i1++)
		{
			int key;
			switch (i1 % 5)
			{
				case 0 :
					key = 118;
					break;
				case 1 :
					key = 31;
					break;
				case 2 :
					key = 86;
					break;
				case 3 :
					key = 116;
					break;
				default :
					key = 74;
					break;
			}
			c[i1] = (char)(c[i1] ^ key);
		}
		return (new String(c)).intern();
	}
}
