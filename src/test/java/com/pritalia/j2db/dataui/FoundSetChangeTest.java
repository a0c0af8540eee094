/*
 * Changes the fixture's table behind the client's back through JDBC, then reports the changes one
 * at a time to the FoundSetManager with notifyDataChange. After each report it checks a TableView
 * on the id-sorted shared foundset. Each report passes the affected row's key as a one-column data
 * set, together with the number the test pairs with that change, and the asserts after it show the
 * effect on the view.
 */
package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;

import com.pritalia.j2db.TableView;
import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.FoundSet;

import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Rows another client changed, deleted and inserted, as the server reports them to the client's data layer: the table view shows the
 * changed row read again, loses the deleted one (the selection, on it, goes to the nearest row) and, after the insert, shows all rows read again.
 */
public class FoundSetChangeTest
{
	@Test
	public void reportedChangesReachTheView() throws Exception
	{
		final DataUiFixture fixture = new DataUiFixture();
		final JFrame frame = new JFrame();
		try
		{
			final FoundSet foundSet = fixture.fsm.getSharedFoundSet(fixture.table);
			// Sorting by id puts ids 1, 2 and 3 at view rows 0, 1 and 2, the indexes the asserts
			// use.
			foundSet.sort(fixture.fsm.getSortColumns(fixture.table, "id"), false);
			final TableView view = new TableView(null, foundSet);
			// Model column index turned into the view's index, since getValueAt on the view takes
			// view columns.
			final int name = view.convertColumnIndexToView(foundSet.findColumn("name"));
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					frame.getContentPane().add(new JScrollPane(view));
					frame.setSize(400, 200);
					frame.setVisible(true);
				}
			});
			// All three changes are made before the first report, so each report alone decides
			// what the view picks up.
			fixture.connection.createStatement().execute("update " + DataUiFixture.TABLE + " set name = 'delta' where id = 2");
			fixture.connection.createStatement().execute("delete from " + DataUiFixture.TABLE + " where id = 3");
			fixture.connection.createStatement().execute("insert into " + DataUiFixture.TABLE + " values (4, 'epsilon', 40)");

			fixture.fsm.notifyDataChange(DataUiFixture.SERVER, DataUiFixture.TABLE, pk(2), 3);
			fixture.robot.waitForIdle();
			assertEquals("changed row read again", "delta", view.getValueAt(1, name));

			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					// Selects view row 2, id 3, the row the next report deletes.
					view.setRowSelectionInterval(2, 2);
				}
			});
			fixture.fsm.notifyDataChange(DataUiFixture.SERVER, DataUiFixture.TABLE, pk(3), 1);
			fixture.robot.waitForIdle();
			assertEquals("deleted row gone", 2, view.getRowCount());
			// With id 3 gone only ids 1 and 2 remain, so the selection moves to index 1, the last
			// row.
			assertEquals("the selection on the nearest row", 1, foundSet.getSelectedIndex());

			fixture.fsm.notifyDataChange(DataUiFixture.SERVER, DataUiFixture.TABLE, pk(4), 2);
			fixture.robot.waitForIdle();
			// Ids 1, 2 and 4 in id order, so the new row lands at view row 2.
			assertEquals("all rows read again", 3, view.getRowCount());
			assertEquals("epsilon", view.getValueAt(2, name));
		}
		finally
		{
			frame.dispose();
			fixture.close();
		}
	}

	/**
	 * A single-row data set with one column named id, in the shape of the table's key.
	 */
	private static BufferedDataSet pk(int id)
	{
		return new BufferedDataSet(new String[] { "id" }, Collections.singletonList(new Object[] { Integer.valueOf(id) }));
	}
}
