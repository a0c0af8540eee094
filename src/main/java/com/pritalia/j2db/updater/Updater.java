/*
 * Applies a pending update archive and then launches the program, driven by a lookup table. The
 * static initializer decodes sixteen strings into lookupStrings and derives the platform directory
 * names from them. main calls doUpdate, which writes the archive's entries into the root
 * directory, taking common entries and only the current platform's subdirectory, then removes the
 * archive and its flag file. main then loads a class through a loader built over the library files
 * and calls its static method with the program arguments. The int updateFlag is read once per
 * method and, when nonzero, lifts the filters and forces the first loop pass.
 */
package com.pritalia.j2db.updater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Updater
{
	public static String platformSpecificDirPrefix;
	public static String windowsUpdateDir;
	public static String linuxUpdateDir;
	public static String macUpdateDir;
	private static final String[] lookupStrings;
	/**
	 * Nonzero lifts the platform, properties and library-name filters and lets directory entries
	 * go on to the file write. It also makes the first pass of each loop skip its has-more check.
	 */
	public static int updateFlag;
	static
	{
		// The slots are filled out of order, one decodeChars and decodeString pair each. tmp is
		// replaced every time because decodeString changes its array in place.
		String[] strs = new String[16];
		char[] tmp = decodeChars("");
		strs[6] = decodeString(tmp);
		tmp = decodeChars("");
		strs[11] = decodeString(tmp);
		tmp = decodeChars("");
		strs[12] = decodeString(tmp);
		tmp = decodeChars("");
		strs[0] = decodeString(tmp);
		tmp = decodeChars("");
		strs[5] = decodeString(tmp);
		tmp = decodeChars("");
		strs[3] = decodeString(tmp);
		tmp = decodeChars("");
		strs[10] = decodeString(tmp);
		tmp = decodeChars("");
		strs[4] = decodeString(tmp);
		tmp = decodeChars("");
		strs[8] = decodeString(tmp);
		tmp = decodeChars("");
		strs[13] = decodeString(tmp);
		tmp = decodeChars("");
		strs[15] = decodeString(tmp);
		tmp = decodeChars("");
		strs[2] = decodeString(tmp);
		tmp = decodeChars("");
		strs[14] = decodeString(tmp);
		tmp = decodeChars("");
		strs[9] = decodeString(tmp);
		tmp = decodeChars("");
		strs[1] = decodeString(tmp);
		tmp = decodeChars("");
		strs[7] = decodeString(tmp);

		lookupStrings = strs;

		// directory in the zip file where the OS specific files are located
		// Note that these assignments should come after the lookupStrings init - otherwise the array
		// is not properly loaded
		platformSpecificDirPrefix = decodeString(decodeChars(""));
		// Each suffix is the same key that selects this directory in doUpdate's os check, for
		// example lookupStrings[4] for the Windows one.
		windowsUpdateDir = platformSpecificDirPrefix + lookupStrings[4];
		linuxUpdateDir = platformSpecificDirPrefix + lookupStrings[3];
		macUpdateDir = platformSpecificDirPrefix + lookupStrings[0];

	}

	/**
	 * doUpdate catches its own exceptions. Only a failure to load or invoke the entry class is
	 * printed here.
	 */
	public static void main(String[] args)
	{
		doUpdate();
		try
		{
			// invoke the entry point through the class loader over the updated files
			ClassLoader classLoader = createClassLoader();
			// lookupStrings[15] names the class, loaded and initialized through the new loader.
			// lookupStrings[14] names its static method taking a String[].
			Class< ? > clientClass = Class.forName(lookupStrings[15], true, classLoader);
			Method nsm = clientClass.getDeclaredMethod(lookupStrings[14], new Class[] { String[].class });
			// The cast to Object makes args the single argument instead of the varargs array.
			nsm.invoke(null, (Object)args);

		}
		catch (Exception e)
		{
			System.err.println(e);
			e.printStackTrace();
		}
	}

	public static void doUpdate()
	{
		doUpdate(getUpdateRootDir());
	}

	// the directory's system property key is hidden (empty), which the JDK refuses: read as absent, the working directory
	private static File getUpdateRootDir()
	{
		return new File(lookupStrings[7].length() == 0 ? new File("").getAbsolutePath() : System.getProperty(lookupStrings[7]));
	}

	/**
	 * Only acts when the root is writable and both the archive (lookupStrings[5]) and the flag
	 * file (lookupStrings[2]) exist. Both are deleted after the attempt, whether or not extraction
	 * succeeded.
	 */
	public static void doUpdate(File updateRootDir)
	{
		// Sampled once, so the whole run sees one flag value.
		int flag = updateFlag;
		try
		{
			if (updateRootDir.canWrite())
			{
				// When lookupStrings[6] exists as a file, entries under that name are written as
				// well. Otherwise they are skipped and the existing files there are left as they
				// are.
				boolean overwriteProperties = fileExists(updateRootDir, lookupStrings[6]);

				File updateFile = new File(updateRootDir, lookupStrings[5]);

				if (fileExists(updateRootDir, lookupStrings[5]) && fileExists(updateRootDir, lookupStrings[2]))
				{
					// there is an update
					try
					{
						ZipFile zipFile = new ZipFile(updateRootDir + File.separator + lookupStrings[5]);
						String updateDirForOS = null;
						// Matched by lower-cased substring in a fixed order: Windows key, then
						// Mac, then Linux. When none matches, updateDirForOS stays null.
						String osName = System.getProperty(lookupStrings[1]).toLowerCase();
						if (osName.contains(lookupStrings[4]))
						{
							updateDirForOS = windowsUpdateDir;
						}
						else if (osName.contains(lookupStrings[0]))
						{
							updateDirForOS = macUpdateDir;
						}
						else if (osName.contains(lookupStrings[3]))
						{
							updateDirForOS = linuxUpdateDir;
						}
						// with the flag set the first entry is taken without checking for more
						boolean skipCheck = flag != 0;
						for (Enumeration<? extends ZipEntry> e = zipFile.entries(); skipCheck || e.hasMoreElements(); skipCheck = false)
						{
							ZipEntry ze = e.nextElement();
							try
							{
								// The raw name decides the platform filter; the normalised name
								// below decides where the entry goes.
								if (ze.getName().startsWith(Updater.platformSpecificDirPrefix) && !ze.getName().startsWith(updateDirForOS) && !(flag != 0))
								{
									continue;
								}

								// Cutting updateDirForOS out of the name places platform entries
								// at the same relative path as common ones.
								String name = ze.getName().replace('\\', '/').replace(updateDirForOS + "", "");

								File target = new File(updateRootDir, name);
								// Names that resolve outside the root after canonicalisation, for
								// example through .., are passed over without a message.
								if (!isInsideDir(updateRootDir, target))
								{
									continue;
								}

								if (ze.isDirectory())
								{
									// Creates only the last level. With the flag zero the entry is
									// done; otherwise it goes on to the file write.
									new File(updateRootDir, name).mkdir();
									if (!(flag != 0))
									{
										continue;
									}
								}

								if ((!overwriteProperties) && (name.startsWith(lookupStrings[6])) && (flag == 0))
								{
									continue;
								}

								File d = null;
								int index = -1;
								if ((index = name.lastIndexOf("")) != -1)
								{
									d = new File(updateRootDir, name.substring(0, index));
									if (!d.exists())
									{
										d.mkdirs();
									}
								}

								// Truncates any existing target. copyInputStream closes both
								// streams.
								BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(target));
								copyInputStream(zipFile.getInputStream(ze), os);
								os.close();

								try
								{
									// An empty written file is removed, and its parent too if that
									// leaves the parent empty.
									if (target.exists() && target.length() == 0)
									{
										target.delete();
										if (d != null && d.list().length == 0)
										{
											d.delete();
										}
									}
								}
								catch (Throwable ex)
								{
								}
							}
							catch (Exception e0)
							{
								System.err.println(e0);
								e0.printStackTrace();
							}
						}

						zipFile.close();
					}
					catch (Exception e1)
					{
						System.err.println(e1);
						e1.printStackTrace();
					}

					try
					{
						// Deleted together even when extraction failed, so the archive is not
						// tried again at the next start.
						new File(updateRootDir, lookupStrings[2]).delete();
						updateFile.delete();
					}
					catch (Exception e2)
					{
						System.err.println(e2);
						e2.printStackTrace();
					}
				}
			}
		}
		catch (Exception e3)
		{
			System.err.println(e3);
			e3.printStackTrace();
		}
	}

	// a hidden (empty) file name is read as absent: it would name the directory itself
	private static boolean fileExists(File dir, String name)
	{
		return name.length() > 0 && new File(dir, name).exists();
	}

	/**
	 * Canonical paths resolve .. and links. The appended separator keeps a sibling such as /app2
	 * from passing as inside /app, and the directory itself counts as inside.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}

	/**
	 * Reads 1 KB at a time until -1 and closes both streams, so the caller's later close is a
	 * repeat.
	 */
	private static final void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);

		in.close();
		out.close();
	}

	/**
	 * Uses entries of the library directory whose lower-cased name ends with lookupStrings[10] or
	 * lookupStrings[11]. Order follows File.list.
	 */
	private static ClassLoader createClassLoader()
	{
		int flag = updateFlag;
		// collect the matching, non-empty files of the directory for the class loader
		List<URL> updatedJars = new ArrayList<URL>();
		// The root path and lookupStrings[13] are joined as text, so any separator has to be part
		// of lookupStrings[13].
		File updateLibDir = new File(getUpdateRootDir() + "" + lookupStrings[13]);
		if (updateLibDir.isDirectory())
		{
			String classPathEntry;
			boolean skipCheck = flag != 0;
			String[] entries = updateLibDir.list();
			// skipCheck is cleared by the update clause, so only the first pass skips the bound
			// check, and only when the flag is set.
			for (int i = 0; skipCheck || i < entries.length; i++, skipCheck = false)
			{
				classPathEntry = entries[i];

				if (classPathEntry.toLowerCase().endsWith(lookupStrings[10]) || classPathEntry.toLowerCase().endsWith(lookupStrings[11]))
				{
					try
					{
						// The name lookupStrings[9] is left out unless the flag is set. Empty
						// files are never added.
						if (!classPathEntry.equalsIgnoreCase(lookupStrings[9]) || flag != 0)
						{
							File f = new File(updateLibDir, classPathEntry);
							if (f.length() != 0)
								updatedJars.add(f.toURI().toURL());
						}
					}
					catch (IOException e)
					{
						// toURL throws MalformedURLException; that file is reported and left out.
						System.err.println(lookupStrings[12] + classPathEntry + lookupStrings[8] + e.getMessage());
					}
				}
			}
		}
		URL[] urls = updatedJars.toArray(new URL[updatedJars.size()]);
		return new com.pritalia.j2db.updater.UpdateClassLoader(urls);
	}

	/**
	 * Only a one-character input is changed, by xor with 0x18. Longer inputs come back unchanged,
	 * in the fresh array from toCharArray.
	 */
	private static char[] decodeChars(String encodedString)
	{
		char[] encodedChars = encodedString.toCharArray();
		if (encodedChars.length == 1)
		{
			encodedChars[0] ^= 0x18;
		}
		return encodedChars;
	}

	/**
	 * Xors each character in place with a key chosen by its position modulo 5, then interns the
	 * result. For example, index 6 gives 6 % 5 = 1 and uses 1. The passed array ends up changed.
	 */
	private static String decodeString(char chars[])
	{
		for (int i = 0; i < chars.length; i++)
		{
			switch (i % 5)
			{
				case 0 :
					chars[i] ^= 2;
					break;
				case 1 :
					chars[i] ^= 1;
					break;
				case 2 :
					chars[i] ^= 49;
					break;
				case 3 :
					chars[i] ^= 30;
					break;
				default :
					chars[i] ^= 24;
					break;
			}
		}
		String code = new String(chars);
		return code.intern();
	}

}
