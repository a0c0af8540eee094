package com.pritalia.j2db.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A panel of named components: the combo box lists them by name, and choosing one shows it.
 */
public class ComponentOwnerTest
{
	@Test
	public void choosingNameShowsComponent() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			ComponentOwner owner = new ComponentOwner();
			JLabel first = new JLabel();
			JLabel second = new JLabel();
			owner.addComponent("component_first", first);
			owner.addComponent("component_second", second);
			assertEquals("component_second", owner.getChooser().getItemAt(1).toString());
			assertSame(first, owner.getShownComponent());
			owner.getChooser().setSelectedIndex(1);
			assertSame(second, owner.getShownComponent());
		});
	}
}
