/*
 * Opens the developer's server URL in the system browser. If there is no URL, nothing happens.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.awt.Desktop;
import java.net.URL;
import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Opens the server's pages (where the documentation is served) in the system's browser.
 */
public class CmdDocumentation extends DeveloperCmd
{
	public CmdDocumentation(J2DBDeveloper developer)
	{
		super(developer, "Documentation");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		URL url = developer.getServerURL();
		// With no server URL known, there is nothing to open.
		if (url == null) return null;
		try
		{
			Desktop.getDesktop().browse(url.toURI());
		}
		catch (Exception ex)
		{
			// A failure to browse, such as a desktop that cannot open links, is reported with the
			// URL as its title.
			developer.reportError(url.toString(), ex);
		}
		return null;
	}
}
