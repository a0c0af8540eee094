/*
 * Applies a pending update archive to a directory, then launches an application main method
 * through a class loader built from a library directory. main runs doUpdate first, so files
 * unpacked from the archive are in place before createClassLoader lists the library directory.
 * doUpdate picks a platform prefix from an operating system property. It copies each qualifying
 * zip entry to a path relative to the directory with that prefix removed, then deletes the archive
 * and its marker file. The static debugMode flag widens which entries and library files are
 * accepted, and every string constant is built at run time by decodeChars followed by
 * decodeString.
 */
package com.pritalia.j2db.update;

import com.pritalia.j2db.server.importer.AccessStats;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a pending update into a directory and then starts a main class that is loaded
 * from the library directory with its own class loader.
 */
public class Updater
{

	private static final String OSX = decodeString(decodeChars(""));
	private static final String LINUX = decodeString(decodeChars(""));
	private static final String Windows = decodeString(decodeChars(""));

	public static String platformSpecificDirPrefix = decodeString(decodeChars(""));

	/**
	 * The three platform directories share platformSpecificDirPrefix, which lets doUpdate tell
	 * entries of the other platforms apart from common entries.
	 */
	public static String windowsUpdateDir = platformSpecificDirPrefix + Windows;
	public static String linuxUpdateDir = platformSpecificDirPrefix + LINUX;
	public static String macUpdateDir = platformSpecificDirPrefix + OSX;

	/**
	 * When true, doUpdate stops filtering entries by platform and by the excluded name, and
	 * createClassLoader also accepts the file it otherwise leaves out.
	 */
	public static boolean debugMode = false;

	public static void main(String[] args)
	{
		// The update runs before the class loader is built, so freshly unpacked library files are
		// included in it.
		doUpdate();

		try
		{
			// The class is loaded with initialization through the new loader and its static
			// String[] method is invoked; args is wrapped in an Object[] so it is passed as one
			// argument instead of being spread as varargs.
			Class.forName(decodeString(decodeChars("")), true, createClassLoader()).getDeclaredMethod(
				decodeString(decodeChars("")), new Class[] { String[].class }).invoke(null, new Object[] { args });
		}
		catch (Exception e)
		{
			// Launch failures are printed rather than rethrown, so main still returns normally.
			System.err.println(e);
			e.printStackTrace();
		}

		if (debugMode)
			AccessStats.counter++;
	}

	public static void doUpdate()
	{
		// The update directory is the one named by a system property.
		doUpdate(new File(System.getProperty(decodeString(decodeChars("")))));
	}

	public static void doUpdate(File secondarySpecDirectory)
	{
		try
		{
			String windowsUpdateDir = Updater.windowsUpdateDir;
			String macUpdateDir = Updater.macUpdateDir;
			String linuxUpdateDir = Updater.linuxUpdateDir;
			String baseUpdateDir = Updater.platformSpecificDirPrefix;

			// do not look at updates if the directory is not writable
			if (secondarySpecDirectory.canWrite())
			{
				// entries under this directory are only unpacked when it already exists
				boolean dbgFlag = new File(secondarySpecDirectory, decodeString(decodeChars(""))).exists();

				File update = new File(secondarySpecDirectory, decodeString(decodeChars("")));
				File udonefile = new File(secondarySpecDirectory, decodeString(decodeChars("")));

				// Both the archive and the marker file must exist; if either is missing the
				// directory is left untouched.
				if (update.exists() && udonefile.exists())
				{
					// Unzip to required destination directory.
					try
					{
						ZipFile zipFile = new ZipFile(secondarySpecDirectory + File.separator + decodeString(decodeChars("")));

						String updateLibDirectoryPrefix = null;
						// The OS name is lower-cased before matching, so the platform constants
						// are compared against lower-case text.
						String name = System.getProperty(decodeString(decodeChars(""))).toLowerCase();

						if (name.contains(Windows))
						{
							updateLibDirectoryPrefix = windowsUpdateDir;
						}
						else if (name.contains(OSX))
						{
							updateLibDirectoryPrefix = macUpdateDir;
						}
						else if (name.contains(LINUX))
						{
							updateLibDirectoryPrefix = linuxUpdateDir;
						}

						Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
						while (zipFileEntries.hasMoreElements())
						{
							ZipEntry zipEntry = zipFileEntries.nextElement();

							OutputStream out = null;

							try
							{
								// Get name of uncompressed file
								String outfn;

								// An entry is unpacked when it lies outside the shared prefix or
								// inside the current platform's directory. For example, on the
								// Windows branch an entry under the mac directory starts with the
								// base prefix but not the Windows one, so it is skipped.
								if (!zipEntry.getName().startsWith(baseUpdateDir) || zipEntry.getName().startsWith(updateLibDirectoryPrefix) || debugMode)
								{
									// replace backslashes with /, then strip the platform directory to get the file name of the inner file.
									String linuxName = zipEntry.getName().replace('\\', '/');
									// Removing the platform prefix maps a platform entry onto the
									// same relative path as a common entry, so platform files land
									// directly in the target directory.
									outfn = linuxName.replace(updateLibDirectoryPrefix + "", ""); //$NON-NLS-1$

									// only unpack entries that stay inside the target directory
									if (!isInsideDirectory(secondarySpecDirectory, new File(secondarySpecDirectory, outfn))) continue;

									File f;
									if (zipEntry.isDirectory())
									{
										f = new File(secondarySpecDirectory, outfn);
										f.mkdir();

										// A directory entry needs no copying, so the loop moves on
										// once it is created.
										if (!debugMode) continue;
									}

									if (dbgFlag == true || !outfn.startsWith(decodeString(decodeChars(""))) || debugMode)
									{
										File md = null;
										int slsh = outfn.lastIndexOf(""); //$NON-NLS-1$
										if (slsh != -1)
										{
											String parentName = outfn.substring(0, slsh);
											md = new File(secondarySpecDirectory, parentName);
											// Parent directories are created on demand because an
											// archive need not list directory entries ahead of
											// their files.
											if (!md.exists())
											{
												md.mkdirs();
											}
										}
										f = new File(secondarySpecDirectory, outfn);
										// FileOutputStream truncates an existing file, so each
										// entry replaces the previous version.
										out = new BufferedOutputStream(new FileOutputStream(f));
										// copyInputStream closes both streams itself.
										copyInputStream(zipFile.getInputStream(zipEntry), out);
										out.close();
										try
										{
											// delete empty files and the directory left empty by them
											if (f.exists() && f.length() == 0)
											{
												f.delete();
												if (md != null && md.list().length == 0) md.delete();
											}
										}
										catch (Throwable t)
										{
										}
									}
								}

							}
							catch (Exception ex)
							{
								// A failing entry is reported and the loop continues, so one bad
								// entry does not stop the rest.
								System.err.println(ex);
								ex.printStackTrace();
							}
						}

						zipFile.close();
					}
					catch (Exception e)
					{
						System.err.println(e);
						e.printStackTrace();
					}
					// Delete the update files
					try
					{
						// Marker and archive are deleted even when unpacking failed, so the same
						// archive is not processed again on the next start.
						udonefile.delete();
						update.delete();
					}
					catch (Exception e)
					{
						System.err.println(e);
						e.printStackTrace();
					}
				}

			}
		}

		catch (Exception e)
		{
			System.err.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Comparing canonical paths resolves ".." segments and symbolic links, so an entry such as
	 * "../x" resolves outside the base and is rejected. The separator is appended before the
	 * prefix test so that a sibling such as /data2 is not taken to be inside /data.
	 */
	private static boolean isInsideDirectory(File base, File f) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; a read of 0 bytes just loops again. Both
	 * streams are closed on return, so callers must not reuse them.
	 */
	private final static void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);

		in.close();
		out.close();
	}

