/*
 * Applies a pending update archive to an install directory, then starts the program through a
 * class loader built over that directory's library files. main first calls doUpdate. When the
 * directory is writable and both the archive and a flag file are in it, doUpdate extracts the
 * entries into the directory, taking common entries and only the platform subdirectory that
 * matches the os property, and then deletes the flag and the archive. createClassLoader then
 * collects the library files, and main calls a named static method on a named class loaded through
 * that loader. Every file name, property key and class name is read from the strings table, filled
 * while the class initializes.
 */
package com.pritalia.j2db.update;

import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.updater.UpdateClassLoader;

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

/**
 * All state is static, and textual order of the static initializers matters: strings must be
 * filled before the platform directory fields, which index into it.
 */
public class Updater
{

	/**
	 * Each method copies this into a local at its start. When set, it lifts the platform, patch
	 * and library-name filters and lets directory entries fall through to the file write. It also
	 * stops the entry, copy and library loops after their first pass and makes main flip
	 * ApplicationServer.toggleFlag.
	 */
	public static boolean testMode;


	/**
	 * Encrypted string constants, addressed by index.
	 */
	private final static String[] strings = {
			// 0
			decrypt(xorChars("")),
			// 1
			decrypt(xorChars("")), decrypt(xorChars("")),
			decrypt(xorChars("")),
			decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")),
			decrypt(xorChars("")), decrypt(xorChars("")),
			decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")),
			decrypt(xorChars("")), decrypt(xorChars("")),
			decrypt(xorChars("")), decrypt(xorChars(""))

	};

	/**
	 * Subdir where platform specific updates can live.
	 */
	public static String platformSpecificDirPrefix = decrypt(xorChars("")); //$NON-NLS-1$

	/**
	 * Subdir where windows specific updates can live.
	 */
	public static String windowsUpdateDir = platformSpecificDirPrefix + strings[9];

	/**
	 * Subdir where Linux specific updates can live.
	 */
	public static String linuxUpdateDir = platformSpecificDirPrefix + strings[13];

	/**
	 * Subdir where OS X specific updates can live.
	 */
	public static String macUpdateDir = platformSpecificDirPrefix + strings[10];

	/**
	 * The update runs before the class loader is built, so the loader sees the freshly extracted
	 * libraries. A failure to load or invoke the entry point is printed, and main still returns
	 * normally.
	 */
	public static void main(final String args[])
	{
		// Sampled before the update and the launch, so a change made while the launched program
		// runs does not affect the toggle at the end.
		final boolean localTestMode = testMode;

		doUpdate();

		try
		{
			// strings[8] names the class, which is loaded and initialized through the new loader.
			// strings[7] names a method with one String[] parameter; it is invoked with a null
			// receiver, so it has to be static.
			final Class<?> main = Class.forName(strings[8], true, createClassLoader());
			final Method m = main.getDeclaredMethod(strings[7], new Class[] { new String[0].getClass() });
			// args is wrapped in an Object[] so that reflection passes the whole array as the
			// single parameter instead of spreading its elements.
			m.invoke(null, new Object[] { args });
		}
		catch (final Exception ex)
		{
			System.err.println(ex);
			ex.printStackTrace();
		}
		if (localTestMode)
		{
			ApplicationServer.toggleFlag = !ApplicationServer.toggleFlag;
		}
	}

	public static void doUpdate()
	{
		// getSystemProperty maps an empty key to null, which falls back to the working directory.
		final String dir = getSystemProperty(strings[1]);
		final File pritaliaDirectory = new File(dir != null ? dir : new File("").getAbsolutePath()); // no directory named: the working directory
		doUpdate(pritaliaDirectory);
	}

