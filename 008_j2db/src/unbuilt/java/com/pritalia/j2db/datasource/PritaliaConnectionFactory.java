package com.pritalia.j2db.datasource;

import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;

/**
 * Poolable connection factory that delegates the initialization and validation of pooled connections.
 */
class PritaliaConnectionFactory extends PoolableConnectionFactory
{
	private static final String errorPrefix;

	static
	{
		char[] chars = "".toCharArray();
		int length = chars.length;
		int index = 0;
		// each character is xor-ed with a repeating five-value key
		do
		{
			int key;
			switch (index % 5)
			{
				case 0 :
					key = 33;
					break;
				case 1 :
					key = 123;
					break;
				case 2 :
					key = 81;
					break;
				case 3 :
					key = 64;
					break;
				default :
					key = 65;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
			index++;
		}
		while (index < length);
		errorPrefix = new String(chars).intern();
	}

	ConnectionInitializer connectionInitializer;
	ConnectionValidator connectionValidator;

	PritaliaConnectionFactory(ConnectionFactory connFactory, ObjectPool pool, KeyedObjectPoolFactory stmtPoolFactory, ConnectionInitializer initializer,
		ConnectionValidator validator, Boolean connectionReadOnly, boolean connectionAutoCommit)
	{
		this(connFactory, pool, stmtPoolFactory, initializer, validator, connectionReadOnly, connectionAutoCommit, null);
	}

	PritaliaConnectionFactory(ConnectionFactory connFactory, ObjectPool pool, KeyedObjectPoolFactory stmtPoolFactory, ConnectionInitializer initializer,
		ConnectionValidator validator, Boolean connectionReadOnly, boolean connectionAutoCommit, AbandonedConfig config)
	{
		super(connFactory, pool, stmtPoolFactory, null, 0, null, connectionReadOnly, connectionAutoCommit, -1, null,
			config);
		this.connectionInitializer = initializer;
		this.connectionValidator = validator;
	}

	public void setConnectionValidator(ConnectionValidator validator)
	{
		this.connectionValidator = validator;
	}

	/**
	 * Closes the connection and disposes of the underlying pooled object.
	 * 
	 * @param obj The object to be destroyed.
	 */
	@Override
	public void destroyObject(Object obj) throws Exception
	{
		try
		{
			super.destroyObject(obj);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (SQLException e)
		{
			Debug.error(errorPrefix + e);
		}
	}

	/**
	 * Initializes the database connection before it is returned by the connection pool.
	 * 
	 * @param conn The database connection
	 */
	@Override
	protected synchronized void initializeConnection(Connection conn) throws SQLException
	{
		if (connectionInitializer != null)
		{
			connectionInitializer.initialize(conn);
		}
	}

	/**
	 * Validates a connection before it is returned by the pool.
	 * 
	 * @param obj The connection to test.
	 * @return True if the connection is valid, false otherwise.
	 */
	@Override
	public synchronized boolean validateObject(Object obj)
	{
		boolean valid = false;
		if (connectionValidator != null)
		{
			if (obj instanceof Connection)
			{
				valid = connectionValidator.isValid((Connection)obj);
			}
		}
		return valid;
	}
}
