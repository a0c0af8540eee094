/*
 * Reacts to the rich-text check box by swapping the editor pane between rich and plain editor
 * kits, enabling the formatting toolbar and tabs to match, and carrying the text across the swap.
 */
package com.pritalia.j2db.property;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EditorKitSelectionListener implements ItemListener
{
	final TextEditPanel owner;

	EditorKitSelectionListener(TextEditPanel textEditPanel)
	{
		owner = textEditPanel;
	}


	public void itemStateChanged(ItemEvent e)
	{
		// The text is read before the kit swap because setEditorKit installs a new document, which
		// would drop the content; it is put back further down.
		String text = TextEditPanel.getEditorPane(owner).getText();
		if (TextEditPanel.getRichTextCheckBox(owner).isSelected())
		{
			TextEditPanel.getEditorPane(owner).setEditorKit(TextEditPanel.getRichEditorKit(owner));
			if (TextEditPanel.getFormattingToolBar(owner) != null) TextEditPanel.getFormattingToolBar(owner).setEnabled(true);
		}
		else
		{
			TextEditPanel.getEditorPane(owner).setEditorKit(TextEditPanel.getPlainEditorKit(owner));
			TextEditPanel.getTabbedPane(owner).setSelectedIndex(0);
			if (TextEditPanel.getFormattingToolBar(owner) != null) TextEditPanel.getFormattingToolBar(owner).setEnabled(false);
		}
		// Tab 1 is enabled only in rich mode and tab 2 only in plain mode, so the two are never
		// enabled together.
		TextEditPanel.getTabbedPane(owner).setEnabledAt(1, TextEditPanel.getRichTextCheckBox(owner).isSelected());
		TextEditPanel.getTabbedPane(owner).setEnabledAt(2, !TextEditPanel.getRichTextCheckBox(owner).isSelected());
		TextEditPanel.getEditorPane(owner).setText(text);
		if (TextEditPanel.getFormattingToolBar(owner) != null) TextEditPanel.getFormattingToolBar(owner).setEditor(TextEditPanel.getEditorPane(owner));
	}
}
