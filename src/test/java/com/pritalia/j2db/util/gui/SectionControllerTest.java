/*
 * Builds a section controller for a column type and length on the event thread and takes its three
 * sections from the panel. It clicks the type radio buttons and changes the length spinner, then
 * reads the definition label, the spinner's enabled state and the controller's type.
 */
package com.pritalia.j2db.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Types;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The column type panel of three sections: a type's radio button chosen, the length section opened or closed for it
 * and the definition shown.
 */
public class SectionControllerTest
{
	@Test
	public void choosingTypeUpdatesSections() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// NVARCHAR with length 50 shows as TEXT(50), and the length spinner starts enabled.
			SectionController controller = new SectionController(Types.NVARCHAR, 50);
			ThreeSectionPanel panel = (ThreeSectionPanel)controller.getPanel();
			FirstPanel first = (FirstPanel)panel.getComponent(0);
			SecondPanel second = (SecondPanel)panel.getComponent(1);
			ThirdPanel third = (ThirdPanel)panel.getComponent(2);
			assertEquals("TEXT(50)", third.definition.getText());
			assertTrue(second.lengthSpinner.isEnabled());

			// The radio button at index 1 is the INTEGER type.
			JRadioButton integer = (JRadioButton)first.m_dataTypesSection.getComponent(1);
			integer.doClick();
			assertEquals(Types.INTEGER, controller.getType());
			assertEquals("INTEGER", third.definition.getText());
			// INTEGER takes no length, so the spinner is disabled and the definition has no
			// parentheses.
			assertFalse(second.lengthSpinner.isEnabled());
			// Choosing INTEGER deselects the button at index 0, so only one type button is
			// selected at a time.
			assertFalse(((JRadioButton)first.m_dataTypesSection.getComponent(0)).isSelected());

			((JRadioButton)first.m_dataTypesSection.getComponent(4)).doClick();
			// After the button at index 4 is clicked, setting the spinner to 2048 rewrites the
			// definition as MEDIA(2048).
			second.lengthSpinner.setValue(Integer.valueOf(2048));
			assertEquals("MEDIA(2048)", third.definition.getText());
		});
	}
}
