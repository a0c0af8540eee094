/*
 * A commons-dbcp PoolableConnectionFactory that leaves connection setup and validation to
 * pluggable ConnectionInitializer and ConnectionValidator objects rather than to query settings.
 * Connections are created through the parent factory, initializeConnection prepares each new
 * connection, and validateObject answers the pool's validation checks. destroyObject closes
 * connections. The validator can be swapped later through setValidator. The synchronized methods
 * serialise initialization and validation on this one factory instance.
 */
package com.pritalia.j2db.datasource;

import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;

class PooledConnectionFactory extends PoolableConnectionFactory
{
	ConnectionInitializer initializer;
	ConnectionValidator validator;
	private static final String 	 logPrefix 					= decode("");

	PooledConnectionFactory(ConnectionFactory connFactory, 
			   ObjectPool pool,
			   KeyedObjectPoolFactory statementPoolFactory,
			   ConnectionInitializer initializer,
			   ConnectionValidator validator, 
			   Boolean defaultReadOnly,
			   boolean defaultAutoCommit)
	{
		// The shorter constructor only adds a null AbandonedConfig.
		this(connFactory, pool, statementPoolFactory, initializer, validator, defaultReadOnly, defaultAutoCommit, null);
	}

	PooledConnectionFactory(ConnectionFactory connFactory, 
							 ObjectPool pool,
							 KeyedObjectPoolFactory statementPoolFactory,
							 ConnectionInitializer initializer,
							 ConnectionValidator validator,
						     Boolean defaultReadOnly,
						     boolean defaultAutoCommit,
						     AbandonedConfig config)
	{
		// Passes no validation query, no init SQL and no default catalog, and -1 as the default
		// transaction isolation, so setup and checks rest on the initializer and validator fields.
		super(connFactory, pool, statementPoolFactory, null, 0, null, defaultReadOnly, defaultAutoCommit, -1, null, config);
		this.initializer = initializer;
		this.validator = validator;
	}

	public void setValidator(ConnectionValidator validator)
	{
		this.validator = validator;
	}

	@Override
	public void destroyObject(Object obj) throws Exception
	{
		// SQL exceptions are logged instead of being rethrown
		try
		{
			super.destroyObject(obj);
		}
		catch (RuntimeException e)
		{
			// Runtime exceptions reach the caller unchanged, and checked exceptions other than
			// SQLException pass out through the throws clause.
			throw e;
		}
		catch (SQLException e)
		{
			Debug.error(logPrefix + e);
		}
	}

	@Override
	protected synchronized void initializeConnection(Connection conn) throws SQLException
	{
		// With no initializer, a new connection is used exactly as the parent created it; an
		// SQLException from the initializer propagates to the pool.
		if (initializer != null) initializer.initialize(conn);
	}

	/**
	 * Validates the connection with the configured validator; without a validator the connection is not valid.
	 */
	public synchronized boolean validateObject(Object obj)
	{
		// An object that is not a Connection also yields false, even when a validator is set.
		return (validator != null && obj instanceof Connection) ? validator.validate((Connection)obj) : false;
	}

	/**
	 * Decodes an obfuscated string literal.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Each char is XORed with a key taken from five fixed values; the key for index i is
			// the case i modulo 5, so index 3 uses the case 3 key.
			switch (i % 5)
			{
				case 0 :
					key = 117;
					break;
				case 1 :
					key = 127;
					break;
				case 2 :
					key = 68;
					break;
				case 3 :
					key = 27;
					break;
				default :
					key = 124;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
