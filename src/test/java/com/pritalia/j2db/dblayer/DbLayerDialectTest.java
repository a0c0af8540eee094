/*
 * Checks which hibernate dialect a server's db layer ends up with, against live MariaDB and
 * PostgreSQL servers on localhost, and that the MySQL-side dialect renders a limited select that
 * works. Both servers come from one server manager initialised with a local registry. The
 * MySQL-side server then creates a scratch table, asks for paged selects and counts the rows they
 * return over JDBC. The finally block drops the table and shuts both servers down.
 */
package com.pritalia.j2db.dblayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.persistence.QueryString;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.util.LocalRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.dialect.Dialect;
import org.junit.Test;

public class DbLayerDialectTest
{
	@Test
	public void picksThePritaliaDialectThatExtendsTheResolvedOne() throws Exception
	{
		ServerManager serverManager = new ServerManager(new Properties());
		serverManager.init(new LocalRegistry());
		// MariaDB answering with the meta data of MySQL: hibernate resolves its MySQL dialect, the server takes the Pritalia one over it
		Server mysql = serverManager.createNewServer("p008_dialect_my", "root", "", "jdbc:mariadb://127.0.0.1:3306/test?useMysqlMetadata=true",
			"org.mariadb.jdbc.Driver", null, null, true, true, null);
		Server postgres = serverManager.createNewServer("p008_dialect_pg", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver",
			null, null, true, true, null);
		try
		{
			Dialect dialect = mysql.getDbLayer().getDialect();
			// Compares the package of the runtime class, so any dialect class in that package
			// passes; the instanceof check then pins it to the MySQL branch of hibernate's
			// hierarchy.
			assertEquals("com.pritalia.j2db.dialect", dialect.getClass().getPackage().getName());
			assertTrue(dialect instanceof org.hibernate.dialect.MySQLDialect);
			// no Pritalia dialect extends the one of PostgreSQL: hibernate's stays
			assertEquals(org.hibernate.dialect.PostgreSQLDialect.class, postgres.getDbLayer().getDialect().getClass());

			// the sql of the server's dialect runs: a limited select
			try (Connection c = mysql.getDataSource().getConnection(); Statement st = c.createStatement())
			{
				st.execute("CREATE TABLE p008_dialect_rows (id INT PRIMARY KEY)");
				st.execute("INSERT INTO p008_dialect_rows VALUES (1), (2), (3)");
				QueryTable table = new QueryTable("p008_dialect_rows", null, null, null);
				QuerySelect select = new QuerySelect(table);
				select.addColumn(new QueryColumn(table, "id"));
				// Arguments 0 and 2 ask for the page that starts at row 0 with a limit of 2; with
				// three rows inserted, a count of 2 shows that the limit took effect rather than
				// the table size.
				QueryString sql = mysql.getSQLQuerySet(select, null, 0, 2, false).getSelect();
				assertTrue(sql.isLimitApplied());
				assertEquals(2, rows(c, sql));
				// a page that starts at the second row and ends before the third: one row
				assertEquals(1, rows(c, mysql.getSQLQuerySet(select, null, 1, 2, false).getSelect()));
			}
		}
		finally
		{
			// Cleanup opens a fresh connection because the one from the try block is closed by
			// then; IF EXISTS keeps the drop from failing when the create never ran.
			try (Connection c = mysql.getDataSource().getConnection(); Statement st = c.createStatement())
			{
				st.execute("DROP TABLE IF EXISTS p008_dialect_rows");
			}
			mysql.shutdown();
			postgres.shutdown();
		}
	}

	private static int rows(Connection c, QueryString sql) throws Exception
	{
		try (PreparedStatement ps = c.prepareStatement(sql.getSql()))
		{
			// Only the first parameter set is bound, each value by position, with JDBC indices
			// starting at 1.
			Object[] params = sql.getParameters()[0];
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			int rows = 0;
			while (rs.next())
			{
				rows++;
			}
			return rows;
		}
	}
}
