package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.DeveloperPreferences;
import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Shows the preferences of the developer (its own pages beside the client's).
 */
public class CmdOptions extends DeveloperCmd
{
	public CmdOptions(J2DBDeveloper developer)
	{
		super(developer, "Preferences");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		DeveloperPreferences.showDialog(developer);
		return null;
	}
}
