/*
 * Command that opens the open solution in the system browser, at the developer's server URL
 * resolved against the solution's name.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.awt.Desktop;
import java.net.URL;
import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Opens the open solution in the web client, in the system's browser.
 */
public class CmdWebClientRun extends DeveloperCmd
{
	public CmdWebClientRun(J2DBDeveloper developer)
	{
		super(developer, "Run web client");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		// Without a solution or a server URL the command does nothing.
		if (getSolution() == null) return null;
		URL url = developer.getServerURL();
		if (url == null) return null;
		try
		{
			// URI.resolve replaces the last path segment unless the base ends in a slash: base
			// path /app/ with solution crm gives /app/crm, but /app gives /crm.
			Desktop.getDesktop().browse(url.toURI().resolve(getSolution().getName()));
		}
		catch (Exception ex)
		{
			// Any failure, including a desktop without browse support, is reported against the
			// server URL and not thrown.
			developer.reportError(url.toString(), ex);
		}
		return null;
	}
}
