/*
 * Checks commons-dbcp's PoolingConnection backed by this package's keyed pools, on a live
 * PostgreSQL connection. Closing a prepared statement returns it to the pool, and preparing the
 * same SQL again borrows it back. Keeping more statements than the pool allows closes the least
 * recently used one, and clearing the pool must not let closed statements be handed out. The
 * validators must report false once the connection is closed, or once a statement on an
 * error-tracking connection has failed.
 */
package com.pritalia.j2db.persistence.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp.DelegatingPreparedStatement;
import org.apache.commons.dbcp.PoolingConnection;
import org.apache.commons.pool.KeyedObjectPool;
import org.junit.Test;

/**
 * The keyed LRU pool as the statement pool of a PostgreSQL connection, and the query validator on that connection.
 */
public class LruKeyedObjectPoolTest
{
	@Test
	public void poolsPreparedStatementsAndValidatesTheConnection() throws Exception
	{
		Connection raw = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
		// PoolFactory(1) keeps at most one idle statement, as the idle counts further down show.
		KeyedObjectPool pool = new PoolFactory(1).createPool();
		PoolingConnection conn = new PoolingConnection(raw, pool);
		// The PoolingConnection is itself the pool's factory: it creates and destroys the
		// statements. It must be set before the first prepareStatement.
		pool.setFactory(conn);

		QueryConnectionValidator validator = new QueryConnectionValidator("SELECT 1");
		assertTrue(validator.validate(conn));

		PreparedStatement first = conn.prepareStatement("SELECT ? + 1");
		first.setInt(1, 41);
		ResultSet rs = first.executeQuery();
		assertTrue(rs.next());
		assertEquals(42, rs.getInt(1));
		// Close hands the statement back to the pool instead of closing it, leaving one idle.
		first.close();
		assertEquals(1, pool.getNumIdle());

		// the same SQL gets the pooled statement back
		PreparedStatement second = conn.prepareStatement("SELECT ? + 1");
		assertSame(((DelegatingPreparedStatement)first).getInnermostDelegate(), ((DelegatingPreparedStatement)second).getInnermostDelegate());
		// Borrowing the pooled statement leaves no idle one.
		assertEquals(0, pool.getNumIdle());
		second.close();

		// past maxIdle the least recently used statement is closed
		conn.prepareStatement("SELECT 2").close();
		assertEquals(1, pool.getNumIdle());
		// Closing the "SELECT 2" statement puts a second statement past the one idle slot. The
		// older "SELECT ? + 1" statement is evicted, and its driver statement is really closed.
		assertTrue(((DelegatingPreparedStatement)second).getInnermostDelegate().isClosed());

		conn.close();
		// A closed connection must fail the query validator.
		assertFalse(validator.validate(conn));
	}

	@Test
	public void clearedKeyedLruPoolHandsOutNoClosedStatement() throws Exception
	{
		Connection raw = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
		KeyedObjectPool pool = new KeyedPoolFactory(2).createPool();
		PoolingConnection conn = new PoolingConnection(raw, pool);
		pool.setFactory(conn);
		conn.prepareStatement("SELECT ?").close();
		assertEquals(1, pool.getNumIdle());

		// clear closes the idle statements; they must not be handed out again
		pool.clear();
		PreparedStatement again = conn.prepareStatement("SELECT ?");
		assertFalse("a closed statement was handed out", ((DelegatingPreparedStatement)again).getInnermostDelegate().isClosed());
		assertEquals(0, pool.getNumIdle());
		conn.close();
	}

	@Test
	public void errorTrackingConnectionFailsValidationAfterAStatementError() throws Exception
	{
		// Wraps a raw driver connection so errors raised by its statements are recorded.
		ErrorTrackingConnection conn = new ErrorTrackingConnection(DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", ""));
		DelegatingConnectionChecker checker = new DelegatingConnectionChecker();
		assertTrue(checker.validate(conn));
		try
		{
			conn.createStatement().executeQuery("SELECT * FROM p006_no_such_table");
		}
		catch (SQLException expected)
		{
			// recorded by the statement proxy
		}
		// The connection is still open, but the recorded error alone makes the checker reject it.
		assertFalse(checker.validate(conn));
		conn.close();
	}
}
