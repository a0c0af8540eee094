/*
 * Runnable that selects all text in a TextEditorHost's editorComponent, which must be a
 * JTextComponent for the cast to work, so the selection can run whenever its scheduler chooses.
 */
package com.pritalia.j2db.dataui;

import javax.swing.text.JTextComponent;

class SelectAllTask implements Runnable
{
	final TextEditorHost editor;

	SelectAllTask(TextEditorHost TextEditorHost)
	{
		this.editor = TextEditorHost;
	}

	/** 
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		((JTextComponent)editor.editorComponent).selectAll();
	}
}
