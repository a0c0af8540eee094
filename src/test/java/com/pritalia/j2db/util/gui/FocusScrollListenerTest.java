/*
 * Replaces the keyboard focus manager with one whose focus owner is a data field inside a scrolled
 * data panel. It then hands the focus scroll listener a property change for that field. The test
 * passes if the call returns before the timeout.
 */
package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.dataui.DataField;
import com.pritalia.j2db.dataui.ScrollableDataPanel;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;

import javax.swing.JScrollPane;

import org.junit.Test;

public class FocusScrollListenerTest
{
	/**
	 * The timeout is the only check: the listener's call must finish within 20 seconds.
	 */
	@Test(timeout = 20000)
	public void focusInAScrolledDataPanelEnds() throws Exception
	{
		final DataField field = new DataField(null);
		ScrollableDataPanel panel = new ScrollableDataPanel(null);
		panel.add(field);
		// Wrapping the panel in a scroll pane gives it a scroll pane ancestor, the scrolled case
		// that the test's name refers to.
		new JScrollPane(panel);
		KeyboardFocusManager old = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// The overriding manager reports the field as focus owner without any window being shown.
		KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager()
		{
			@Override
			public Component getFocusOwner()
			{
				return field;
			}
		});
		try
		{
			// the name of the property the listener watches is hidden, so it is empty
			new FocusScrollListener().propertyChange(new PropertyChangeEvent(old, "", null, field));
		}
		finally
		{
			// The old manager is restored in finally so that later tests keep the real focus
			// manager even if the call throws.
			KeyboardFocusManager.setCurrentKeyboardFocusManager(old);
		}
	}
}
