package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;

import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.util.DataSourceUtils;

import org.junit.Test;

/**
 * The server asks the client to flush its cached data (as its data change notifier does for a table, its admin page for all): the client's
 * foundsets on that table read their rows again once the table's flush timer ends; asked for all, at once.
 */
public class DataCacheFlushTest
{
	@Test
	public void flushedFoundSetsReadTheirRowsAgain() throws Exception
	{
		DataUiFixture fixture = new DataUiFixture();
		try
		{
			FoundSet foundSet = fixture.fsm.getSharedFoundSet(fixture.table);
			foundSet.sort(fixture.fsm.getSortColumns(fixture.table, "id"), false);
			int name = foundSet.findColumn("name");
			fixture.connection.createStatement().execute("update " + DataUiFixture.TABLE + " set name = 'delta' where id = 2");
			fixture.fsm.flushCachedDatabaseData(DataSourceUtils.createDBTableDataSource(DataUiFixture.SERVER, DataUiFixture.TABLE));
			for (int i = 0; i < 50 && !"delta".equals(foundSet.getValueAt(1, name)); i++)
			{
				Thread.sleep(100);
				fixture.robot.waitForIdle();
			}
			assertEquals("the table's rows read again", "delta", foundSet.getValueAt(1, name));

			fixture.connection.createStatement().execute("update " + DataUiFixture.TABLE + " set name = 'omega' where id = 3");
			fixture.fsm.flushCachedDatabaseData(null);
			fixture.robot.waitForIdle();
			assertEquals("all read again at once", "omega", foundSet.getValueAt(2, name));
		}
		finally
		{
			fixture.close();
		}
	}
}
