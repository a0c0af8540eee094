/*
 * Runs a three-step pick when triggered: a server name from the server manager, then a table or
 * view of that server, then the form name, which starts filled with the table name. createForm
 * from DeveloperCmd then receives all three. A cancel at any step ends the command with nothing
 * created, and the command returns null in every case.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.util.gui.InputDialog;

import java.util.Arrays;
import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Creates a new form on a table: the server and table are picked from the server manager, then the name asked.
 */
public class CmdNewDBForm extends DeveloperCmd
{
	public CmdNewDBForm(J2DBDeveloper developer)
	{
		super(developer, "New table form");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		// The four boolean flags choose which servers getServerNames lists. A null result from
		// showList means nothing was chosen, and the next line ends the command.
		String serverName = (String)showList((String)getValue(NAME), Arrays.asList(developer.getServerManager().getServerNames(true, true, true, false)));
		if (serverName == null) return null;
		try
		{
			IServer server = developer.getServerManager().getServer(serverName);
			// getServer and getTableAndViewNames can throw, so both stay inside the try. The list
			// shows the server name as its title.
			String tableName = (String)showList(serverName, server.getTableAndViewNames(false));
			if (tableName == null) return null;
			String name = InputDialog.showInputDialog(getParent(), (String)getValue(NAME), (String)getValue(NAME), tableName, 100, JOptionPane.QUESTION_MESSAGE);
			if (name != null && name.length() > 0) createForm(name, serverName, tableName);
		}
		catch (Exception ex)
		{
			// Any failure from the server lookup, the table list or createForm is shown under the
			// command's name instead of being passed on.
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
