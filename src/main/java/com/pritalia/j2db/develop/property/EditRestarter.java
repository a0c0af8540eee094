package com.pritalia.j2db.develop.property;

import java.awt.event.ActionEvent;

/**
 * Starts the edit of a custom property editor anew, without the modifiers of the event that cancelled it.
 */
public class EditRestarter implements Runnable
{
	private final CustomPropertyEditor editor;

	public EditRestarter(CustomPropertyEditor editor)
	{
		this.editor = editor;
	}

	public void run()
	{
		editor.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, null, 0));
	}
}
