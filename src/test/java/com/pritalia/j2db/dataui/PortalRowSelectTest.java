package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;

import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataprocessing.RelatedFoundSet;

import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A portal shows the lines related to a row; a mouse click selects a line (the foundset's selected record), and the release saves the
 * edited records through the data server.
 */
public class PortalRowSelectTest
{
	@Test
	public void clickSelectsRowAndReleaseSavesEdits() throws Exception
	{
		final DataUiFixture fixture = new DataUiFixture();
		final JFrame frame = new JFrame();
		try
		{
			final FoundSet lines = new RelatedFoundSet(fixture.fsm, fixture.linesTable, new String[] { "row_id" }, new Object[] { Integer.valueOf(1) });
			lines.loadAllRecords();
			assertEquals("the lines of row 1", 3, lines.getSize());
			final PortalComponent portal = new PortalComponent(lines);
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					frame.getContentPane().add(portal);
					frame.setSize(400, 200);
					frame.setVisible(true);
				}
			});
			fixture.robot.waitForIdle();
			assertEquals(0, lines.getSelectedIndex());
			// an edit not yet saved, in the first line
			lines.getRecord(0).setValue("line", "edited");

			final Rectangle[] cell = new Rectangle[1];
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					cell[0] = portal.getTable().getCellRect(2, 1, true);
				}
			});
			fixture.click(portal.getTable(), cell[0].x + 5, cell[0].y + cell[0].height / 2);

			assertEquals("third line selected", 2, lines.getSelectedIndex());
			assertEquals("the line's row", 13, ((Number)lines.getSelectedRecord().getValue("id")).intValue());
			assertEquals("saved on the mouse release", "edited", fixture.lineInDatabase(11));
		}
		finally
		{
			frame.dispose();
			fixture.close();
		}
	}
}
