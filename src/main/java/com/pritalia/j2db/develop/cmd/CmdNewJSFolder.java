/*
 * Asks for a name, adds a new METHODS child to the open solution through createChild, and then
 * sets that child's name property to the typed text. It needs an open solution. A cancel or an
 * empty name ends the command with nothing created.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.util.gui.InputDialog;

import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Creates a new global script method (a script of the solution, beside its forms), asking its name.
 */
public class CmdNewJSFolder extends DeveloperCmd
{
	public CmdNewJSFolder(J2DBDeveloper developer)
	{
		super(developer, "New script");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		String name = InputDialog.showInputDialog(getParent(), (String)getValue(NAME), (String)getValue(NAME), "", 100, JOptionPane.QUESTION_MESSAGE);
		if (name == null || name.length() == 0) return null;
		try
		{
			// createChild returns the new object as an IPersist. It is cast to AbstractBase so
			// setProperty can be called, and the property key comes from StaticContentSpecLoader
			// rather than a literal.
			IPersist method = createChild(getSolution(), IRepository.METHODS);
			((AbstractBase)method).setProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName(), name);
		}
		catch (Exception ex)
		{
			// A failure in either step is reported under the command's name.
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
