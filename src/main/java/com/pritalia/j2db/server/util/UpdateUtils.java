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

public class UpdateUtils
{
	public static final String platformSpecificDirPrefix;

	public static final String windowsUpdateDir;

	public static final String linuxUpdateDir;

	public static final String macUpdateDir;

	public static final String DEVELOPER_DIRNAME;

	public static final String APPLICATION_SERVER_DIRNAME;

	private static final String[] lookupStrings;

	static
	{
		DEVELOPER_DIRNAME = decode("");
		macUpdateDir = decode("");
		windowsUpdateDir = decode("");
		platformSpecificDirPrefix = decode("");
		APPLICATION_SERVER_DIRNAME = decode("");
		linuxUpdateDir = decode("");
		lookupStrings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	/**
	 * Decodes an obfuscated string by xor-ing every char with a repeating five value key.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 105;
					break;
				case 1 :
					key = 77;
					break;
				case 2 :
					key = 126;
					break;
				case 3 :
					key = 35;
					break;
				default :
					key = 110;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * 
	 * @param zipFile the zip archive to extract
	 * @param targetDir the directory to extract into
	 * @param log the log to log to either warnings or errors.
	 * @throws Exception 
	 */
	public static void unzip(File zipFile, File targetDir, PrintStream log) throws Exception
	{
		boolean forceCopy = BuildFlags.forceCopy;
		boolean developerPackage = new File(targetDir, DEVELOPER_DIRNAME).exists();
		ZipFile zf = new ZipFile(zipFile);

		String updateDir = null;
		String osName = System.getProperty(lookupStrings[3]).toLowerCase();
		if (osName.contains(lookupStrings[0]))
		{
			updateDir = windowsUpdateDir;
		}
		else if (osName.contains(lookupStrings[2]))
		{
			updateDir = macUpdateDir;
		}
		else if (osName.contains(lookupStrings[4]))
		{
			updateDir = linuxUpdateDir;
		}

		// when forced, the first entry is read without checking for more elements
		boolean skipEntry = forceCopy;
		for (Enumeration< ? extends ZipEntry> e = zf.entries(); skipEntry || e.hasMoreElements();)
		{
			skipEntry = false;
			ZipEntry ze = e.nextElement();
			try
			{
				if (!ze.getName().startsWith(platformSpecificDirPrefix) || ze.getName().startsWith(updateDir) || forceCopy)
				{
					String entryName = ze.getName().replace('\\', '/').replace(updateDir + "", ""); // strip the platform update dir from the entry path

					// never write outside of the target directory
					String targetPath = targetDir.getCanonicalPath();
					String entryPath = new File(targetDir, entryName).getCanonicalPath();
					if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
					{
						log.println("Skipping zip entry outside target directory: " + ze.getName());
						continue;
					}

					File of;
					if (ze.isDirectory())
					{
						// Make the dir.
						of = new File(targetDir, entryName);
						of.mkdir();
						if (!forceCopy) continue;
					}
					if (!developerPackage && entryName.startsWith(DEVELOPER_DIRNAME) && !forceCopy)
					{
						// Developer  dir is only processed for full packages
						continue;
					}
					File targetEntryDir = null;
					int idx = -1;
					if ((idx = entryName.lastIndexOf("")) != -1)
					{
						// If it has a directory, then make sure it exists.
						targetEntryDir = new File(targetDir, entryName.substring(0, idx));
						if (!targetEntryDir.exists())
						{
							targetEntryDir.mkdirs();
						}
					}

					// create a new output stream and pump the data
					// from the zip file to the output file.
					File entryFile = new File(targetDir, entryName);
					if (entryFile.exists() && !entryFile.canWrite())
					{
						log.println(lookupStrings[1] + entryFile);
						if (!forceCopy) continue;
					}
					BufferedOutputStream ow = new BufferedOutputStream(new FileOutputStream(entryFile));
					InputStream is = zf.getInputStream(ze);
					copyInputStream(is, ow);
					ow.close();

					try
					{
						// if it is a "new" empty file -- delete it and the dir.
						if (entryFile.exists() && entryFile.length() == 0)
						{
							if (entryFile.canWrite())
							{
								entryFile.delete();
								if (forceCopy) log.println(lookupStrings[5] + entryFile);
							}
							else
							{
								log.println(lookupStrings[5] + entryFile);
							}
							if (targetEntryDir != null && targetEntryDir.list().length == 0 && !isApplicationServerRootDir(targetEntryDir, targetDir))
							{
								// unless it lies directly in the application server dir
								targetEntryDir.delete();
								continue;
							}
						}
					}
					catch (Throwable t)
					{
						// cleanup of empty files and dirs is best effort
					}
				}
			}
			catch (Exception e2)
			{
				log.println(e2.getMessage());
			}
		}
		zf.close();
	}

	/**
	 * Returns if the directory dir lies directly in the application server directory of root, i.e. root/APPLICATION_SERVER_DIRNAME/dir.
	 * 
	 * @param dir the possible sub-directory.
	 * @param root the directory that holds the application server directory.
	 * @return true if the parent of dir is the application server directory and its parent is root, false otherwise.
	 */
	private static boolean isApplicationServerRootDir(File dir, File root)
	{
		if (dir.getParentFile() != null && dir.getParentFile().getParentFile() != null && dir.getParentFile().getName().equals(APPLICATION_SERVER_DIRNAME) &&
			dir.getParentFile().getParentFile().equals(root))
		{
			return true;
		}
		else return false;
	}

	private static final void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);

		in.close();
		out.close();
	}
}
