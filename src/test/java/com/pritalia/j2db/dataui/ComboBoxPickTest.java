package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.dataprocessing.DataListModel;
import com.pritalia.j2db.dataprocessing.FoundSet;

import java.awt.BorderLayout;
import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.Test;

/**
 * A combo over a value list read from a table: a click opens its popup (widened by its popup listener), a click on an item picks it, and
 * the item's real value goes to the selected record.
 */
public class ComboBoxPickTest
{
	@Test
	public void popupOpensAndPickedValueGoesToRecord() throws Exception
	{
		final DataUiFixture fixture = new DataUiFixture();
		final JFrame frame = new JFrame();
		try
		{
			final FoundSet foundSet = fixture.fsm.getSharedFoundSet(fixture.table);
			// shown values: the names in their order (alpha, beta, gamma); real values: the codes
			final ComboBoxField combo = new ComboBoxField(null, new DataListModel(fixture.fsm, fixture.table, "name", "code"));
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					combo.setDataProviderID("code");
					foundSet.addDisplay(combo);
					frame.getContentPane().add(combo, BorderLayout.NORTH);
					frame.setSize(300, 200);
					frame.setVisible(true);
				}
			});
			fixture.robot.waitForIdle();
			assertEquals("the first record's code shown by its name", "beta", combo.getSelectedItem());

			fixture.click(combo, combo.getWidth() - 8, combo.getHeight() / 2);
			assertTrue("popup open", combo.isPopupVisible());
			final JList list = ((ComboPopup)combo.getUI().getAccessibleChild(combo, 0)).getList();
			final Point[] item = new Point[1];
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					java.awt.Rectangle cell = list.getCellBounds(2, 2);
					item[0] = new Point(cell.x + 5, cell.y + cell.height / 2);
				}
			});
			fixture.click(list, item[0].x, item[0].y);

			assertEquals("gamma", combo.getSelectedItem());
			assertEquals("gamma's code in the record", 10, ((Number)foundSet.getRecord(0).getValue("code")).intValue());
		}
		finally
		{
			frame.dispose();
			fixture.close();
		}
	}
}
