package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.server.main.ApplicationServer;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Starts the server's web server (the web client and the admin pages).
 */
public class CmdStartWeb extends DeveloperCmd
{
	public CmdStartWeb(J2DBDeveloper developer)
	{
		super(developer, "Start web server");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		try
		{
			ApplicationServer.getInstance().startWebServer();
		}
		catch (Exception ex)
		{
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
