/*
 * Drives the text property editor on the event thread. Rich text switches the editor to HTML and
 * enables the source tab but not the third tab. The source tab shows the editor's HTML, and its
 * edits return when switching back. With plain text again, choosing a data provider from the combo
 * inserts it at the caret, and the last component, clicked as a button, makes getText return the
 * editor text.
 */
package com.pritalia.j2db.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

import org.junit.Test;

/**
 * The text property editor: rich text switches the editor kit and the tabs, the source tab shows the editor's text and
 * gives its edits back, a data provider is inserted at the caret, and the apply button takes the text.
 */
public class TextEditPanelTest
{
	@Test
	public void editsTextThroughItsTabsAndListeners() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			TextEditPanel panel = new TextEditPanel("quince", false, null, new String[] { "quince_name" });
			// The source tab starts disabled for plain text.
			assertFalse(panel.getTabbedPane(panel).isEnabledAt(1));
			TextEditPanel.getRichTextCheckBox(panel).setSelected(true);
			assertTrue(TextEditPanel.getEditorPane(panel).getEditorKit() instanceof HTMLEditorKit);
			assertTrue(panel.getTabbedPane(panel).isEnabledAt(1));
			assertFalse(panel.getTabbedPane(panel).isEnabledAt(2));

			// Switching to the source tab fills the source area from the editor's HTML.
			TextEditPanel.getTabbedPane(panel).setSelectedIndex(1);
			String source = TextEditPanel.getSourceArea(panel).getText();
			assertTrue(source, source.contains("quince") && source.contains("<html>"));
			TextEditPanel.getSourceArea(panel).setText("<html><body>quince_edit</body></html>");
			// Switching back to the first tab copies the edited source into the editor.
			TextEditPanel.getTabbedPane(panel).setSelectedIndex(0);
			assertTrue(TextEditPanel.getEditorPane(panel).getText().contains("quince_edit"));

			TextEditPanel.getRichTextCheckBox(panel).setSelected(false);
			TextEditPanel.getEditorPane(panel).setText("a");
			TextEditPanel.getEditorPane(panel).setCaretPosition(1);
			JComboBox combo = find(panel, JComboBox.class);
			// Selecting "quince_name" inserts it at caret 1, after the "a": "a" plus "quince_name"
			// gives "aquince_name".
			combo.setSelectedIndex(0);
			assertEquals("aquince_name", TextEditPanel.getEditorPane(panel).getText());

			((JButton)panel.getComponent(panel.getComponentCount() - 1)).doClick();
			assertEquals("aquince_name", panel.getText());
		});
	}

	/**
	 * Depth-first search in component order that returns the first instance of type, or null when
	 * none exists. A container of the wanted type is returned before its children are searched.
	 */
	static <T> T find(Container c, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container)child, type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
