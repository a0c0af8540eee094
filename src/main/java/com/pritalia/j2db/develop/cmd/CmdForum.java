package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.awt.Desktop;
import java.net.URL;
import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Opens the server's start page in the system's browser, from where the users' forum is reached.
 */
public class CmdForum extends DeveloperCmd
{
	public CmdForum(J2DBDeveloper developer)
	{
		super(developer, "Forum");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		URL url = developer.getServerURL();
		if (url == null) return null;
		try
		{
			Desktop.getDesktop().browse(url.toURI());
		}
		catch (Exception ex)
		{
			developer.reportError(url.toString(), ex);
		}
		return null;
	}
}
