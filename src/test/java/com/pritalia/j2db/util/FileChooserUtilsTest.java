package com.pritalia.j2db.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A chosen file read on a thread of its own: its first bytes up to the limit, or the reading's error.
 */
public class FileChooserUtilsTest
{
	@Test
	public void readsFileInBackgroundUpToLimit() throws Exception
	{
		File file = File.createTempFile("chooser", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])FileChooserUtils.readFileInBackground(file, 3).getContent());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, (byte[])FileChooserUtils.readFileInBackground(file, 0).getContent());
		assertTrue(file.delete());
		try
		{
			FileChooserUtils.readFileInBackground(file, 0).getContent();
			fail();
		}
		catch (IOException e)
		{
			// the missing file's error reaches the reader
		}
	}
}
