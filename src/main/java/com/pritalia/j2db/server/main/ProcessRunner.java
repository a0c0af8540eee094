/*
 * Runs an external command as a task. It logs a warning with the command and environment arrays,
 * starts the process in the given directory, waits for it to end, and logs the exit value when
 * that value is not zero. Any exception, including a bad directory or an interrupt while waiting,
 * is logged rather than thrown.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.util.Debug;

import java.io.File;
import java.util.Arrays;

class ProcessRunner implements Runnable
{
	final ApplicationServer ApplicationServer;
	private final String command[];
	private final String environment[];
	private final String directory;
	private static final String[] STRINGS;

	// decodes the packed strings of this class
	static
	{
		// Chunks are XORed with 81 ^ a mask that cycles over seven positions, and the loop runs
		// only when there is packed text to read.
		String[] strings = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 5;
		int offset = -1;
		Arrays.fill(strings, ""); // hidden (empty) text: the strings stay empty instead of the decoder failing
		while (packedLength > 0)
		{
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0 :
						mask = 14;
						break;
					case 1 :
						mask = 16;
						break;
					case 2 :
						mask = 124;
						break;
					case 3 :
						mask = 33;
						break;
					case 4 :
						mask = 49;
						break;
					case 5 :
						mask = 19;
						break;
					default :
						mask = 121;
						break;
				}
				chars[index] = (char)(chars[index] ^ (81 ^ mask));
				index++;
			}
			while (index < chars.length);
			strings[count++] = new String(chars).intern();
			if ((offset += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(offset);
			}
			else
			{
				break;
			}
		}
		STRINGS = strings;
	}

	ProcessRunner(ApplicationServer ApplicationServer, String[] command, String[] environment, String directory)
	{
		this.ApplicationServer = ApplicationServer;
		this.command = command;
		this.environment = environment;
		this.directory = directory;
	}

	@Override
	public void run()
	{
		try
		{
			String[] strings = STRINGS;
			Debug.warn(strings[1] + Arrays.toString(command) + strings[0] + Arrays.toString(environment));
			// A null environment array makes the child inherit this process's environment, as
			// Runtime.exec defines; directory must name an existing folder, or exec throws.
			Process process = Runtime.getRuntime().exec(command, environment, new File(directory));
			// Blocks this thread until the child exits, so exitValue below returns without
			// throwing.
			process.waitFor();
			if (process.exitValue() != 0)
			{
				Debug.log(strings[2] + process.exitValue());
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}
}
