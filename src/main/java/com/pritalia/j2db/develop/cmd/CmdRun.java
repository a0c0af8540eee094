package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.develop.J2DBDeveloper;

import java.io.File;
import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Runs the open solution in a new client: starts the client application in its own Java process, in the working directory.
 */
public class CmdRun extends DeveloperCmd
{
	public CmdRun(J2DBDeveloper developer)
	{
		super(developer, "Run");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		developer.saveSolution();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		try
		{
			new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), J2DBClient.class.getName()).inheritIO().start();
		}
		catch (Exception ex)
		{
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
