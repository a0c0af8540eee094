/*
 * Checks two edit components. An integer text field's document refuses a whole insertion if it
 * holds a non-digit, or a minus sign while negatives are off. A label from a check box cell editor
 * edits its text in a popup text area. When that popup loses focus, its text is written back to
 * both the label and the cell editor, and the label's own focus listeners are told once.
 */
package com.pritalia.j2db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JRootPane;
import javax.swing.JTable;

import org.junit.Test;

public class EditFieldsTest
{
	static
	{
		// The property is set in a static block so that it is in place before any Swing class is
		// used by the tests below.
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	public void integerFieldTakesDigitsOnly() throws Exception
	{
		IntegerTextField field = new IntegerTextField(Integer.valueOf(7));
		assertEquals(Integer.valueOf(7), field.getValue());
		// "2a" is refused as a whole: if the 2 were kept, inserting 3 at offset 1 would give 732,
		// not the 73 asserted below.
		field.getDocument().insertString(1, "2a", null);
		field.getDocument().insertString(1, "3", null);
		assertEquals(Integer.valueOf(73), field.getValue());

		field.setText("");
		field.setNegativesAllowed(false);
		// With negatives off, "-5" is refused entirely, so the text stays empty; once they are
		// allowed, the same insertion parses to -5.
		field.getDocument().insertString(0, "-5", null);
		assertEquals("", field.getText());
		field.setNegativesAllowed(true);
		field.getDocument().insertString(0, "-5", null);
		assertEquals(Integer.valueOf(-5), field.getValue());
	}

	@Test
	public void editableLabelEditsInPopup() throws Exception
	{
		CheckBoxCellEditor cellEditor = new CheckBoxCellEditor();
		// The editor's component is an EditableLabel, and the value it reports starts as the
		// string passed in.
		EditableLabel label = (EditableLabel)cellEditor.getTableCellEditorComponent(new JTable(1, 1), "p006_old", true, 0, 0);
		assertEquals("p006_old", cellEditor.getCellEditorValue());

		JRootPane root = new JRootPane();
		root.getContentPane().add(label);
		label.setSize(100, 20);
		final int[] lost = new int[1];
		label.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				lost[0]++;
			}
		});
		label.requestFocus();
		CaretAwareTextArea popup = label.getPopupEditor();
		assertTrue(popup.isVisible());
		assertEquals("p006_old", popup.getText());

		popup.setText("p006_new");
		// focusLost is called directly on the popup, so the commit does not depend on a real focus
		// change.
		popup.focusLost(null);
		assertEquals("p006_new", label.getText());
		assertEquals("p006_new", cellEditor.getCellEditorValue());
		assertEquals(1, lost[0]);
	}
}
