package com.pritalia.j2db.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Reads the files a user chose.
 */
public class FileChooserUtils
{
	/**
	 * @return the first maxLength bytes of the file (all of it when maxLength is 0 or less)
	 */
	public static byte[] readFile(File file, long maxLength) throws IOException
	{
		if (maxLength <= 0 || maxLength >= file.length()) return Files.readAllBytes(file.toPath());
		byte[] bytes = new byte[(int)maxLength];
		int read = 0;
		try (InputStream in = new FileInputStream(file))
		{
			for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0;)
				read += n;
		}
		return read == bytes.length ? bytes : Arrays.copyOf(bytes, read);
	}

	/**
	 * Starts reading the file (at most maxLength bytes) on a thread of its own (006 FileContentTask).
	 */
	public static ContentTask readFileInBackground(File file, long maxLength) throws Exception
	{
		return new FileContentTask(file, maxLength).start();
	}
}
