/*
 * Extends the commons-dbcp poolable connection factory so that connection setup and validation go
 * to pluggable initializer and validator objects instead of SQL statements. The parent receives no
 * validation query, so validateObject decides validity entirely from the validator, which
 * setValidator can replace after construction. destroyObject keeps pool cleanup going when closing
 * a connection fails with an SQLException.
 */
package com.pritalia.j2db.pool;

import com.pritalia.j2db.datasource.ConnectionInitializer;
import com.pritalia.j2db.datasource.ConnectionValidator;
import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;

class ValidatingPoolableFactory extends PoolableConnectionFactory
{
	private static final String DESTROY_ERROR_PREFIX = decode(""); //$NON-NLS-1$

	ConnectionInitializer initializer;
	ConnectionValidator validator;

	ValidatingPoolableFactory(ConnectionFactory connFactory, ObjectPool pool, KeyedObjectPoolFactory stmtPoolFactory, ConnectionInitializer initializer,
		ConnectionValidator validator, Boolean defaultReadOnly, boolean defaultAutoCommit)
	{
		// Without an abandoned-connection configuration, null is passed on.
		this(connFactory, pool, stmtPoolFactory, initializer, validator, defaultReadOnly, defaultAutoCommit, null);

	}

	ValidatingPoolableFactory(ConnectionFactory connFactory, ObjectPool pool, KeyedObjectPoolFactory stmtPoolFactory, ConnectionInitializer initializer,
		ConnectionValidator validator, Boolean defaultReadOnly, boolean defaultAutoCommit, AbandonedConfig config)
	{
		// The null validation query and null initialization statements leave both jobs to this
		// class's overrides.
		super(connFactory, pool, stmtPoolFactory, null, 0, null, defaultReadOnly, defaultAutoCommit, -1, null, config);
		this.initializer = initializer;
		this.validator = validator;
	}

	/**
	 * Sets the connection validator.
	 */
	public void setValidator(ConnectionValidator validator)
	{
		this.validator = validator;
	}

	/**
	 * Closes the connection and logs SQL errors instead of throwing them.
	 */
	@Override
	public void destroyObject(Object obj) throws Exception
	{
		try
		{
			// RuntimeException is rethrown ahead of the SQLException branch so it is not
			// swallowed. An SQLException is only logged, and any other checked exception
			// propagates.
			super.destroyObject(obj);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (SQLException e)
		{
			Debug.error(DESTROY_ERROR_PREFIX + e);
		}
	}

	/**
	 * Initialize a connection.
	 */
	protected synchronized void initializeConnection(Connection conn) throws SQLException
	{
		// With no initializer, connections are used exactly as the driver returns them.
		if (initializer != null)
		{
			initializer.initialize(conn);
		}
	}

	/**
	 * Validates a connection.
	 */
	public synchronized boolean validateObject(Object obj)
	{
		// Without a validator, or for an object that is not a Connection, this returns false, so
		// the pool treats the object as invalid.
		if (validator != null && obj instanceof Connection)
		{
			return validator.validate((Connection)obj);
		}

		return false;
	}

	/**
	 * Decodes a string that is stored in encoded form.
	 */
	private static String decode(String value)
	{
		// Each character is XORed with a key chosen by its index modulo 5; index 4 gives key 92,
		// and index 5 starts again at key 1.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 1;
					break;
				case 1 :
					key = 113;
					break;
				case 2 :
					key = 77;
					break;
				case 3 :
					key = 8;
					break;
				default :
					key = 92;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

}
