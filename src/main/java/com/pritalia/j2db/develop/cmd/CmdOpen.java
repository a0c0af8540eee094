/*
 * Copies the FORMS objects of the open solution into a list, lets the user pick one with showList,
 * and hands the chosen Form to the editor's openForm. Nothing happens without an open solution or
 * when no form is picked.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * Opens a form of the solution, picked from the list of its forms, in the designer.
 */
public class CmdOpen extends DeveloperCmd
{
	public CmdOpen(J2DBDeveloper developer)
	{
		super(developer, "Open form");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		List<IPersist> forms = new ArrayList<IPersist>();
		// The iterator is copied into a list so showList can offer every form. The cast back to
		// Form holds because only FORMS objects go into the list.
		for (Iterator<IPersist> it = getSolution().getObjects(IRepository.FORMS); it.hasNext();)
			forms.add(it.next());
		Form form = (Form)showList((String)getValue(NAME), forms);
		if (form != null) developer.getEditor().openForm(form);
		return null;
	}
}
