package com.pritalia.j2db.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The update launcher as its command line runs it: it looks for a pending update in the install directory, then starts the main class
 * through the update class loader. The update file names and the main class name are hidden strings (README), so the lookup finds no
 * update zip and no main class is started; the launcher returns and leaves the directory as it was.
 */
public class UpdaterTest
{
	@Test
	public void launcherRunsThroughWithoutAPendingUpdate() throws Exception
	{
		File dir = Files.createTempDirectory("p006_install").toFile();
		File lib = new File(dir, "p006_lib.jar");
		Files.write(lib.toPath(), new byte[] { 1 });

		Updater.doUpdate(dir);
		assertArrayEquals(new String[] { lib.getName() }, dir.list());

		Updater.main(new String[0]);
		assertTrue(new File("server.properties").exists());
	}
}
