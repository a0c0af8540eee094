/*
 * Asks for a server from the server manager, then for a table name, and has that server create the
 * table, passing the developer's name validator along. Unlike the form commands, it needs no open
 * solution. A cancel or an empty name ends it before anything is created.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.util.gui.InputDialog;

import java.util.Arrays;
import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Creates a new table on a database server picked from the server manager, asking its name.
 */
public class CmdNewDBTable extends DeveloperCmd
{
	public CmdNewDBTable(J2DBDeveloper developer)
	{
		super(developer, "New table");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		String serverName = (String)showList((String)getValue(NAME), Arrays.asList(developer.getServerManager().getServerNames(true, true, true, false)));
		if (serverName == null) return null;
		// The dialog title is the chosen server name, so the user sees where the table will go.
		String name = InputDialog.showInputDialog(getParent(), serverName, (String)getValue(NAME), "", 100, JOptionPane.QUESTION_MESSAGE);
		if (name == null || name.length() == 0) return null;
		try
		{
			((IServerInternal)developer.getServerManager().getServer(serverName)).createNewTable(developer.getNameValidator(), name, true);
		}
		catch (Exception ex)
		{
			// Errors, including a ClassCastException when the server is not an IServerInternal,
			// are reported under the typed table name.
			developer.reportError(name, ex);
		}
		return null;
	}
}
