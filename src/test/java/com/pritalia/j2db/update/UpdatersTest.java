package com.pritalia.j2db.update;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Both updaters run in a folder that holds no update: their update and flag file names are hidden (empty), read as absent, so
 * nothing is found and nothing is deleted.
 */
public class UpdatersTest
{
	@Test
	public void updaterLeavesAFolderWithoutAnUpdateAsItIs() throws Exception
	{
		File folder = Files.createTempDirectory("p003_update").toFile();
		Updater.doUpdate(folder);
		assertTrue(folder.isDirectory());
		folder.delete();
	}

	@Test
	public void updaterOfTheClientStartsAndLeavesAFolderWithoutAnUpdateAsItIs() throws Exception
	{
		File folder = Files.createTempDirectory("p004_update").toFile();
		com.pritalia.j2db.updater.Updater.doUpdate(folder);
		assertTrue(folder.isDirectory());
		folder.delete();
	}
}
