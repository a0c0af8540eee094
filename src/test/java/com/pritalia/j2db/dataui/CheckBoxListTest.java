package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.dataprocessing.DataListModel;
import com.pritalia.j2db.dataprocessing.FoundSet;

import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A check-box list of the names of a table, bound to a text column of another: a click on a row's check box checks it and the checked
 * names (a line each) go to the record; the focus is back in the list after each click.
 */
public class CheckBoxListTest
{
	@Test
	public void clickedRowsGoToRecord() throws Exception
	{
		final DataUiFixture fixture = new DataUiFixture();
		final JFrame frame = new JFrame();
		try
		{
			final FoundSet lines = fixture.fsm.getSharedFoundSet(fixture.linesTable);
			final FocusableHost host = new FocusableHost(new DataListModel(fixture.fsm, fixture.table, "name", "name"));
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					host.setDataProviderID("line");
					lines.addDisplay(host);
					frame.getContentPane().add(host);
					frame.setSize(300, 200);
					frame.setVisible(true);
				}
			});
			fixture.robot.waitForIdle();

			clickRow(fixture, host, 0);
			assertEquals("alpha", lines.getRecord(0).getValue("line"));
			clickRow(fixture, host, 2);
			assertEquals("alpha\ngamma", lines.getRecord(0).getValue("line"));
			clickRow(fixture, host, 0);
			assertEquals("unchecked again", "gamma", lines.getRecord(0).getValue("line"));
			assertTrue("focus back in the list", host.getList().isFocusOwner());
		}
		finally
		{
			frame.dispose();
			fixture.close();
		}
	}

	private static void clickRow(DataUiFixture fixture, final FocusableHost host, final int row) throws Exception
	{
		final Rectangle[] cell = new Rectangle[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				cell[0] = host.getList().getCellBounds(row, row);
			}
		});
		// on the check box's square, at the row's left
		fixture.click(host.getList(), cell[0].x + 8, cell[0].y + cell[0].height / 2);
		fixture.robot.waitForIdle();
	}
}
