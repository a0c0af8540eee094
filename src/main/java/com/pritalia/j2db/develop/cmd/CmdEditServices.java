/*
 * Lists the names of the server manager's server configurations and tests a connection for the one
 * the user picks. A success shows the name in the status bar, and a failure is reported under that
 * name.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.ServerConfig;
import com.pritalia.j2db.persistence.ServerManager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * Lists the database servers of the server manager; the one picked is tested for a connection.
 */
public class CmdEditServices extends DeveloperCmd
{
	public CmdEditServices(J2DBDeveloper developer)
	{
		super(developer, "Servers");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		ServerManager sm = developer.getServerManager();
		List<String> names = new ArrayList<String>();
		for (ServerConfig config : sm.getServerConfigs())
			names.add(config.getServerName());
		String name = (String)showList((String)getValue(NAME), names);
		// A cancelled pick list gives null, and the command ends.
		if (name == null) return null;
		try
		{
			// The configuration is looked up again by the picked name and passed to the connection
			// test.
			sm.testServerConfigConnection(sm.getServerConfig(name), 0);
			developer.setStatusText(name, null);
		}
		catch (Exception ex)
		{
			developer.reportError(name, ex);
		}
		return null;
	}
}
