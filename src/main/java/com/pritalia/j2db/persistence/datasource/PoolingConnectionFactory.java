/*
 * Feeds a commons-pool ObjectPool with database connections, installing itself as that pool's
 * factory so the pool's lifecycle calls drive it. makeObject opens a connection, runs the optional
 * initializer, optionally wraps it in a statement-caching PoolingConnection and returns a
 * PooledConnection. Activation and passivation forward to that wrapper, activation also restores
 * the default auto-commit, and destroyObject really closes the connection.
 */
package com.pritalia.j2db.persistence.datasource;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.datasource.ConnectionInitializer;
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

/**
 * <p>A PoolableObjectFactory that uses instances of
 * ConnectionFactory to create PooledConnection objects.</p>
 * <p>Since new objects are read from this factory, it is necessary to
 * call setFactory(this) on the associated ObjectPool.</p>
 * 
 */
class PoolingConnectionFactory implements PoolableObjectFactory
{
	PoolingConnectionFactory(ConnectionFactory connFactory, ObjectPool mainPool, KeyedObjectPoolFactory stmtPoolFactory, 
                                    ConnectionInitializer initializer, ConnectionValidator validator,
                                    boolean poolStatements, boolean defaultAutoCommit)
	{
		this(connFactory, mainPool, stmtPoolFactory, initializer, validator, poolStatements, defaultAutoCommit, null);
	}
	

	PoolingConnectionFactory(ConnectionFactory connFactory, ObjectPool mainPool, KeyedObjectPoolFactory stmtPoolFactory, 
                                    ConnectionInitializer initializer, ConnectionValidator validator,
                                    boolean poolStatements, boolean defaultAutoCommit, AbandonedConfig config)
	{
		connectionFactory = connFactory;
		this.pool = mainPool;
		// Registering here lets any pool passed in create connections through makeObject; a null
		// mainPool throws NullPointerException at this point.
		this.pool.setFactory(this);
		this.statementPoolFactory = stmtPoolFactory;
		this.initializer = initializer;
		this.validator = validator;
		this.poolStatements = poolStatements;		
		this.defaultAutoCommit = defaultAutoCommit;
		abandonedConfig = config;
	}

	public void setConnectionFactory(ConnectionFactory connFactory)
	{
		connectionFactory = connFactory;
	}

	public void setValidator(ConnectionValidator validator)
	{
		this.validator = validator;
	}
	
	public synchronized Object makeObject()
		throws Exception
	{
		Connection conn = connectionFactory.createConnection();
        // A null connection from the factory is turned into an SQLException rather than being
        // wrapped and pooled.
        if(conn == null) throw new SQLException(Messages.getString(strings[0]));
        if (initializer != null)
            initializer.initialize(conn);
        if (this.statementPoolFactory != null)
        {
            // Each connection gets its own statement pool, and the PoolingConnection becomes that
            // pool's factory, so cached statements are made on and tied to this one connection.
            KeyedObjectPool stmtpool = this.statementPoolFactory.createPool();
            conn = (Connection)new PoolingConnection(conn, stmtpool);
            stmtpool.setFactory((PoolingConnection)conn);
        }
		// The PooledConnection wraps whichever connection resulted, plain or statement-pooling,
		// and receives the main pool and the abandoned config.
		return new PooledConnection(conn, pool, abandonedConfig);
	}

	public void destroyObject(Object obj) throws Exception
    {
        // Runtime exceptions propagate to the pool, but an SQLException from closing is only
        // logged, so a failed close does not fail the destroy.
        try{
            ((PooledConnection)obj).reallyClose();
        } catch(RuntimeException re){
            throw re;
        } catch (SQLException ex){
            Debug.error(strings[1]+ex);
        }
    }

	public synchronized boolean validateObject(Object obj) {
		if(validator != null) {
			// Without a validator every object passes; with one, obj must be a Connection or the
			// cast throws.
			return validator.validate((Connection)obj);
		}
		return true;
	}

	public synchronized void passivateObject(Object obj) throws Exception {
		if(obj instanceof PooledConnection) {
			((PooledConnection)obj).passivate();
		}
	}

	public void activateObject(Object obj) throws Exception {
		if(obj instanceof PooledConnection) {
			((PooledConnection)obj).activate();
		}

		// Auto-commit is reset only for drivers that support transactions and only when it
		// differs; for example, with defaultAutoCommit false, a connection returned with
		// auto-commit true is switched back to false.
		if(obj instanceof Connection) {
			Connection conn = (Connection)obj;
			if(conn.getMetaData().supportsTransactions()) {
				if(conn.getAutoCommit() != defaultAutoCommit) {
					conn.setAutoCommit(defaultAutoCommit);
				}
			}
		}
	}

	ConnectionFactory connectionFactory = null;
	ObjectPool pool = null;
	KeyedObjectPoolFactory statementPoolFactory = null;
	ConnectionInitializer initializer = null;
	ConnectionValidator validator = null;
	boolean poolStatements = false;
	boolean defaultAutoCommit = false;
	AbandonedConfig abandonedConfig = null;
	
	private static final String strings[];

	static
	{
		String tmp[] = new String[2];
		tmp[0] = decode("");
		tmp[1] = decode("");
 		strings = tmp;
	}

	// decrypt encrypted string
	private static String decode(String s)
	{
		int[] param = {123, 109, 22, 104, 12};
		char[] c = s.toCharArray();
		for (int i = 0, len = c.length; i < len; i++) {
			c[i] = (char) (c[i] ^ param[i % 5]);
		}
		return new String(c).intern();
	}
}
