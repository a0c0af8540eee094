package com.pritalia.j2db.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape in the popup editor of an EditableLabel: puts the label's text back and closes the editor.
 */
class EditorAction extends AbstractAction
{
	final CaretAwareTextArea textArea;

	EditorAction(CaretAwareTextArea textArea)
	{
		this.textArea = textArea;
	}

	public void actionPerformed(ActionEvent e)
	{
		textArea.setText(textArea.editor.getText());
		textArea.setVisible(false);
		textArea.editor.fireFocusLost();
	}
}
