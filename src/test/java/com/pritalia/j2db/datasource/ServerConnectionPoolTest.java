/*
 * Exercises the connection and statement pooling of data sources built by ServerManager, against a
 * local PostgreSQL. The first test creates two server entries on one database that differ only in
 * their validation query. The working entry must count borrowed connections as active, reuse a
 * closed prepared statement on the same connection, and keep one idle connection once both are
 * returned. The entry whose query names a missing table must fail with an SQLException when asked
 * for a connection. The second test builds a PoolingConnection over a StatementCache pool by hand
 * and checks that the first prepare after the pool is cleared gives an open statement.
 */
package com.pritalia.j2db.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pritalia.j2db.datasource.jmx.ManagedBasicPoolingDataSource;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.util.LocalRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp.DelegatingStatement;
import org.apache.commons.dbcp.PoolingConnection;
import org.apache.commons.pool.KeyedObjectPool;
import org.junit.Test;

public class ServerConnectionPoolTest
{
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	@Test
	public void poolsValidatedConnectionsAndStatementsOfADatabaseServer() throws Exception
	{
		// A server manager with empty properties and its own local registry; close in finally
		// shuts it down.
		ServerManager serverManager = new ServerManager(new Properties());
		serverManager.init(new LocalRegistry());
		// validation type 2: the validation query runs on each connection the pool hands out
		Server server = serverManager.createNewServer("p011_pool", "postgres", "", URL, "org.postgresql.Driver", null, null, 2, 1, 10, 2, "SELECT 1", true,
			true, null);
		Server broken = serverManager.createNewServer("p011_pool_broken", "postgres", "", URL + "?ApplicationName=p011", "org.postgresql.Driver", null, null,
			2, 1, 10, 2, "SELECT * FROM p011_no_such_table", true, true, null);
		try
		{
			PooledDataSource dataSource = (PooledDataSource)server.getDataSource();
			assertTrue(dataSource instanceof ManagedBasicPoolingDataSource);

			Connection first = dataSource.getConnection();
			Connection second = dataSource.getConnection();
			// Both borrowed connections count as active until they are closed.
			assertEquals(2, dataSource.getNumActive());
			PreparedStatement ps = first.prepareStatement("SELECT ?");
			ps.close();
			// the pooled connection keeps its prepared statements
			assertSame(unwrap(ps), unwrap(first.prepareStatement("SELECT ?")));
			first.close();
			second.close();
			assertEquals(0, dataSource.getNumActive());
			// Two connections were returned, but only one stays idle under this entry's settings.
			assertEquals(1, dataSource.getNumIdle());

			try
			{
				broken.getDataSource().getConnection().close();
				fail("a connection that failed its validation query was handed out");
			}
			catch (SQLException expected)
			{
			}
		}
		finally
		{
			serverManager.close();
		}
	}

	@Test
	public void clearedStatementPoolHandsOutNoClosedStatement() throws Exception
	{
		// A plain driver connection, not taken from any pool.
		Connection raw = DriverManager.getConnection(URL, "postgres", "");
		KeyedObjectPool pool = new StatementCache(2).createPool();
		PoolingConnection conn = new PoolingConnection(raw, pool);
		// The connection serves as the pool's factory, so the statements it prepares are cached in
		// this pool.
		pool.setFactory(conn);
		conn.prepareStatement("SELECT ?").close();
		// Closing the prepared statement returns it to the pool as one idle entry.
		assertEquals(1, pool.getNumIdle());

		// clear closes the idle statements; they must not be handed out again
		pool.clear();
		assertFalse("a closed statement was handed out", ((Statement)unwrap(conn.prepareStatement("SELECT ?"))).isClosed());
		assertEquals(0, pool.getNumIdle());
		conn.close();
	}

	/**
	 * getInnermostDelegate strips every DBCP wrapper, so two results are the same object only when
	 * the same driver statement was reused.
	 */
	private static Object unwrap(PreparedStatement ps) throws SQLException
	{
		return ((DelegatingStatement)ps).getInnermostDelegate();
	}
}
