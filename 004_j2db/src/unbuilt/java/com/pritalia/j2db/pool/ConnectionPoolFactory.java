/*
 * Builds, checks and closes the pooled connections of a commons-pool ObjectPool. The constructor
 * registers this factory with the pool. From then on the pool calls makeObject to create an
 * object, activateObject and passivateObject as it is lent out and returned, validateObject to
 * test it, and destroyObject to close it for good. Each raw connection may be initialized and may
 * get its own statement pool, and it is then wrapped in a PooledConnection tied to the same pool
 * and abandoned-connection settings.
 */
package com.pritalia.j2db.pool;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolingConnection;
import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;

/*
 * Factory for PooledConnection instances.
 * 
 */
class ConnectionPoolFactory implements PoolableObjectFactory
{
	/**
	 * Source of raw connections; makeObject calls it once per new pooled object, and
	 * setConnectionFactory can replace it.
	 */
	ConnectionFactory connectionFactory;
	/**
	 * Pool that owns the created objects; each PooledConnection is handed this same pool.
	 */
	ObjectPool objectPool;
	/**
	 * When null, connections get no statement pooling; otherwise each new connection gets a keyed
	 * pool of its own from it.
	 */
	KeyedObjectPoolFactory statementPoolFactory;
	ConnectionInitializer connectionInitializer;
	/**
	 * When null, validateObject accepts every object.
	 */
	ConnectionChecker connectionValidator;
	boolean cacheStatements;
	/**
	 * Auto-commit mode that activateObject puts back on each activation.
	 */
	boolean defaultAutoCommit;
	/**
	 * May be null, as the shorter constructor passes it; handed unchanged to each
	 * PooledConnection.
	 */
	AbandonedConfig abandonedConfig;
	/**
	 * Index 0 is the Messages key used when the factory returns no connection, and index 1 is the
	 * prefix logged when a close fails.
	 */
	private static final String[] strings;

	static
	{
		strings = new String[] { decode(""), decode("") };
	}

	// strings are stored XOR-encoded with a repeating five value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Position modulo 5 picks the key, so index 5 reuses the case 0 value and index 7 uses
			// the case 2 value; XOR is its own inverse, so the same routine both encodes and
			// decodes.
			switch (i % 5)
			{
				case 0 :
					key = 6;
					break;
				case 1 :
					key = 64;
					break;
				case 2 :
					key = 106;
					break;
				case 3 :
					key = 99;
					break;
				default :
					key = 36;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	ConnectionPoolFactory(ConnectionFactory factory, ObjectPool pool, KeyedObjectPoolFactory stmtPoolFactory,
		ConnectionInitializer connectionInitializer, ConnectionChecker validator, boolean cacheStatements, boolean defaultAutoCommit)
	{
		// Delegates with a null AbandonedConfig.
		this(factory, pool, stmtPoolFactory, connectionInitializer, validator, cacheStatements, defaultAutoCommit, null);
	}

	ConnectionPoolFactory(ConnectionFactory factory, ObjectPool pool, KeyedObjectPoolFactory stmtPoolFactory,
		ConnectionInitializer connectionInitializer, ConnectionChecker validator, boolean cacheStatements, boolean defaultAutoCommit,
		AbandonedConfig config)
	{
		connectionFactory = factory;
		objectPool = pool;
		// Needs objectPool assigned first; after this the pool's create, validate, activate,
		// passivate and destroy calls all come back to this factory.
		objectPool.setFactory(this);
		statementPoolFactory = stmtPoolFactory;
		this.connectionInitializer = connectionInitializer;
		connectionValidator = validator;
		this.cacheStatements = cacheStatements;
		this.defaultAutoCommit = defaultAutoCommit;
		abandonedConfig = config;
	}

	public void setConnectionFactory(ConnectionFactory connFactory)
	{
		connectionFactory = connFactory;
	}

	public void setConnectionValidator(ConnectionChecker validator)
	{
		connectionValidator = validator;
	}

	/**
	 * Creates a PooledConnection.
	 * 
	 * @see org.apache.commons.pool.PoolableObjectFactory#makeObject()
	 */
	public synchronized Object makeObject() throws Exception
	{
		Object conn = connectionFactory.createConnection();
		// A null from the connection factory becomes an SQLException, with its text looked up
		// through Messages.
		if (conn == null) throw new SQLException(Messages.getString(strings[0]));
		if (connectionInitializer != null)
		{
			// Initialization runs on the raw connection, before any statement-pool wrapper is
			// added.
			connectionInitializer.initialize((Connection)conn);
		}

		if (statementPoolFactory != null)
		{
			// A new keyed pool for each connection, so pooled statements are never shared between
			// physical connections.
			KeyedObjectPool stmtpool = statementPoolFactory.createPool();
			conn = new PoolingConnection((Connection)conn, stmtpool);
			stmtpool.setFactory((PoolingConnection)conn); // the pooling connection creates the pooled statements
		}

		// The pool stores and hands out this wrapper, not the raw connection.
		return new PooledConnection((Connection)conn, objectPool, abandonedConfig);
	}

	/**
	 * Closes the connection.
	 */
	public void destroyObject(Object obj) throws Exception
	{
		try
		{
			((PooledConnection)obj).reallyClose();
		}
		catch (RuntimeException e)
		{
			// Runtime errors reach the pool; an SQLException from closing is only logged, so
			// destroying a broken connection does not fail.
			throw e;
		}
		catch (SQLException e)
		{
			Debug.error(strings[1] + e);
		}
	}


	/**
	 * Validates the connection with the connection validator; returns true when there is none.
	 */
	public synchronized boolean validateObject(Object obj)
	{
		if (connectionValidator != null)
		{
			Connection conn = (Connection)obj;
			// The object is cast to Connection, so a ClassCastException follows if the pool holds
			// anything else while a validator is set.
			return connectionValidator.isValid(conn);
		}
		return true;
	}

	/**
	 * Passivates the connection if it is a pooled connection.
	 */
	public synchronized void passivateObject(Object obj) throws Exception
	{
		if (obj instanceof PooledConnection) ((PooledConnection)obj).passivate();
	}

	/**
	 * Activates the connection and restores the default autoCommit mode.
	 */
	public void activateObject(Object obj) throws Exception
	{
		if (obj instanceof PooledConnection) ((PooledConnection)obj).activate();
		if (obj instanceof Connection)
		{
			Connection conn = (Connection)obj;
			// Auto-commit is changed only when the database reports transaction support and the
			// current mode differs; e.g. with defaultAutoCommit true, a connection returned with
			// auto-commit off is switched back on.
			if (conn.getMetaData().supportsTransactions()) if (conn.getAutoCommit() != defaultAutoCommit) conn.setAutoCommit(defaultAutoCommit);
		}
	}
}
