/*
 * Asks for a search text and lists the open solution's objects that findByName matches against it,
 * with the text as the list title.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.util.gui.InputDialog;

import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Searches the open solution: lists its objects whose name holds the text asked.
 */
public class CmdSearcher extends DeveloperCmd
{
	public CmdSearcher(J2DBDeveloper developer)
	{
		super(developer, "Search");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		String text = InputDialog.showInputDialog(getParent(), (String)getValue(NAME), (String)getValue(NAME), "", 100, JOptionPane.QUESTION_MESSAGE);
		// A cancel or an empty text ends the command here, so findByName never receives an empty
		// string.
		if (text == null || text.length() == 0) return null;
		showList(text, findByName(getSolution().getAllObjectsAsList(), text));
		return null;
	}
}
