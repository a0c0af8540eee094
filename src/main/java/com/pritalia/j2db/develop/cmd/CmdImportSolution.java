/*
 * Imports a solution from a file that the user chooses. It uses the application server's import
 * engine, working against the developer repository, the data server and this client's id.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;

import java.util.EventObject;

import javax.swing.JFileChooser;
import javax.swing.undo.UndoableEdit;

/**
 * Imports a solution file that the user chooses, through the server's import engine.
 */
public class CmdImportSolution extends DeveloperCmd
{
	public CmdImportSolution(J2DBDeveloper developer)
	{
		super(developer, "Import");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		JFileChooser chooser = new JFileChooser();
		// Anything other than an approved choice ends the command.
		if (chooser.showOpenDialog(getParent()) != JFileChooser.APPROVE_OPTION) return null;
		try
		{
			ApplicationServer as = ApplicationServer.getInstance();
			// The developer repository must be an AbstractRepository. A failed cast lands in the
			// catch below and is reported like any other import failure.
			AbstractRepository repository = (AbstractRepository)developer.getDeveloperRepository();
			IXMLImportEngine engine = as.createXMLImportEngine(chooser.getSelectedFile(), repository, as.getDataServer(), developer.getClientID(), null);
			// The in-memory import handler is built from the version info that the engine read for
			// the chosen file, so the engine must exist before the handler is made.
			engine.importFromJarFile(as.createXMLInMemoryImportHandler(engine.getVersionInfo(), as.getDataServer(), developer.getClientID(), null, repository), true);
		}
		catch (Exception ex)
		{
			// Any import failure is reported under the command's name.
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
