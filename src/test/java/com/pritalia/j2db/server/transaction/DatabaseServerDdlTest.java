/*
 * Creates the same three-column table on a PostgreSQL and a MariaDB data server through the
 * server's own DDL calls, inserts a row, adds an index on label, checks identifier quoting and
 * drops the table again. It then compares the two dialects' sequence support. createAndDrop first
 * drops any leftover table with raw SQL, so a run after an aborted one starts clean. Both servers
 * are shut down in a finally block, whatever fails.
 */
package com.pritalia.j2db.server.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

public class DatabaseServerDdlTest
{
	/**
	 * The same name is used for the raw DROP, createNewTable and the getTables lookup, so all
	 * three must refer to one table.
	 */
	private static final String TABLE = "p009_items";

	@Test
	public void createsSequencesQuotesAndDropsTablesOnPostgresqlAndMariadb() throws Exception
	{
		// data servers as the server manager adds each configured one
		ServerManager serverManager = new ServerManager(Settings.getInstance());
		serverManager.init(new LocalRegistry());
		Server pg = serverManager.createNewServer("p009_pg", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null,
			true, true, null);
		Server maria = serverManager.createNewServer("p009_maria", "root", "", "jdbc:mariadb://127.0.0.1:3306/test", "org.mariadb.jdbc.Driver", null, null,
			true, true, null);
		try
		{
			// Each dialect quotes a name containing a space in its own way: double quotes for
			// PostgreSQL, backticks for MariaDB.
			createAndDrop(pg, "\"item note\"");
			createAndDrop(maria, "`item note`");

			// sequences: PostgreSQL has database sequences, the MariaDB dialect has none
			assertTrue(pg.getDbLayer().supportsDbSequences());
			assertFalse(maria.getDbLayer().supportsDbSequences());
			try (Connection c = pg.getRawConnection(); Statement st = c.createStatement())
			{
				// Drops a sequence left by an earlier failed run, so the one created next starts
				// at its first value.
				st.execute("DROP SEQUENCE IF EXISTS p009_items_seq");
				st.execute(pg.getCreateSequenceString(c, "p009_items_seq"));
				try
				{
					// A fresh sequence yields 1 and then 2, which shows that the select from
					// getSequenceSelectSql advances it on each call.
					assertEquals(1L, nextValue(st, pg.getDbLayer().getSequenceSelectSql("p009_items_seq")));
					assertEquals(2L, nextValue(st, pg.getDbLayer().getSequenceSelectSql("p009_items_seq")));
				}
				finally
				{
					st.execute("DROP SEQUENCE p009_items_seq");
				}
			}
			try (Connection c = maria.getRawConnection())
			{
				// Without database sequences, MariaDB gets null instead of a create statement.
				assertNull(maria.getCreateSequenceString(c, "p009_items_seq"));
			}
		}
		finally
		{
			pg.shutdown();
			maria.shutdown();
		}
	}

	/**
	 * quotedNote is the expected quoted form of the column name with a space in this server's
	 * dialect.
	 */
	private static void createAndDrop(Server server, String quotedNote) throws Exception
	{
		try (Connection c = server.getRawConnection(); Statement st = c.createStatement())
		{
			st.execute("DROP TABLE IF EXISTS " + TABLE);
		}
		// The table and its columns are only objects until syncTableObjWithDB creates them in the
		// database.
		Table t = server.createNewTable(null, TABLE);
		t.createNewColumn(null, "item_id", Types.INTEGER, 0, false, true);
		t.createNewColumn(null, "label", Types.VARCHAR, 50, true);
		t.createNewColumn(null, "item note", Types.VARCHAR, 50, true);
		try
		{
			server.syncTableObjWithDB(t, false, true, null);
			fail("the column meta data is read by hidden column labels");
		}
		catch (SQLException hiddenLabel)
		{
			// the table is created; reading its columns back stops at the hidden result set labels (README, "Hidden strings")
		}
		// Both the object's flag and the JDBC meta data confirm the table, even though the sync
		// call threw.
		assertTrue(t.getExistInDB());
		assertTrue(tableExists(server));
		try (Connection c = server.getRawConnection(); Statement st = c.createStatement())
		{
			// The table and column names go through getQuotedIdentifier, so the insert works
			// despite the space in one column name; item_id is written bare.
			st.execute("INSERT INTO " + server.getQuotedIdentifier(TABLE, null) + " (item_id, " + server.getQuotedIdentifier(null, "label") + ", " +
				server.getQuotedIdentifier(null, "item note") + ") VALUES (1, 'a', 'b')");
			st.execute(server.getIndexCreateString(c, t, "p009_items_label", new com.pritalia.j2db.persistence.Column[] { t.getColumn("label") }, true));
		}
		// a plain name stays as it is, one that is no identifier gets the dialect's quotes
		assertEquals(TABLE + ".label", server.getQuotedIdentifier(TABLE, "label"));
		assertEquals(quotedNote, server.getQuotedIdentifier(null, "item note"));

		// removeTable returns one entry here, after which the table is gone from the database meta
		// data.
		String[] dropped = server.removeTable(t);
		assertEquals(1, dropped.length);
		assertFalse(tableExists(server));
	}

	private static boolean tableExists(Server server) throws Exception
	{
		// A null catalog, schema and types search all of them, so a table of this name anywhere in
		// the database counts.
		try (Connection c = server.getRawConnection(); ResultSet rs = c.getMetaData().getTables(null, null, TABLE, null))
		{
			return rs.next();
		}
	}

	private static long nextValue(Statement st, String sql) throws SQLException
	{
		try (ResultSet rs = st.executeQuery(sql))
		{
			// The sequence query returns one row with the value in its first column.
			rs.next();
			return rs.getLong(1);
		}
	}
}
