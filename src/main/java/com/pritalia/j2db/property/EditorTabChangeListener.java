/*
 * Keeps the three tab views of a text edit panel in step: on each tab change it copies text from
 * the view being left into the one being shown, using the stored previous tab index to know the
 * source.
 */
package com.pritalia.j2db.property;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EditorTabChangeListener implements ChangeListener
{
	final TextEditPanel owner;

	EditorTabChangeListener(TextEditPanel textEditPanel)
	{
		owner = textEditPanel;
	}


	public void stateChanged(ChangeEvent e)
	{
		// copy the text between the views when another tab is selected
		if (TextEditPanel.getTabbedPane(owner).getSelectedIndex() == 2)
		{
			TextEditPanel.getPreviewPanel(owner).load(TextEditPanel.getPreviewData(owner), false);
		}
		// Leaving tab 2 copies its text back into the editor pane and returns early, so the tab 1
		// and tab 0 branches below do not run for that change.
		if (TextEditPanel.getPreviousTabIndex(owner) == 2)
		{
			String text = TextEditPanel.getPreviewPanel(owner).getText();
			TextEditPanel.getEditorPane(owner).setText(text);
			TextEditPanel.setPreviousTabIndex(owner, TextEditPanel.getTabbedPane(owner).getSelectedIndex());
			return;
		}

		if (TextEditPanel.getTabbedPane(owner).getSelectedIndex() == 1)
		{
			String text = TextEditPanel.getEditorPane(owner).getText();
			TextEditPanel.getSourceArea(owner).setText(text);
			TextEditPanel.setPreviousTabIndex(owner, TextEditPanel.getTabbedPane(owner).getSelectedIndex());
			return;
		}
		if (TextEditPanel.getTabbedPane(owner).getSelectedIndex() == 0)
		{
			String text = TextEditPanel.getSourceArea(owner).getText();
			TextEditPanel.getEditorPane(owner).setText(text);
		}
		TextEditPanel.setPreviousTabIndex(owner, TextEditPanel.getTabbedPane(owner).getSelectedIndex());
	}
}
