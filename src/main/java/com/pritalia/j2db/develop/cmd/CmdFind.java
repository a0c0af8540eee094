/*
 * Asks for a search text and finds the matching elements among all the current form's objects. The
 * editor then selects the fig of the element that was found or picked.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.util.gui.InputDialog;

import java.util.EventObject;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Finds an element of the open form by (part of) its name and selects its fig.
 */
public class CmdFind extends DeveloperCmd
{
	public CmdFind(J2DBDeveloper developer)
	{
		super(developer, "Find");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		Form form = getCurrentForm();
		if (form == null) return null;
		String text = InputDialog.showInputDialog(getParent(), (String)getValue(NAME), (String)getValue(NAME), "", 100, JOptionPane.QUESTION_MESSAGE);
		// A cancelled dialog or an empty text ends the search.
		if (text == null || text.length() == 0) return null;
		List<IPersist> found = findByName(form.getAllObjectsAsList(), text);
		// Exactly one match is selected at once. Any other count, including none, opens a pick
		// list titled with the search text, and cancelling it gives null.
		Object element = found.size() == 1 ? found.get(0) : showList(text, found);
		// The editor maps the element to its fig, and the selection set selects that fig.
		if (element != null) developer.getEditor().getSelectionSet().select(developer.getEditor().getFig(element));
		return null;
	}
}
