package com.pritalia.j2db.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A table in the scroll pane of a scroll owner: pressing a scroll bar stops the table's editing, and a position set
 * while the bar is dragged is applied when the mouse is released.
 */
public class ScrollOwnerTest
{
	@Test
	public void scrollBarStopsEditingAndAppliesDragOnRelease() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			JTable table = new JTable(200, 2);
			ScrollOwner owner = new ScrollOwner(table);
			owner.setSize(200, 100);
			owner.validate();
			JScrollBar bar = owner.getScrollPane().getVerticalScrollBar();
			assertTrue(bar instanceof OwnedScrollBar);
			table.editCellAt(1, 1);
			assertTrue(table.isEditing());

			bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
			assertFalse(table.isEditing());

			bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, 0, 2, 5, 0, false));
			int dragged = bar.getValue();
			bar.setValue(300);
			assertEquals(dragged, bar.getValue());
			bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 5, 1, false));
			assertEquals(300, bar.getValue());
		});
	}
}