	private static ClassLoader createClassLoader()
	{
		// create a class loader for the matching, non-empty files of the library directory

		ArrayList<URL> urlList = new ArrayList<URL>();

		// When this path is not a directory, the loader gets no URLs at all.
		File lib = new File(System.getProperty(decodeString(decodeChars(""))) + "" + decodeString(decodeChars("")));
		if (lib.isDirectory())
		{
			String[] jars = lib.list();
			for (int i = 0; i < jars.length; i++)
			{
				String scanfn = jars[i];
				// Only names ending in one of two suffixes, compared case-insensitively, are
				// considered, and one specific name is excluded unless debugMode is set.
				if (scanfn.toLowerCase().endsWith(decodeString(decodeChars(""))) || scanfn.toLowerCase().endsWith(decodeString(decodeChars(""))))
				{
					try
					{
						if (!scanfn.equalsIgnoreCase(decodeString(decodeChars(""))) || debugMode)
						{
							File fd = new File(lib, scanfn);
							// Zero-length files are skipped, matching doUpdate, which deletes
							// entries that unpacked to zero length.
							if (fd.length() != 0) urlList.add(fd.toURI().toURL());
						}
					}
					catch (IOException e)
					{
						// A file whose URL cannot be formed is reported and left out, while the
						// other files are still added.
						System.err.println(decodeString(decodeChars("")) + scanfn + decodeString(decodeChars("")) + e.getMessage());
					}
				}
			}
		}

		URL[] urls = urlList.toArray(new URL[urlList.size()]);
		return new UpdateClassLoader(urls);
	}

	/**
	 * First step of decoding a string that is stored in encoded form.
	 */
	private static char[] decodeChars(String value)
	{
		// A one-character input has that character XORed with 0x4c; longer inputs pass through
		// unchanged. The array is a new copy from toCharArray, so decodeString may change it in
		// place.
		char[] ca = value.toCharArray();
		if (ca.length == 1)
		{
			ca[0] ^= 0x4c;
		}
		return ca;
	}

	/**
	 * Second step of decoding a string that is stored in encoded form.
	 */
	private static String decodeString(char[] ca)
	{
		// Each character is XORed with one of five fixed keys chosen by its index modulo 5; for
		// example, index 7 gives 7 % 5 = 2 and key 96. Running the same pass twice restores the
		// input.
		for (int i = 0; i < ca.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
				{
					key = 22;
					break;
				}
				case 1 :
				{
					key = 118;
					break;
				}
				case 2 :
				{
					key = 96;
					break;
				}
				case 3 :
				{
					key = 81;
					break;
				}
				default :
				{
					key = 76;
					break;
				}
			}
			ca[i] ^= key;
		}
		return new String(ca).intern();
	}
}
