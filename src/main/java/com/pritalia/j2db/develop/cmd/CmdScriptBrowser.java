/*
 * Collects ScriptMethod objects from the open solution's object list and from the object list of
 * each Form in it, and shows them all in one list. It needs an open solution.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.ScriptMethod;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * Lists the script methods of the open solution and of its forms.
 */
public class CmdScriptBrowser extends DeveloperCmd
{
	public CmdScriptBrowser(J2DBDeveloper developer)
	{
		super(developer, "Scripts");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		List<IPersist> methods = new ArrayList<IPersist>();
		for (IPersist p : getSolution().getAllObjectsAsList())
		{
			// Methods are added in the order they are met, and a form's own methods go in at the
			// point where that form appears.
			if (p instanceof ScriptMethod) methods.add(p);
			else if (p instanceof Form)
			{
				for (IPersist fp : ((Form)p).getAllObjectsAsList())
					if (fp instanceof ScriptMethod) methods.add(fp);
			}
		}
		showList((String)getValue(NAME), methods);
		return null;
	}
}
