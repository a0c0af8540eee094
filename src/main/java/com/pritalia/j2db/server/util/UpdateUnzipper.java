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

/**
 * Utility class to unzip an update file and write it to the file system
 * 
 */
public class UpdateUnzipper
{
	public final static String platformSpecificDirPrefix;
	public final static String windowsUpdateDir;
	public final static String linuxUpdateDir;
	public final static String macUpdateDir;
	public static final String DEVELOPER_DIRNAME;
	public static final String APPLICATION_SERVER_DIRNAME;

	private static final String[] lookupStrings = new String[] { UpdateUnzipper.decode(""), UpdateUnzipper.decode(""),
		UpdateUnzipper.decode(""), UpdateUnzipper.decode(""), UpdateUnzipper.decode(""),
		UpdateUnzipper.decode(""), };

	static
	{
		windowsUpdateDir = UpdateUnzipper.decode("");
		linuxUpdateDir = UpdateUnzipper.decode("");
		DEVELOPER_DIRNAME = UpdateUnzipper.decode("");
		macUpdateDir = UpdateUnzipper.decode("");
		APPLICATION_SERVER_DIRNAME = UpdateUnzipper.decode("");
		platformSpecificDirPrefix = UpdateUnzipper.decode("");
	}

	private static String decode(String name)
	{
		char[] cc = name.toCharArray();
		int len = cc.length;
		int i = 0, m = 5;
		do
		{
			switch (i % m)
			{
				case 0 :
					cc[i] ^= 'T';
					break;
				case 1 :
					cc[i] ^= 'B';
					break;
				case 2 :
					cc[i] ^= 'R';
					break;
				case 3 :
					cc[i] ^= 'O';
					break;
				default :
					cc[i] ^= '\n';
					break;
			}
			i++;
		}
		while ((len = len) > i);

		return new String(cc).intern();
	}

	private static String lookup(int id)
	{
		return UpdateUnzipper.lookupStrings[id];
	}

	/**
	 * Unzip the update zip and writes it into the targetDir, for developer and application server mode.
	 * @param updateZip
	 * @param targetDir
	 * @param outPrinter will write messages to it in case files cannot be written on the filesystem (e.g. files are in use)
	 * @throws Exception
	 */
	public static void unzip(File updateZip, File targetDir, PrintStream outPrinter) throws Exception
	{
		boolean developerMode = BuildFlags.developerMode;
		boolean overwriteOnlyDeveloperDirectory = new File(targetDir, DEVELOPER_DIRNAME).exists();
		ZipFile zipFile = new ZipFile(updateZip);
		String updateDir = null;
		String osName = System.getProperty(UpdateUnzipper.lookup(5)).toLowerCase();

		if (osName.contains(UpdateUnzipper.lookup(1)))
		{
			updateDir = windowsUpdateDir;
		}
		else if (osName.contains(UpdateUnzipper.lookup(2)))
		{
			updateDir = macUpdateDir;
		}
		else if (osName.contains(UpdateUnzipper.lookup(4)))
		{
			updateDir = linuxUpdateDir;
		}

		Enumeration enum2 = zipFile.entries();

		// copy contents
		while (enum2.hasMoreElements())
		{
			ZipEntry zippedEntry = (ZipEntry)enum2.nextElement();

			try
			{
				if (zippedEntry.getName().startsWith(platformSpecificDirPrefix) && (!zippedEntry.getName().startsWith(updateDir)) && !developerMode)
					continue;

				String zeName = zippedEntry.getName().replace('\\', '/').replace(updateDir + "", ""); //$NON-NLS-1$ //$NON-NLS-2$

				if (zippedEntry.isDirectory())
				{
					resolveInside(targetDir, zeName).mkdir();

					if (!developerMode) continue;
				}

				// don't try to overwrite files in developer dir if it is not the case to be overwritten
				if (!overwriteOnlyDeveloperDirectory && zeName.startsWith(DEVELOPER_DIRNAME) && !developerMode) continue;

				File parent = null;
				int slashidx = zeName.lastIndexOf("");
				if (slashidx != -1)
				{
					String realParent = zeName.substring(0, slashidx);
					parent = resolveInside(targetDir, realParent);
					if (!parent.exists()) parent.mkdirs();
				}
				File targetFile = resolveInside(targetDir, zeName);
				if (targetFile.exists() && !targetFile.canWrite())
				{
					outPrinter.println(UpdateUnzipper.lookup(3) + targetFile);
					if (!developerMode) continue;
				}

				OutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile));
				copyInputStream(zipFile.getInputStream(zippedEntry), bos); // write the file
				bos.close();

				// delete 0 size files
				try
				{
					if (targetFile.exists() && targetFile.length() == 0L)
					{
						deleteCheck :
						{
							if (targetFile.canWrite())
							{
								targetFile.delete();
								if (!developerMode) break deleteCheck;
							}
							outPrinter.println(UpdateUnzipper.lookup(0) + targetFile);
						}
						if (parent != null && parent.list().length == 0)
						{
							// check if dir is the root of the copied plugin directories, in non Applicationserver mode
							if (!isApplicationServerRootDir(parent, targetDir))
								parent.delete(); // delete the directories if they are now empty
						}
					}
				}
				catch (Throwable ioe)
				{
					// ignore
				}
			}
			catch (Exception e)
			{
				outPrinter.println(e.getMessage());
			}
		}
		zipFile.close();
	}

	private static File resolveInside(File baseDir, String name) throws IOException
	{
		File file = new File(baseDir, name);
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix))
		{
			throw new IOException("Zip entry is outside of the target directory: " + name); //$NON-NLS-1$
		}
		return file;
	}

	private static boolean isApplicationServerRootDir(File parent, File targetDir)
	{
		if (parent.getParentFile() != null && parent.getParentFile().getParentFile() != null && parent.getParentFile().getName().equals(APPLICATION_SERVER_DIRNAME) &&
			parent.getParentFile().getParentFile().equals(targetDir)) return true;
		return false;
	}

	/**
	 *  utility method to copy an input to an output stream
	 *
	 **/
	private final static void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0)
		{
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}
}
