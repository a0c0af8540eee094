package com.pritalia.j2db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

import org.junit.Test;

/**
 * Menu items and check boxes made for an action that holds its button model share that model, so a toggle shows in all of them.
 */
public class ActionButtonModelTest
{
	static class ToggleAction extends AbstractAction implements IProvideButtonModel
	{
		final ButtonModel model = new JToggleButton.ToggleButtonModel();

		ToggleAction()
		{
			super("p006_toggle");
		}

		public ButtonModel getModel()
		{
			return model;
		}

		public void actionPerformed(ActionEvent e)
		{

		}
	}

	@Test
	public void itemsShareTheModelOfTheAction()
	{
		ToggleAction action = new ToggleAction();
		ActionCheckBoxMenuItem item = new ActionCheckBoxMenuItem(action);
		ActionCheckBox box = new ActionCheckBox(action);
		assertSame(action.model, item.getModel());
		assertSame(action.model, box.getModel());
		assertEquals("p006_toggle", new ActionMenuItem(action).getText());

		item.doClick(0);
		assertTrue(box.isSelected());

		// a plain action keeps the item's own model
		assertNotSame(action.model, new ActionButton(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
			}
		}).getModel());
	}
}