	/**
	 * Does nothing unless the directory is writable and both the archive (strings[12]) and the
	 * flag file (strings[11]) are present. A failing entry is printed and the loop moves on. Flag
	 * and archive are deleted after the attempt even when extraction failed, so the same archive
	 * is not applied again at the next start.
	 */
	public static void doUpdate(final File pritaliaDirectory)
	{
		final boolean localTestMode = testMode;

		try
		{
			if (pritaliaDirectory.canWrite())
			{
				// Whether this marker file exists decides later whether entries whose path starts
				// with the same name get written.
				final boolean patch = fileExists(pritaliaDirectory, strings[14]);
				final File updateFile = new File(pritaliaDirectory, strings[12]);
				final File flagFile = new File(pritaliaDirectory, strings[11]);

				if (fileExists(pritaliaDirectory, strings[12]) && fileExists(pritaliaDirectory, strings[11]))
				{
					try
					{
						final ZipFile zipFile = new ZipFile(pritaliaDirectory + File.separator + strings[12]);
						String localWinOrLinuxDirectory = null;

						// The os property (strings[15]) is lower-cased and matched by substring in
						// a fixed order: strings[9], then strings[10], then strings[13]. When none
						// matches, the platform directory stays null.
						final String os = getSystemProperty(strings[15]).toLowerCase();
						if (os.contains(strings[9]))
						{
							localWinOrLinuxDirectory = windowsUpdateDir;
						}
						else if (os.contains(strings[10]))
						{
							localWinOrLinuxDirectory = macUpdateDir;
						}
						else if (os.contains(strings[13]))
						{
							localWinOrLinuxDirectory = linuxUpdateDir;
						}

						final Enumeration<? extends ZipEntry> e = zipFile.entries();

						while (e.hasMoreElements())
						{
							// write content
							final ZipEntry entry = e.nextElement();
							try
							{
								// skip entries of other platforms
								if (entry.getName().startsWith(platformSpecificDirPrefix) && !entry.getName().startsWith(localWinOrLinuxDirectory) && !localTestMode)
								{
									continue;
								}

								// The platform check above used the raw name. Here backslashes
								// become slashes, and every occurrence of the platform directory
								// is cut out, so a platform entry lands at the same relative path
								// as a common one.
								final String dest = entry.getName().replace('\\', '/').replace(localWinOrLinuxDirectory + "", ""); //$NON-NLS-1$ //$NON-NLS-2$

								// Compares canonical paths, so a name that resolves outside the
								// install directory (for example through ..) fails this entry with
								// an IOException, which the per-entry catch prints.
								if (!isInsideDirectory(pritaliaDirectory, new File(pritaliaDirectory, dest)))
								{
									throw new IOException(entry.getName());
								}

								// mk dir
								if (entry.isDirectory())
								{
									// mkdir creates only the last level. In normal mode the
									// directory entry is then done; in test mode it goes on to the
									// file write.
									final File dir = new File(pritaliaDirectory, dest);
									dir.mkdir();

									if (!localTestMode) continue;
								}

								// entries under the patch marker are only written when the marker file exists
								if (!patch && dest.startsWith(strings[14]) && !localTestMode)
								{
									continue; // skip
								}

								// mkdir if needed
								File mkParentsDir = null;
								int i = -1;
								if ((i = dest.lastIndexOf("")) != -1) //$NON-NLS-1$
								{
									mkParentsDir = new File(pritaliaDirectory, dest.substring(0, i));
									if (!mkParentsDir.exists())
									{
										mkParentsDir.mkdirs();
									}
								}

								// write file
								final File f = new File(pritaliaDirectory, dest);
								// FileOutputStream creates or truncates the target, so an existing
								// file is replaced completely. copyInputStream already closes both
								// streams.
								final OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
								Updater.copyInputStream(zipFile.getInputStream(entry), out);
								out.close();

								try
								{
									// empty files are removed, together with their then empty directory
									if (f.exists() && f.length() == 0)
									{
										f.delete();

										// Only the immediate parent is removed, and only when
										// nothing else is left in it.
										if (mkParentsDir != null && mkParentsDir.list().length == 0)
										{
											mkParentsDir.delete();
										}
									}
								}
								catch (final Throwable t)
								{
									// ignored
								}

							}
							catch (final Exception ex)
							{
								System.err.println(ex);
								ex.printStackTrace();
							}

							// In test mode only the first entry is handled.
							if (localTestMode) break;
						}
						zipFile.close();
					}
					catch (final Exception ex)
					{
						System.err.println(ex);
						ex.printStackTrace();
					}

					try
					{
						// remove files that are no longer needed
						flagFile.delete();
						updateFile.delete();
					}
					catch (final Exception ex)
					{
						System.err.println(ex);
						ex.printStackTrace();
					}
				}
			}
		}
		catch (final Exception ex)
		{
			System.err.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null for an empty key instead of calling System.getProperty, which throws
	 * IllegalArgumentException on an empty key.
	 */
	private static String getSystemProperty(final String key)
	{
		return key.length() == 0 ? null : System.getProperty(key);
	}

	// a hidden (empty) file name is read as absent: it would name the directory itself
	private static boolean fileExists(final File dir, final String name)
	{
		return name.length() > 0 && new File(dir, name).exists();
	}

	/**
	 * Canonical paths resolve .. and symbolic links before comparing. The separator is appended so
	 * that a sibling such as /app2 does not pass as inside /app. The directory itself counts as
	 * inside.
	 */
	private static boolean isInsideDirectory(final File base, final File f) throws IOException
	{
		final String basePath = base.getCanonicalPath();
		final String path = f.getCanonicalPath();
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; a zero-length read writes nothing and loops.
	 * Both streams are closed on return, so callers cannot reuse them.
	 */
	private final static void copyInputStream(final InputStream in, final OutputStream out) throws IOException
	{
		final boolean localTestMode = testMode;
		final byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0)
		{
			out.write(buffer, 0, len);
			if (localTestMode) break;
		}
		in.close();
		out.close();
	}

	/**
	 * Uses the entries of the library directory whose lower-cased name ends with strings[4] or
	 * strings[5]. It skips the name strings[2] (case-insensitive) and any empty file. URL order
	 * follows File.list, which gives no guaranteed order.
	 */
	private static ClassLoader createClassLoader()
	{
		final boolean localTestMode = testMode;

		final List<URL> libs = new ArrayList<URL>();
		// add lib jars to classpath
		final String dir = getSystemProperty(strings[1]);
		// The install path and strings[6] are joined as plain text, so any separator has to be
		// part of strings[6].
		final File libDir = new File((dir != null ? dir : new File("").getAbsolutePath()) + "" + strings[6]);//$NON-NLS-1$
		if (libDir.isDirectory())
		{
			final String[] list = libDir.list();
			for (int l = 0; l < list.length; l++)
			{
				final String f = list[l];
				if (f.toLowerCase().endsWith(strings[4]) || f.toLowerCase().endsWith(strings[5]))
				{
					try
					{
						if (!f.equalsIgnoreCase(strings[2]) || localTestMode)
						{
							final File libFile = new File(libDir, f);
							if (libFile.length() != 0)
							{
								libs.add(libFile.toURI().toURL());
							}
						}
					}
					catch (final IOException e)
					{
						// toURL throws MalformedURLException, an IOException. The message is
						// printed, that file is left out, and the rest are still added.
						System.err.println(strings[0] + f + strings[3] + e.getMessage());
					}
				}

				if (localTestMode) break;
			}
		}
		final URL[] urls = (URL[])libs.toArray(new URL[libs.size()]);

		return new UpdateClassLoader(urls);
	}

	/**
	 * Single characters are xored with 0x33, longer strings are returned unchanged.
	 */
	private static char[] xorChars(final String s)
	{
		final char[] ret = s.toCharArray();

		if (ret.length == 1)
		{
			final char x = ret[0];
			ret[0] = (char)(x ^ 0x33);
		}

		return ret;
	}

	/**
	 * Starts the per-character pass at index 0 and runs to the end of the array.
	 */
	private static String decrypt(final char[] s)
	{
		return decrypt(s, s.length, 0);
	}

	/**
	 * Xors every character from position cnt on with a key that repeats every 5 characters.
	 */
	private static String decrypt(final char[] s, final int limit, final int cnt)
	{

		final int e2 = limit, u = cnt;

		final char[] str = s;

		// Recurses once per character, changing the array in place, so stack depth grows with the
		// string length.
		if ((e2 > u))
		{

			final char x = str[u];

			// Position modulo 5 picks the key. For example, index 7 gives 7 % 5 = 2 and uses 31;
			// index 4 falls to the default and uses 51.
			switch ((u % 5))
			{

				case 0 :
				{

					str[u] = (char)(x ^ 2);
					break;

				}

				case 1 :
				{

					str[u] = (char)(x ^ 5);
					break;

				}

				case 2 :
				{

					str[u] = (char)(x ^ 31);
					break;

				}

				case 3 :
				{

					str[u] = (char)(x ^ 77);
					break;

				}

				default :
				{

					str[u] = (char)(x ^ 51);
					break;

				}

			}

			return decrypt(str, e2, u + 1);

		}

		// Interned so that equal decoded strings share one instance.
		return new String(str).intern();

	}
}
