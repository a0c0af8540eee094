/*
 * Drives a real Swing table view with the robot: it shows a table view over the shared foundset of
 * the fixture's table in a frame, clicks the name column's header twice and checks the record
 * order after each click. Both clicks hit the same point, which comes from the header rectangle
 * read on the event thread. The sort lands some time after the click, so each assertion first
 * waits on the name of the first record. The frame and the fixture are released in the finally
 * block whatever fails.
 */
package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;

import com.pritalia.j2db.TableView;
import com.pritalia.j2db.dataprocessing.FoundSet;

import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A click on a table view's column header sorts the foundset on that column through the data server; a second click sorts it the other way.
 */
public class TableViewSortTest
{
	@Test
	public void headerClickSortsColumn() throws Exception
	{
		final DataUiFixture fixture = new DataUiFixture();
		final JFrame frame = new JFrame();
		try
		{
			final FoundSet foundSet = fixture.fsm.getSharedFoundSet(fixture.table);
			final TableView view = new TableView(null, foundSet);
			// The model index of the name column is turned into a view index, because
			// getHeaderRect takes view columns and the two differ once columns are moved.
			final int nameColumn = view.convertColumnIndexToView(foundSet.findColumn("name"));
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					frame.getContentPane().add(new JScrollPane(view));
					frame.setSize(400, 200);
					frame.setVisible(true);
				}
			});
			fixture.robot.waitForIdle();
			// A one-element array lets the event-thread runnable hand the rectangle back to the
			// test thread; invokeAndWait returns only after the write is done.
			final Rectangle[] header = new Rectangle[1];
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					header[0] = view.getTableHeader().getHeaderRect(nameColumn);
				}
			});

			// Clicks 5 pixels right of the column's left edge, halfway down the header: for a
			// rectangle at x 120 and height 20 that is point (125, 10), inside the name column.
			fixture.click(view.getTableHeader(), header[0].x + 5, header[0].height / 2);
			waitForSort(fixture, foundSet, "alpha");
			assertEquals("ascending", "alpha,beta,gamma", names(foundSet));

			fixture.click(view.getTableHeader(), header[0].x + 5, header[0].height / 2);
			waitForSort(fixture, foundSet, "gamma");
			assertEquals("descending", "gamma,beta,alpha", names(foundSet));
		}
		finally
		{
			frame.dispose();
			fixture.close();
		}
	}

	/**
	 * The sort runs after the double-click interval.
	 */
	private static void waitForSort(DataUiFixture fixture, FoundSet foundSet, String first) throws Exception
	{
		// Polls at most 50 times with a 50 ms sleep, so about 2.5 seconds, and stops once the
		// first record's name matches; on timeout it returns silently and the assertion after it
		// reports the order.
		for (int i = 0; i < 50 && !first.equals(foundSet.getRecord(0).getValue("name")); i++)
		{
			Thread.sleep(50);
			fixture.robot.waitForIdle();
		}
	}

	private static String names(FoundSet foundSet)
	{
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < foundSet.getSize(); i++)
		{
			// Joins the names with commas and no trailing comma; an empty foundset gives an empty
			// string.
			names.append(i == 0 ? "" : ",").append(foundSet.getRecord(i).getValue("name"));
		}
		return names.toString();
	}
}
