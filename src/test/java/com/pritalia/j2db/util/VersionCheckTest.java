/*
 * Runs the update into a folder that does not exist and expects it to fail with an IOException.
 */
package com.pritalia.j2db.util;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class VersionCheckTest
{
	@Test(expected = IOException.class)
	public void updateIntoAFolderThatCannotBeWrittenFails() throws Exception
	{
		// The folder is under target but is never created, so the update has nowhere to write.
		VersionCheck.updateAppServerFromSerclipse(new File("target", "no-such-folder"), 1, 2);
	}
}
