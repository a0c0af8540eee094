/*
 * Shows the application name and the client version in an information dialog.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Shows what application and version this is.
 */
public class CmdHelp extends DeveloperCmd
{
	public CmdHelp(J2DBDeveloper developer)
	{
		super(developer, "Help");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		// The dialog is placed over the command's parent window and titled with the command's
		// name.
		JOptionPane.showMessageDialog(getParent(), developer.getApplicationName() + " " + ClientVersion.getVersion(), (String)getValue(NAME), JOptionPane.INFORMATION_MESSAGE);
		return null;
	}
}
