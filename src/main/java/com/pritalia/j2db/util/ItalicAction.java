/*
 * Toggles italic for typed or selected text in the StyledEditorKit editor that fired the event,
 * using the caret's input attributes to decide the new state.
 */
package com.pritalia.j2db.util;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * An Action that toggles the italic attribute on the text of the editor.
 */

public class ItalicAction extends StyledEditorKit.StyledTextAction
{
	private static final String actionName = "".intern();

	public ItalicAction()
	{
		super(actionName);
	}

	public void actionPerformed(ActionEvent e)
	{
		JEditorPane editor = getEditor(e);
		if (editor != null)
		{
			StyledEditorKit kit = getStyledEditorKit(editor);
			MutableAttributeSet attr = kit.getInputAttributes();
			// The new state is the negation of the italic flag at the caret.
			boolean italic = (StyleConstants.isItalic(attr)) ? false : true;
			SimpleAttributeSet sas = new SimpleAttributeSet();
			StyleConstants.setItalic(sas, italic);
			// Passing false merges italic into existing attributes instead of replacing them.
			setCharacterAttributes(editor, sas, false);
		}
	}
}
