package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;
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

import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class PooledDataSource implements DataSource
{
	protected PoolableConnectionFactory poolableFactory = null;

	protected final String jmxNamePrefix;
	protected boolean defaultAutoCommit = true;

	protected Boolean defaultReadOnly;

	protected String driverClassName = null;

	protected Driver driver = null;

	protected int maxTotal = -1;

	protected int maxIdle = 8;

	protected int idleTimeout = -1;

	protected long maxWaitMillis = -1;

	protected int maxIdlePreparedStatements = DEFAULT_MAX_IDLE_PREPARED_STATEMENTS;

	public static final int DEFAULT_MAX_IDLE_PREPARED_STATEMENTS = 100;

	protected String initSql = null;

	protected String url = null;

	protected String username = null;

	protected ConnectionValidator connectionListener = null;

	private boolean testOnBorrow;

	private boolean fastFailValidation;

	protected ConnectionInitializer connectionPoolHandler = null;

	protected GenericObjectPool<PoolableConnection> connectionPool = null;

	protected Properties connectionProperties = new Properties();

	protected PoolingDataSource<PoolableConnection> pooledDataSource = null;

	protected PrintWriter logWriter = new PrintWriter(System.out);

	/** decoded message and property strings */
	private static final String[] decodedStrings;

	static
	{
		String[] strings = new String[11];
		int newStringIndex = 0;

		// first block of encoded strings, chunks prefixed by their length
		String encodedStr = "";
		int length = encodedStr.length();
		char step = '\u0013';
		int startDecodeSymbolnr = -1;
		while (true)
		{
			startDecodeSymbolnr++;
			String stringChunkToDecode = encodedStr.substring(startDecodeSymbolnr, startDecodeSymbolnr + step);
			strings[newStringIndex++] = decode(stringChunkToDecode, 7);
			if ((startDecodeSymbolnr += step) >= length) break;
			step = encodedStr.charAt(startDecodeSymbolnr);
		}

		// second block of encoded strings
		encodedStr = "";
		length = encodedStr.length();
		step = '\b';
		startDecodeSymbolnr = -1;
		while (true)
		{
			startDecodeSymbolnr++;
			String stringChunkToDecode = encodedStr.substring(startDecodeSymbolnr, startDecodeSymbolnr + step);
			strings[newStringIndex++] = decode(stringChunkToDecode, 2);
			if ((startDecodeSymbolnr += step) >= length) break;
			step = encodedStr.charAt(startDecodeSymbolnr);
		}

		decodedStrings = strings;
	}

	/** xor decodes a chunk; the first character is always decoded */
	private static String decode(String stringChunkToDecode, int key)
	{
		char[] chars = stringChunkToDecode.toCharArray();
		int k = 0;
		do
		{
			int rotx;
			switch (k % 7)
			{
				case 0:
					rotx = 83;
					break;
				case 1:
					rotx = 125;
					break;
				case 2:
					rotx = 100;
					break;
				case 3:
					rotx = 107;
					break;
				case 4:
					rotx = 126;
					break;
				case 5:
					rotx = 71;
					break;
				default:
					rotx = 59;
					break;
			}
			chars[k] = (char) (chars[k] ^ (key ^ rotx));
			k++;
		}
		while (k < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Create a new instance.
	 */
	public PooledDataSource(String jmxNamePrefix)
	{
		String marker = FlowControl.getMarker();
		this.jmxNamePrefix = jmxNamePrefix;
		if (marker != null)
		{
			XmlTraceHandler.setMode(XmlTraceHandler.getMode() + 1);
		}
	}


	/**
	 * @return the defaultAutoCommit
	 */
	public boolean getDefaultAutoCommit()
	{
		return (this.defaultAutoCommit);
	}


	/**
	 * @param defaultAutoCommit the defaultAutoCommit to set
	 */
	public void setDefaultAutoCommit(boolean defaultAutoCommit)
	{
		this.defaultAutoCommit = defaultAutoCommit;
	}

	/**
	 * @return the defaultReadOnly
	 */
	public Boolean getDefaultReadOnly()
	{
		return this.defaultReadOnly;
	}


	/**
	 * @param defaultReadOnly the defaultReadOnly to set
	 */
	public void setDefaultReadOnly(Boolean defaultReadOnly)
	{
		this.defaultReadOnly = defaultReadOnly;
	}


	/**
	 * @return the driverClassName
	 */
	public String getDriverClassName()
	{
		return this.driverClassName;
	}


	/**
	 * @param driverClassName the driverClassName to set
	 */
	public void setDriverClassName(String driverClassName)
	{
		this.driverClassName = driverClassName;
	}

	/**
	 * @param driver the driver to use
	 */
	public void setDriver(Driver driver)
	{
		this.driver = driver;
	}

	/**
	 * @return driver
	 */
	public Driver getDriver()
	{
		return this.driver;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}


	/**
	 * @return the maxTotal
	 */
	public int getMaxTotal()
	{
		return this.maxTotal;
	}


	/**
	 * @param maxTotal the maxTotal to set
	 */
	public void setMaxTotal(int maxTotal)
	{
		this.maxTotal = maxTotal;
		if (this.connectionPool != null) this.connectionPool.setMaxTotal(maxTotal);
	}


	/**
	 * @return the maxIdle
	 */
	public int getMaxIdle()
	{
		return this.maxIdle;
	}


	/**
	 * @param maxIdle the maxIdle to set
	 */
	public void setMaxIdle(int maxIdle)
	{
		this.maxIdle = maxIdle;
		if (this.connectionPool != null) this.connectionPool.setMaxIdle(maxIdle);
	}

	/**
	 * @return the idle timeout (value in minutes)
	 */
	public int getIdleTimeout()
	{
		return this.idleTimeout;
	}

	/**
	 * @param idleTimeout sets the time in minutes the connection can remain idle before being discarded
	 */
	public void setIdleTimeout(int idleTimeout)
	{
		this.idleTimeout = idleTimeout;
		configureEviction();
	}

	private void configureEviction()
	{
		String marker = FlowControl.getMarker();
		if (this.connectionPool == null) return;

		if (this.idleTimeout > 0)
		{
			this.connectionPool.setTestWhileIdle(true);
			this.connectionPool.setNumTestsPerEvictionRun(-2);
			this.connectionPool.setMinEvictableIdleTimeMillis(60000L * this.idleTimeout);
			this.connectionPool.setTimeBetweenEvictionRunsMillis(20000L * this.idleTimeout); // a bit less than the timeout at least
			if (marker != null) this.connectionPool.setTimeBetweenEvictionRunsMillis(-1);
		}
		else
		{
			this.connectionPool.setTimeBetweenEvictionRunsMillis(-1);
		}
	}

	/**
	 * @return the maxWaitMillis
	 */
	public long getMaxWaitMillis()
	{
		return this.maxWaitMillis;
	}


	/**
	 * @param maxWaitMillis the maxWaitMillis to set
	 */
	public void setMaxWaitMillis(long maxWaitMillis)
	{
		this.maxWaitMillis = maxWaitMillis;
	}

	/**
	 * @return number active connections
	 */
	public int getNumActive()
	{
		return connectionPool != null ? connectionPool.getNumActive() : 0;
	}

	/**
	 * @return number idle connections
	 */
	public int getNumIdle()
	{
		return connectionPool != null ? connectionPool.getNumIdle() : 0;
	}

	/**
	 * @param maxIdlePreparedStatements the maxIdlePreparedStatements to set
	 */
	public void setMaxIdlePreparedStatements(int maxIdlePreparedStatements)
	{
		this.maxIdlePreparedStatements = maxIdlePreparedStatements;
	}

	/**
	 * @return the maxIdlePreparedStatements
	 */
	public int getMaxIdlePreparedStatements()
	{
		return this.maxIdlePreparedStatements;
	}

	private String validationQuery;

	/**
	 * @param validationQuery the validationQuery to set
	 */
	public void setValidationQuery(String validationQuery)
	{
		this.validationQuery = validationQuery;
		if (this.validationQuery != null)
		{
			setTestOnBorrow(true); //make sure validation is done
		}
	}


	/**
	 * @return the validationQuery
	 */
	public String getValidationQuery()
	{
		return this.validationQuery;
	}

	/**
	 * @return the initSql
	 */
	public String getInitSql()
	{
		return this.initSql;
	}


	/**
	 * @param initSql the initSql to set
	 */
	public void setInitSql(String initSql)
	{
		this.initSql = initSql;
	}


	/**
	 * @return the url
	 */
	public String getUrl()
	{
		return this.url;
	}


	/**
	 * @param url the url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}


	/**
	 * @return the username
	 */
	public String getUsername()
	{
		return this.username;
	}


	/**
	 * @param username the username to set
	 */
	public void setUsername(String username)
	{
		this.username = username;
	}


	/**
	 * @return the listener
	 */
	public ConnectionValidator getConnectionListener()
	{
		return this.connectionListener;
	}


	/**
	 * @param listener the listener to set
	 */
	public void setConnectionListener(ConnectionValidator listener)
	{
		this.connectionListener = listener;
		if (this.poolableFactory != null) poolableFactory.setConnectionListener(connectionListener);
		if (listener != null) setTestOnBorrow(true); //make sure validation is done
	}

	public void setTestOnBorrow(boolean v)
	{
		this.testOnBorrow = v;
		if (this.connectionPool != null) this.connectionPool.setTestOnBorrow(v);
	}

	public boolean getTestOnBorrow()
	{
		return testOnBorrow;
	}

	public void setFastFailValidation(boolean v)
	{
		this.fastFailValidation = v;
	}

	public boolean getFastFailValidation()
	{
		return this.fastFailValidation;
	}

	/**
	 * @return the handler
	 */
	public ConnectionInitializer getConnectionPoolHandler()
	{
		return this.connectionPoolHandler;
	}


	/**
	 * @param handler the handler to set
	 */
	public void setConnectionPoolHandler(ConnectionInitializer handler)
	{
		this.connectionPoolHandler = handler;
	}


	/**
	 * <p>
	 * Return a database connection from the pool.
	 * </p>
	 *
	 * @return database connection
	 */
	@Override
	public Connection getConnection() throws SQLException
	{
		return this.createDataSource().getConnection();
	}


	/**
	 * <p>
	 * Return a database connection from the pool for the given credentials.
	 * </p>
	 */
	@Override
	public Connection getConnection(String username, String password) throws SQLException
	{
		return this.createDataSource().getConnection(username, password);
	}


	/**
	 * <p>
	 * Return the login timeout (in seconds) for connecting to the database.
	 * </p>
	 *
	 * @return login timeout in seconds
	 */
	@Override
	public int getLoginTimeout() throws SQLException
	{
		return this.createDataSource().getLoginTimeout();
	}


	/**
	 * <p>
	 * Return the log writer of the pooling data source.
	 * </p>
	 *
	 * @return log writer in use
	 */
	@Override
	public PrintWriter getLogWriter() throws SQLException
	{
		return this.createDataSource().getLogWriter();
	}


	/**
	 * <p>
	 * Set the login timeout (in seconds) for connecting to the database.
	 * </p>
	 *
	 * @param loginTimeout The new login timeout, or zero for no timeout
	 * @exception SQLException if a database access error occurs
	 */
	@Override
	public void setLoginTimeout(int loginTimeout) throws SQLException
	{
		this.createDataSource().setLoginTimeout(loginTimeout);
	}


	/**
	 * <p>
	 * Set the log writer of the pooling data source.
	 * </p>
	 *
	 * @param logWriter The new log writer
	 */
	@Override
	public void setLogWriter(PrintWriter logWriter) throws SQLException
	{
		this.createDataSource().setLogWriter(logWriter);
		this.logWriter = logWriter;
	}


	/**
	 * <p>
	 * Add a custom connection property to the set that will be passed to our JDBC driver.
	 * </p>
	 *
	 * @param name Name of the custom connection property
	 * @param value Value of the custom connection property
	 */
	public void addConnectionProperty(String name, String value)
	{
		connectionProperties.put(name, value);
	}


	/**
	 * <p>
	 * Close and release all connections that are currently stored in the pool associated with our data source.
	 * </p>
	 *
	 * @exception SQLException if a database error occurs
	 */
	public void close() throws SQLException
	{
		GenericObjectPool temp = this.connectionPool;
		this.connectionPool = null;
		this.pooledDataSource = null;
		try
		{
			if (temp != null)
			{
				temp.close();
			}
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


	// -------------------------------------------------------------------------
	// ------------- JDBC 4.0 Methods

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return false;
	}

	/**
	 * This method should not be called for this class.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw new SQLException(decodedStrings[10]);
	}

	// End of JDBC 4.0 methods


	/**
	 * <p>
	 * Create (if necessary) and return the internal data source we are using to manage our connections.
	 * </p>
	 *
	 * @return data source used for managing connections
	 */
	protected synchronized DataSource createDataSource() throws SQLException
	{
		String marker = FlowControl.getMarker();

		// Return the data source if we have already created it
		if (pooledDataSource != null)
		{
			return (pooledDataSource);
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
				String message = decodedStrings[1] + driverClassName + "";
				logWriter.println(message);
				t.printStackTrace(logWriter);
				throw new SQLException(message);
			}
		}

		//look up the driver
		if (driver == null)
		{
			try
			{
				driver = DriverManager.getDriver(url); // get the correct driver
			}
			catch (Throwable t)
			{
				String message = decodedStrings[4] + driverClassName + decodedStrings[0] + url + "";
				logWriter.println(message);
				t.printStackTrace(logWriter);
				throw new SQLException(message);
			}
		}

		// Create the connection factory chain on top of the driver
		DriverConnectionSource factory = new DriverConnectionSource(this, driver, url, connectionProperties);

		TrackingConnectionFactory trackingFactory = new TrackingConnectionFactory(new WrappingConnectionFactory(new NamedConnectionFactory(driver.getClass().getName(), factory)));
		try
		{
			//
			// Now we will create the PoolableConnectionFactory, which wraps
			// the "real" Connections created by the ConnectionFactory with
			// the classes that implement the pooling functionality.
			//
			poolableFactory = new PoolableConnectionFactory(trackingFactory, connectionPoolHandler, connectionListener, defaultReadOnly, defaultAutoCommit, maxIdlePreparedStatements);
			poolableFactory.setValidationQuery(validationQuery);
			poolableFactory.setFastFailValidation(fastFailValidation);

		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new SQLException(e.toString());
		}

		//
		// Create and configure the pool
		//
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setJmxNamePrefix(this.jmxNamePrefix);

		//
		// Create a "real" pool that actually manages the connections.
		//
		this.connectionPool = new GenericObjectPool(this.poolableFactory, config);

		// Configure the pool and associate the factory with it
		connectionPool.setMaxTotal(maxTotal);
		connectionPool.setMaxIdle(maxIdle);
		connectionPool.setMaxWaitMillis(maxWaitMillis);
		poolableFactory.setPool(connectionPool);
		configureEviction();
		connectionPool.setTestOnBorrow(testOnBorrow);

		// Add the specified username (if any) to the connection factory's properties
		if (username != null)
		{
			connectionProperties.put(decodedStrings[2], username);
			if (marker != null) Debug.log(decodedStrings[8]);
		}
		else
		{
			Debug.log(decodedStrings[8]);
		}
		if (Debug.tracing())
		{
			Debug.trace(decodedStrings[7] + driver.getClass().getName());
			Debug.trace(decodedStrings[5] + url);
			Debug.trace(decodedStrings[3] + connectionProperties);
		}

		// Set the init sql (if any) in the connection properties
		if (initSql != null)
		{
			connectionProperties.put(decodedStrings[9], initSql);
			if (marker != null) Debug.log(decodedStrings[6]);
		}
		else
		{
			Debug.log(decodedStrings[6]);
		}

		// Create and return the pooling data source to manage the connections
		this.pooledDataSource = new PoolingDataSource(this.connectionPool);
		pooledDataSource.setAccessToUnderlyingConnectionAllowed(true);
		pooledDataSource.setLogWriter(logWriter);

		return pooledDataSource;
	}


}
