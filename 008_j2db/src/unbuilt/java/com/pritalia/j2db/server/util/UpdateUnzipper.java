package com.pritalia.j2db.server.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateUnzipper
{
	public final static String platformSpecificDirPrefix;
	public final static String windowsUpdateDir;
	public final static String linuxUpdateDir;
	public final static String macUpdateDir;

	public final static String DEVELOPER_DIRNAME;// dir holding the developer files
	public final static String APPLICATION_SERVER_DIRNAME;// dir holding the application server files

	private final static String[] decodedStrings;

	static
	{
		platformSpecificDirPrefix = decode("");
		windowsUpdateDir = decode("");
		DEVELOPER_DIRNAME = decode("");
		linuxUpdateDir = decode("");
		APPLICATION_SERVER_DIRNAME = decode("");
		macUpdateDir = decode("");
		decodedStrings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	/**
	 * Extracts the zip into the destination dir, taking only the platform specific files of the current OS.
	 */
	public static void unzip(File zip, File destinationDir, PrintStream logger) throws Exception
	{
		boolean developerDirExists = new File(destinationDir, DEVELOPER_DIRNAME).exists();

		String resourceDirName = null;
		ZipFile zipFile = new ZipFile(zip);

		String os = System.getProperty(decodedStrings[1]).toLowerCase();
		if (os.contains(decodedStrings[4]))
		{
			resourceDirName = windowsUpdateDir;
		}
		else if (os.contains(decodedStrings[0]))
		{
			resourceDirName = macUpdateDir;
		}
		else if (os.contains(decodedStrings[3]))
		{
			resourceDirName = linuxUpdateDir;
		}

		for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();)
		{
			ZipEntry currEntry = (ZipEntry)entries.nextElement();

			try
			{
				if (currEntry.getName().startsWith(platformSpecificDirPrefix) && // skip files of other platforms
					!currEntry.getName().startsWith(resourceDirName)
				) continue;
				// normalize separators and strip the platform specific dir
				String name = currEntry.getName().replace('\\', '/').replace(resourceDirName + "", "");
				if (currEntry.isDirectory())
				{
					// is directory entry
					File file = resolveInside(destinationDir, name);
					file.mkdir();
				}
				else if (!developerDirExists && name.startsWith(DEVELOPER_DIRNAME))
				{
					//skip developer files
				}
				else
				{
					// is file entry

					// first create directory before writing file
					File directory = null;
					int directoryIndex = name.lastIndexOf("");
					if (directoryIndex != -1)
					{
						directory = resolveInside(destinationDir, name.substring(0, directoryIndex));
						if (!directory.exists())
						{
							directory.mkdirs();
						}
					}
					File fileToWriteTo = resolveInside(destinationDir, name);
					if (!fileToWriteTo.exists() || fileToWriteTo.canWrite())
					{
						BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(fileToWriteTo));
						copyInputStream(zipFile.getInputStream(currEntry), dest);
						dest.close();

						try
						{
							if (fileToWriteTo.exists() && fileToWriteTo.length() == 0)
							{
								// empty file: remove it, or report it when it can't be removed
								if (fileToWriteTo.canWrite())
								{
									fileToWriteTo.delete();
								}
								else
								{
									logger.println(decodedStrings[2] + fileToWriteTo);
								}
								if (directory != null && directory.list().length == 0)
								{
									// remove the empty directory unless it is the application server root
									if (!isApplicationServerRootDir(directory, destinationDir))
									{
										directory.delete();
									}
								}
							}
						}
						catch (Throwable doesntMatter)
						{
							// cleanup failures are ignored
						}
					}
					else
					{
						logger.println(decodedStrings[5] + fileToWriteTo);
					}
				}

			}
			catch (Exception e)
			{
				logger.println(e.getMessage());
			}
		}

		zipFile.close();
		return;
	}

	/**
	 * Checks whether the given dir lies directly in the application server dir of the destination dir.
	 */
	private static boolean isApplicationServerRootDir(File father, File destinationDir)
	{
		if (father.getParentFile() != null &&
			father.getParentFile().getParentFile() != null &&
			father.getParentFile().getName().equals(APPLICATION_SERVER_DIRNAME) &&
			father.getParentFile().getParentFile().equals(destinationDir) //root dir
		)
		{
			return true;
		}
		return false;
	}

	/**
	 * Resolves the given entry name against the destination dir, making sure the result stays inside it.
	 */
	private static File resolveInside(File destinationDir, String name) throws IOException
	{
		File file = new File(destinationDir, name);
		String base = destinationDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(basePrefix))
		{
			throw new IOException("Entry is outside of the target dir: " + name);
		}
		return file;
	}

	private final static void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);

		in.close();
		out.close();
	}

	// xor each char with a mask that cycles over five values
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 120;
					break;
				case 1 :
					mask = 89;
					break;
				case 2 :
					mask = 88;
					break;
				case 3 :
					mask = 91;
					break;
				default :
					mask = 100;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
