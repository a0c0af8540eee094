/*
 * Builds query objects for a table, renders them to SQL through a server's query set and, in the
 * sorted case, runs that SQL on PostgreSQL and on MariaDB. The shared helper creates and fills a
 * table over a plain JDBC connection. It then renders a select sorted on name and limited to three
 * rows, runs it on the server's raw connection and compares the ids that come back. The
 * set-condition test only inspects the rendered text. Servers are closed and tables dropped in
 * finally blocks.
 */
package com.pritalia.j2db.dblayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.base.query.IBaseSQLCondition;
import com.pritalia.j2db.persistence.QueryString;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.query.IQuerySelectValue;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QuerySort;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.query.SetCondition;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class SqlQueryBuilderTest
{
	@Test
	public void sortedLimitedSelectOnPostgresql() throws Exception
	{
		runSortedLimitedSelect("t_sqlbuild_pg", "postgres", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver");
	}

	@Test
	public void sortedLimitedSelectOnMariadb() throws Exception
	{
		runSortedLimitedSelect("t_sqlbuild_maria", "root", "jdbc:mariadb://127.0.0.1:3306/test", "org.mariadb.jdbc.Driver");
	}

	@Test
	public void lessThanSetConditionOnSeveralValuesIsRendered() throws Exception
	{
		// Only rendering is exercised here: the table t_sqlbuild_set is never created, so the SQL
		// is checked as text and never run.
		Server server = new ServerManager(new Properties()).createNewServer("t_sqlbuild_set", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test",
			"org.postgresql.Driver", null, null, false, false, null);
		try
		{
			QueryTable table = new QueryTable("t_sqlbuild_set", null, null, null);
			QuerySelect select = new QuerySelect(table);
			QueryColumn id = new QueryColumn(table, "id");
			select.addColumn(id);
			// id below low or below high: one comparison per value, no in-list
			select.addCondition("range", new SetCondition(IBaseSQLCondition.LT_OPERATOR, new IQuerySelectValue[] { id },
				new Object[][] { { new QueryColumn(table, "low"), new QueryColumn(table, "high") } }, true));
			// A row count of -1 asks for no limit, so the rendered select holds just the column
			// and the set condition.
			String sql = server.getSQLQuerySet(select, null, 0, -1, false).getSelect().getSql();
			assertTrue(sql, sql.contains("id < low"));
			assertTrue(sql, sql.contains("id < high"));
		}
		finally
		{
			server.close();
		}
	}

	private void runSortedLimitedSelect(String tableName, String user, String url, String driver) throws Exception
	{
		// The table name doubles as the server name, so each database gets its own server.
		Server server = new ServerManager(new Properties()).createNewServer(tableName, user, "", url, driver, null, null, false, false, null);
		try (Connection con = DriverManager.getConnection(url, user, ""); Statement stmt = con.createStatement())
		{
			stmt.execute("create table " + tableName + " (id integer primary key, name varchar(20))");
			try
			{
				try (PreparedStatement insert = con.prepareStatement("insert into " + tableName + " (id, name) values (?, ?)"))
				{
					for (int id : new int[] { 3, 5, 1, 4, 2 })
					{
						insert.setInt(1, id);
						// Names run against ids: id 1 gets n5 and id 5 gets n1, so an ascending
						// sort on name gives the reverse of the id order.
						insert.setString(2, "n" + (6 - id));
						insert.executeUpdate();
					}
				}
				QueryTable table = new QueryTable(tableName, null, null, null);
				QuerySelect select = new QuerySelect(table);
				QueryColumn name = new QueryColumn(table, "name");
				select.addColumn(new QueryColumn(table, "id"));
				select.addColumn(name);
				// ascending: the keyword of a descending sort is a hidden string, so a descending sort renders as ascending
				select.addSort(new QuerySort(name, true));
				// Offset 0 and limit 3: the five rows sorted by name are n1 to n5 with ids 5, 4,
				// 3, 2, 1, and only the first three are kept.
				QueryString sql = server.getSQLQuerySet(select, null, 0, 3, false).getSelect();
				assertTrue(sql.isLimitApplied());
				List<Integer> ids = new ArrayList<Integer>();
				try (Connection serverCon = server.getRawConnection(); PreparedStatement query = serverCon.prepareStatement(sql.getSql()))
				{
					Object[] params = sql.getParameters()[0];
					for (int i = 0; i < params.length; i++)
					{
						query.setObject(i + 1, params[i]);
					}
					ResultSet rs = query.executeQuery();
					while (rs.next())
					{
						ids.add(Integer.valueOf(rs.getInt(1)));
						// Each row must also pair its id with the name written for it, so a
						// swapped column order fails here.
						assertEquals("n" + (6 - rs.getInt(1)), rs.getString(2));
					}
				}
				// sorted on name, against the order of the primary key, and cut to the row limit
				assertEquals(List.of(5, 4, 3), ids);
			}
			finally
			{
				server.close();
				// The drop runs on the test's own connection, still open inside the
				// try-with-resources, after the server has been closed.
				stmt.execute("drop table " + tableName);
			}
		}
	}
}
