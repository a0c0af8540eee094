/*
 * A DataSource that holds connection settings as bean properties and, on the first call that needs
 * a connection, builds a ConnectionPool with a dbcp PoolingDataSource over it. initDataSource is
 * synchronized: it loads the driver class, finds a Driver for the url, configures the pool, wraps
 * a ManagedDriverConnectionFactory in a PoolingDriverHandler, gives that and the pool to a
 * PooledConnectionFactory, and caches the result. Setters for maxActive, maxIdle, idleTimeout and
 * the borrow validator also update a live pool or factory. Other settings only affect the next
 * build. close clears the cached pool so the next call builds it again.
 */
package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.ServerSettings.DebugFlags;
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
	 * Size given to the PreparedStatementPool when the pool is built.
	 */
	public static final int DEFAULT_MAX_IDLE_PREPARED_STATEMENTS = 100;

	protected PooledConnectionFactory factory = null;

	protected boolean autoCommit = true;

	protected Boolean defaultReadOnly = null;

	protected String driverClassName = null;

	protected Driver driver = null;

	protected int maxActive = 8;

	protected int maxIdle = 8;

	/**
	 * In minutes; zero or less disables idle eviction, see configureEviction.
	 */
	protected int idleTimeout = -1;

	/**
	 * Applied only when the pool is built; with commons-pool a negative wait blocks with no time
	 * limit.
	 */
	protected long maxWait = -1;

	protected int maxIdlePreparedStatements = DEFAULT_MAX_IDLE_PREPARED_STATEMENTS;

	protected String validationQuery = null;

	protected String url = null;

	protected String username = null;

	protected ConnectionValidator borrowValidator = null;

	protected ConnectionInitializer statementFactory = null;

	protected GenericObjectPool pool = null;

	/**
	 * Holds addConnectionProperty entries; initDataSource adds the username and validation query
	 * under table keys and passes the whole set to the driver connection factory.
	 */
	protected Properties connectionProperties = new Properties();

	protected PoolingDataSource pooledDataSource = null;

	/**
	 * Receives driver load failures and their stack traces; replaced by setLogWriter.
	 */
	protected PrintWriter logWriter = new PrintWriter(System.out);

	/**
	 * Created by the first abandoned-connection setter; while it is null the getters report no
	 * removal, no logging and a 300 timeout.
	 */
	private AbandonedConfig abandonedConfig;

	/**
	 * Flips the shared static DebugFlags.toggled once for each instance created while
	 * TransactionConnection.traceCount is nonzero.
	 */
	public PooledDataSource()
	{
		if (TransactionConnection.traceCount != 0)
		{
			DebugFlags.toggled = !DebugFlags.toggled;
		}
	}

	public boolean getAutoCommit()
	{
		return (this.autoCommit);
	}

	public void setAutoCommit(boolean autoCommit)
	{
		this.autoCommit = autoCommit;
	}

	public Boolean getDefaultReadOnly()
	{
		return this.defaultReadOnly;
	}

	public void setDefaultReadOnly(Boolean defaultReadOnly)
	{
		this.defaultReadOnly = defaultReadOnly;
	}

	public String getDriverClassName()
	{
		return this.driverClassName;
	}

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

	public int getMaxActive()
	{
		return this.maxActive;
	}

	/**
	 * Takes effect on a live pool at once, and on later builds.
	 */
	public void setMaxActive(int maxActive)
	{
		this.maxActive = maxActive;
		if (pool != null) pool.setMaxActive(maxActive);
	}

	public int getMaxIdle()
	{
		return (this.maxIdle);
	}

	public void setMaxIdle(int maxIdle)
	{
		this.maxIdle = maxIdle;
		if (pool != null) pool.setMaxIdle(maxIdle);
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

	/**
	 * With idleTimeout 5, a connection idle 300000 ms is evictable and the evictor runs every
	 * 100000 ms. A value of -2 tests ceil(idle/2) objects per run in commons-pool. Only when
	 * traceCount is zero is that run interval kept. Otherwise, and whenever idleTimeout is zero or
	 * less, the interval is set to -1, which stops the evictor.
	 */
	private void configureEviction()
	{
		if (pool != null)
		{
			if (idleTimeout > 0)
			{
				pool.setTestWhileIdle(true);
				pool.setNumTestsPerEvictionRun(-2);
				// The long literal makes the product long, so large minute counts don't overflow
				// int.
				pool.setMinEvictableIdleTimeMillis(idleTimeout * 60000l);
				pool.setTimeBetweenEvictionRunsMillis(idleTimeout * 20000l);
				if (TransactionConnection.traceCount == 0)
				{
					return;
				}
			}
			pool.setTimeBetweenEvictionRunsMillis(-1);
		}
	}

	public long getMaxWait()
	{
		return (this.maxWait);
	}

	/**
	 * Not pushed to a live pool, so it takes effect only after close and a rebuild, as does
	 * setMaxIdlePreparedStatements.
	 */
	public void setMaxWait(long maxWait)
	{
		this.maxWait = maxWait;
	}

	public int getNumActive()
	{
		return pool != null ? pool.getNumActive() : 0;
	}

	public int getNumIdle()
	{
		return pool != null ? pool.getNumIdle() : 0;
	}

	public void setMaxIdlePreparedStatements(int maxIdlePreparedStatements)
	{
		this.maxIdlePreparedStatements = maxIdlePreparedStatements;
	}

	public int getMaxIdlePreparedStatements()
	{
		return this.maxIdlePreparedStatements;
	}

	public String getValidationQuery()
	{
		return (this.validationQuery);
	}

	public void setValidationQuery(String validationQuery)
	{
		this.validationQuery = validationQuery;
	}

	public String getUrl()
	{
		return (this.url);
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUsername()
	{
		return (this.username);
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public ConnectionValidator getBorrowValidator()
	{
		return borrowValidator;
	}

	public void setBorrowValidator(ConnectionValidator validator)
	{
		this.borrowValidator = validator;
		// Updates the live factory too, so no rebuild is needed for the new validator.
		if (factory != null) factory.setValidator(validator);
	}

	public ConnectionInitializer getObjectFactory()
	{
		return statementFactory;
	}

	public void setObjectFactory(ConnectionInitializer factory)
	{
		this.statementFactory = factory;
	}


	@Override
	public Connection getConnection() throws SQLException
	{
		// Each DataSource call first builds the pool if needed, so bad settings surface here as
		// SQLException.
		return this.initDataSource().getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException
	{
		return this.initDataSource().getConnection(username, password);
	}

	@Override
	public int getLoginTimeout() throws SQLException
	{
		return (this.initDataSource().getLoginTimeout());
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException
	{
		return (this.initDataSource().getLogWriter());
	}

	@Override
	public void setLoginTimeout(int loginTimeout) throws SQLException
	{
		this.initDataSource().setLoginTimeout(loginTimeout);
	}

	@Override
	public void setLogWriter(PrintWriter logWriter) throws SQLException
	{
		// The live data source is set first; if building it fails, the stored writer stays
		// unchanged.
		this.initDataSource().setLogWriter(logWriter);
		this.logWriter = logWriter;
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
		if (abandonedConfig == null) abandonedConfig = new AbandonedConfig();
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
		if (abandonedConfig == null) abandonedConfig = new AbandonedConfig();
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
		if (abandonedConfig == null) abandonedConfig = new AbandonedConfig();
		abandonedConfig.setLogAbandoned(logAbandoned);
	}

	public void addConnectionProperty(String name, String value)
	{
		connectionProperties.put(name, value);
	}

	public void close() throws SQLException
	{
		// The fields are cleared before the old pool closes, so even when close throws, the next
		// call builds a new pool. Checked exceptions other than SQLException are wrapped with
		// their message only.
		GenericObjectPool old = this.pool;
		this.pool = null;
		this.pooledDataSource = null;
		try
		{
			if (old != null)
			{
				old.close();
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

	protected synchronized DataSource initDataSource() throws SQLException
	{
		// Synchronized, so concurrent first callers share one build; later calls return the cached
		// instance.
		if (this.pooledDataSource != null)
		{
			return (this.pooledDataSource);
		}
		// With no class name, the Driver must come from setDriver or a driver already registered.
		if (driverClassName == null)
		{
		}
		else
		{
			try
			{
				Class.forName(driverClassName);
			}
			catch (Throwable t)
			{
				String msg = new StringBuilder(strings[5]).append(driverClassName).append("").toString();
				logWriter.println(msg);
				t.printStackTrace(logWriter);
				throw new SQLException(msg);
			}
		}

		// A driver given through setDriver skips the DriverManager lookup; the failure message
		// names the class and url, and the cause goes only to logWriter.
		if (driver == null)
		{
			try
			{
				driver = DriverManager.getDriver(url);
			}
			catch (Throwable t)
			{
				String msg = new StringBuilder(strings[4]).append(driverClassName).append(strings[2]).append(url).append("").toString();
				logWriter.println(msg);
				t.printStackTrace(logWriter);
				throw new SQLException(msg);
			}
		}

		pool = new ConnectionPool(this);
		pool.setMaxActive(this.maxActive);
		pool.setMaxIdle(this.maxIdle);
		pool.setMaxWait(this.maxWait);
		// Runs after the pool exists, because a setIdleTimeout before the build only stored the
		// value.
		configureEviction();
		// Borrow testing is switched on only when a validator exists at build time.
		if (borrowValidator != null) pool.setTestOnBorrow(true);

		// The username reaches the driver through the properties. The message is logged when no
		// username is set, or in every case when traceCount is nonzero; the validation query below
		// follows the same rule.
		if (username != null)
		{
			connectionProperties.put(strings[3], username);
			if (TransactionConnection.traceCount != 0) Debug.log(strings[8]);
		}
		else
		{
			Debug.log(strings[8]);
		}

		if (Debug.tracing())
		{
			Debug.trace(new StringBuilder(strings[0]).append(driver.getClass().getName()).toString());
			Debug.trace(new StringBuilder(strings[6]).append(url).toString());
			Debug.trace(new StringBuilder(strings[9]).append(connectionProperties).toString());

		}
		if (validationQuery != null)
		{
			connectionProperties.put(strings[7], validationQuery);
			if (TransactionConnection.traceCount != 0) Debug.log(strings[1]);
		}
		else
		{
			Debug.log(strings[1]);
		}

		ManagedDriverConnectionFactory driverConnectionFactory = new ManagedDriverConnectionFactory(this, driver, url, connectionProperties);

		PoolingDriverHandler connectionFactory = new PoolingDriverHandler(driverConnectionFactory);

		try
		{
			// Built after the pool limits are set. Exceptions other than RuntimeException become
			// SQLException with the message only.
			this.factory = new PooledConnectionFactory(connectionFactory, pool, new PreparedStatementPool(maxIdlePreparedStatements), this.statementFactory,
				this.borrowValidator, this.defaultReadOnly, this.autoCommit, abandonedConfig);
		}
		catch (RuntimeException e)
		{
			throw (e);
		}
		catch (Exception e)
		{
			throw new SQLException(e.toString());
		}

		// Cached only after the factory succeeds, so a failure leaves it null and the next call
		// retries with a new pool.
		this.pooledDataSource = new PoolingDataSource(pool);
		// Lets dbcp's connection wrappers hand out the underlying driver connection.
		this.pooledDataSource.setAccessToUnderlyingConnectionAllowed(true);
		this.pooledDataSource.setLogWriter(logWriter);

		return this.pooledDataSource;
	}

	/**
	 * Message fragments and property keys used by initDataSource and unwrap, filled by the static
	 * block.
	 */
	private final static String[] strings;

	// decodes the string table: every character is XORed with a repeating five-value key
	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "" };
		int[] key = { 44, 72, 102, 15, 40 };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] cs = encoded[n].toCharArray();
			int r = 0;
			do
			{
				cs[r] = (char)(cs[r] ^ key[r % 5]);
				r++;
			}
			while (r < cs.length);
			decoded[n] = new String(cs).intern();
		}
		strings = decoded;
	}
}
