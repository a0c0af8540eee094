package com.pritalia.j2db.persistence.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.PoolableConnection;
import org.apache.commons.pool.ObjectPool;

public class PooledConnection extends PoolableConnection
{
	/**
	 * Create a new <code>PoolableConnection</code>.
	 * @param conn the underlying {@link Connection}
	 * @param pool the {@link ObjectPool} in which to return after I am closed
	 */
	public PooledConnection(Connection conn, ObjectPool pool)
	{
		super(conn, pool);
	}

	public PooledConnection(Connection conn, ObjectPool pool, AbandonedConfig config)
	{
		super(conn, pool, config);
	}


	/**
	 * @see org.apache.commons.dbcp.DelegatingConnection#passivate()
	 */
	@Override
	protected void passivate() throws SQLException
	{
		super.passivate();
	}

	@Override
	protected void activate()
	{
		super.activate();
	}
}
