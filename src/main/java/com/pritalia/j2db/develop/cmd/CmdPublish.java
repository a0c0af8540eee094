/*
 * Asks where to save, with the solution name plus .xml as the default file, and saves the
 * solution. It then builds an XML exporter from the developer repository and the application
 * server's user manager and data server, and exports the open solution to the chosen file.
 * Cancelling the file chooser ends the command before anything is saved.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.server.main.ApplicationServer;

import java.io.File;
import java.util.EventObject;

import javax.swing.JFileChooser;
import javax.swing.undo.UndoableEdit;

/**
 * Publishes the open solution to a file: the server's exporter writes it where the user chooses.
 */
public class CmdPublish extends DeveloperCmd
{
	public CmdPublish(J2DBDeveloper developer)
	{
		super(developer, "Publish");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		if (getSolution() == null) return null;
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(getSolution().getName() + ".xml"));
		if (chooser.showSaveDialog(getParent()) != JFileChooser.APPROVE_OPTION) return null;
		try
		{
			// Saving comes first so the repository handed to the exporter holds the current edits.
			developer.saveSolution();
			ApplicationServer as = ApplicationServer.getInstance();
			// The developer repository is cast to AbstractRepository, so a repository of another
			// kind throws here and is reported below.
			as.createXMLExporter((AbstractRepository)developer.getDeveloperRepository(), as.getUserManager(), null, developer.getSettings(), as.getDataServer(),
				developer.getClientID(), null).exportSolutionToFile(getSolution(), chooser.getSelectedFile(), null, 0, true, false, 0, false, false, true, false, null, null,
				false);
		}
		catch (Exception ex)
		{
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
