/*
 * Runnable that imports one given file through the owning media import dialog when run.
 */
package com.pritalia.j2db.property;

import java.io.File;

class FileImportRunnable implements Runnable
{
	final MediaImportDialog owner;
	final File file;

	FileImportRunnable(MediaImportDialog mediaImportDialog, File file)
	{
		owner = mediaImportDialog;
		this.file = file;
	}


	public void run()
	{
		MediaImportDialog.importFile(owner, file);
	}
}
