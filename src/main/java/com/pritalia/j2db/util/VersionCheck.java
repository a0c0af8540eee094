/*
 * Drives an incremental update. loadVersionInfoFile reads a properties file from a local file or a
 * URL. checkIfNewVersionAvailable compares its latest build with the running release and stores
 * the build number, beta flag and change text in static fields. downloadIncrementalNewVersions
 * fetches one build after the next into a directory, and Updater.doUpdate is applied after each.
 * parseArgs sets the flags that loading and downloading read, so it has to run first. Property
 * keys, file names and messages come from the encodedStrings table, decoded when the class loads.
 */
package com.pritalia.j2db.util;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.update.Updater;

import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * Checks for a new incremental version and downloads it into a given directory.
 */
public class VersionCheck
{
	/**
	 * Decoded once at class load from two pieces around the client's major version; remote file
	 * names are appended to it.
	 */
	static private final String baseURL = decodeString(decodeChars("")) + ClientVersion.getMajorVersion() + decodeString(decodeChars(""));
	static private String changesText;
	static private int newBuildNumber;
	static private boolean newBuildIsBeta;
	static private int intermediate;
	
	/**
	 * Each entry is decoded once at class load and then read only by position, so inserting or
	 * reordering an entry shifts the meaning of every index used below.
	 */
	static private final String[] encodedStrings = new String[]{
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
	static private boolean wantsBetaCodeNotifies;
	static private boolean updateTest;
	static private boolean useLocalFiles;
	
	/**
	* @param props the version information
	* @param currentBuildNumber the build number that is already present
	* @param wantsBetaNotifies whether beta builds count as new versions
	* @return true if a newer version is available
	*/
	public static boolean checkIfNewVersionAvailable(Properties props, int currentBuildNumber, boolean wantsBetaNotifies)
	{
		try
		{
			int lastest = Utils.getAsInteger(props.getProperty(encodedStrings[14]));
			// The latest build must beat both the running release and the given build; main passes
			// 0, so there only the release counts.
			if (lastest > ClientVersion.getReleaseNumber() && currentBuildNumber < lastest)
			{
				// Keys are prefix, build number and suffix from the table. The build right after
				// the running release is tried first, and the latest build's entries apply only
				// when it has no changes entry: with release 40 and latest 43, build 41's entries
				// are read first.
				String changes = props.getProperty(encodedStrings[13] + (ClientVersion.getReleaseNumber() + 1) + encodedStrings[16]);
				
				newBuildIsBeta = Utils.getAsBoolean(props.getProperty(encodedStrings[13] + (ClientVersion.getReleaseNumber() + 1) + encodedStrings[15]));
				if (changes == null)
				{
					changes = props.getProperty(encodedStrings[13] + lastest + encodedStrings[16]);
					newBuildIsBeta = Utils.getAsBoolean(props.getProperty(encodedStrings[13] + lastest + encodedStrings[15]));
				}
				// newBuildIsBeta already holds the found value even when false is returned here,
				// while changesText and newBuildNumber keep their earlier values.
				if (newBuildIsBeta && !wantsBetaNotifies)
				{
					return false;
				}
				
				if (changes == null)
				{
					return false;
				}
				changesText = changes;
				newBuildNumber = lastest;
				return true;
			}
			
			return false;
			
		}
		catch (Exception e)
		{
			// Any failure, such as a null props, is printed and reported as no new version.
			e.printStackTrace();
		}
		return false;
	}
	
	public static Properties loadVersionInfoFile() throws Exception
	{
		Properties retval = new Properties();
		try
		{
			URL url = null;
			File f = null;
			if (useLocalFiles)
			{
				f = new File(encodedStrings[38]);
			}
			else if (updateTest)
			{
				url = new URL(baseURL + encodedStrings[37]);
			}
			else
			{
				url = new URL(baseURL + encodedStrings[38]);
			}
			BufferedInputStream bis = null;
			if (f != null)
			{
				FileInputStream fis = new FileInputStream(f);
				bis = new BufferedInputStream(fis);
			}
			else
			{
				InputStream is = url.openStream();
				bis = new BufferedInputStream(is);
			}
			retval.load(bis);
			bis.close();
		}
		catch (FileNotFoundException e)
		{
			// A missing file or remote resource gives null, which main treats as no version info;
			// other failures propagate.
			return null;
		}
		return retval;
	}
	
	private static void downloadNewVersionJar(int lastestVersion, ActionListener max, File baseDir) throws Exception
	{
		// Checked before anything is opened, so an unwritable directory fails with an IOException
		// instead of the FileNotFoundException that the caller would take for a missing build.
		if (!baseDir.canWrite())
		{
			System.err.print(encodedStrings[21]);
			throw new IOException(encodedStrings[21]);
		}
		BufferedInputStream bis = null;
		if (useLocalFiles)
		{
			// The build number is appended to the name; a missing source throws
			// FileNotFoundException, which lets downloadIncrementalNewVersions skip that build.
			File f = new File(encodedStrings[20] + lastestVersion);
			FileInputStream fis = new FileInputStream(f);
			bis = new BufferedInputStream(fis);
		}
		else
		{
			InputStream is = new URL(baseURL + encodedStrings[20] + lastestVersion).openStream();
			bis = new BufferedInputStream(is);
		}
		File f2 = new File(baseDir, encodedStrings[18]);
		if (f2.exists()) f2.delete();
		FileOutputStream fos = new FileOutputStream(f2);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		// Copies in 50000 byte chunks; the listener, when not null, hears the running byte count
		// after each.
		Utils.streamCopy(bis, bos, max, 50000);
		bos.close();
		bis.close();
		
		File txtFile = new File(baseDir, encodedStrings[17]);
		if (txtFile.exists()) txtFile.delete();
		FileOutputStream fos2 = new FileOutputStream(txtFile);
		fos2.write((lastestVersion + encodedStrings[19]).getBytes());
		fos2.close();
	}
	
	/**
	* @param oldBuildNumber the build number that is already present
	* @param newBuildNumber the highest build number to try
	* @param max listener that follows the download progress
	* @param baseDir the directory to download into
	* @return the downloaded version, or 0 if none was found
	* @throws Exception
	*/
	public static int downloadIncrementalNewVersions(int oldBuildNumber, int newBuildNumber, ActionListener max, File baseDir) throws Exception
	{
		// Returns at the first build that downloads: with old 10 and new 13, when 11 is missing
		// and 12 exists, 12 is returned and the caller's next pass starts at 13. Any failure other
		// than FileNotFoundException propagates and ends the search.
		for (int i = oldBuildNumber + 1; i <= newBuildNumber; i++)
		{
			try
			{
				downloadNewVersionJar(i, max, baseDir);
				return i;
			}
			catch (FileNotFoundException e)
			{
				// no file for this version found, try the next version
				System.out.print(e.getMessage());
			}
		}
		// Also reached when old is not below new, since the loop then never runs.
		return 0;
		
	}
	
	public static int getNewBuildNumber()
	{
		return newBuildNumber;
	}
	
	public static boolean getNewBuildIsBeta()
	{
		return newBuildIsBeta;
	}
	
	public static String getChangesText()
	{
		return changesText;
	}
	
	public static void parseArgs(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			// Arguments are lowercased, so a table entry with an upper case letter can never
			// match.
			String k = args[i].toLowerCase();
			
			if (encodedStrings[44].equals(k))
			{
				useLocalFiles = true;
			}
			else if (encodedStrings[40].equals(k) || encodedStrings[41].equals(k))
			{
				wantsBetaCodeNotifies = true;
			}
			else if (encodedStrings[43].equals(k))
			{
				// The option takes the next argument as a build number: without one the process
				// exits with status 1, and an unparseable number becomes 0, which main treats as
				// no intermediate build.
				i++;
				if (i == args.length)
				{
					System.out.println(encodedStrings[45]);
					System.exit(1);
				}
				intermediate = Utils.getAsInteger(args[i]);
			}
			else if (encodedStrings[46].equals(k))
			{
				updateTest = true;
			}
			else
			{
				System.out.println(encodedStrings[42] + k + encodedStrings[39]);
				wantsBetaCodeNotifies = true;
			}
		}
	}
	
	public static void initLoggingForConsole()
	{
		Properties props = new Properties();
		props.setProperty(encodedStrings[4], encodedStrings[6]);
		props.setProperty(encodedStrings[2], encodedStrings[9]);
		props.setProperty(encodedStrings[1], encodedStrings[0]);
		props.setProperty(encodedStrings[7], encodedStrings[5]);
		props.setProperty(encodedStrings[3], encodedStrings[8]);
		PropertyConfigurator.configure(props);
	}
	
	public static void main(String[] args) throws Exception
	{
		parseArgs(args);
		
		initLoggingForConsole();
		System.out.println(encodedStrings[34] + ClientVersion.getReleaseNumber());
		System.out.println(encodedStrings[23] + (updateTest ? encodedStrings[31] : "") + encodedStrings[24]);
		
		
		// System.getProperty rejects an empty key with IllegalArgumentException, so an empty name
		// skips the lookup and the working directory is used.
		String dir = encodedStrings[36].length() == 0 ? null : System.getProperty(encodedStrings[36]);
		File baseDir = new File(dir != null ? dir : new File("").getAbsolutePath()); // no directory named: the working directory
		System.out.println(encodedStrings[29] + baseDir);
		if (!baseDir.canWrite())
		{
			System.err.println(encodedStrings[21]);
			return;
		}
		
		if (wantsBetaCodeNotifies)
		{
			System.out.println(encodedStrings[27]);
		}
		if (useLocalFiles)
		{
			System.out.println(encodedStrings[28]);
		}
		System.out.println(encodedStrings[30]);
		Properties props = VersionCheck.loadVersionInfoFile();
		boolean newVersionAvailable = false;
		if (props != null)
		{
			newVersionAvailable = checkIfNewVersionAvailable(props, 0, wantsBetaCodeNotifies);
		}
		// A build given on the command line becomes the target only when the version file offered
		// nothing newer.
		if (newVersionAvailable == false && intermediate > 0)
		{
			newBuildNumber = intermediate;
			newVersionAvailable = true;
		}
		
		if (newVersionAvailable)
		{
			if (intermediate == 0)
			{
				System.out.println(encodedStrings[35] + newBuildNumber);
			}
			System.out.println();
			if (changesText != null) System.out.println(stringRemoveTags(changesText));
			System.out.println();
			int currentBuildNumber = ClientVersion.getReleaseNumber();
			// Each pass downloads the next available build, applies it and continues from it: with
			// release 10 and target 13 where only 12 and 13 exist, the passes fetch 12 and then
			// 13. A pass that finds nothing ends the loop.
			while (currentBuildNumber < newBuildNumber)
			{
				System.out.println(encodedStrings[26]);
				currentBuildNumber = downloadIncrementalNewVersions(currentBuildNumber, newBuildNumber, null, baseDir);
				if (currentBuildNumber <= 0)
				{
					System.out.println(encodedStrings[32]);
					break;
				}
				else
				{
					// Applied before the next download, which writes to the same file name.
					Updater.doUpdate();
					System.out.println(encodedStrings[33] + currentBuildNumber);
				}
			}
		}
		else
		{
			System.out.println(encodedStrings[25]);
		}
		
		System.out.println(encodedStrings[22]);
	}
	
	public static String stringRemoveTags(String s)
	{
		// The first replacement is literal, and the other two treat their table entries as regular
		// expressions; a null s throws NullPointerException.
		return s.replace(encodedStrings[12], "\n").replaceAll(encodedStrings[11], "").replaceAll(encodedStrings[10], "");
	}
	
	public static int updateAppServerFromSerclipse(File baseDir, int oldApplicationVersion, int newBuildNr) throws Exception
	{
		// Sets the shared static field, so getNewBuildNumber returns this target afterwards.
		VersionCheck.newBuildNumber = newBuildNr;
		int currentBuildNumber = oldApplicationVersion;
		int maxProcessedBuildNumber = oldApplicationVersion;
		while (currentBuildNumber < newBuildNumber)
		{
			currentBuildNumber = VersionCheck.downloadIncrementalNewVersions(currentBuildNumber, newBuildNumber, null, baseDir);
			if (currentBuildNumber <= 0)
			{
				break;
			}
			else
			{
				Updater.doUpdate(baseDir);
				maxProcessedBuildNumber = currentBuildNumber;
			}
		}
		
		return maxProcessedBuildNumber;
	}
	
	/**
	 * Arrays of two or more characters are returned unchanged; a single character gets its lowest bit flipped.
	 */
	private static final char[] decodeChars(String string)
	{
		char[] chars = string.toCharArray();
		if (chars.length == 0) return chars; // the encoded text is empty: it stays empty
		int length;
		do
		{
			length = chars.length;
			if (length >= 2)
			{
				return chars;
			}
		}
		while (length == 0);
		chars[0] ^= 1;
		return chars;
	}
	
	/**
	 * XORs every character with a repeating five value key.
	 */
	private static final String decodeString(char[] cArray)
	{
		// Changes cArray in place; XOR with the same key undoes itself, so a second pass restores
		// the input.
		if (cArray.length == 0) return "";
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 32;
					break;
				case 1:
					key = 34;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 91;
					break;
				default:
					key = 1;
					break;
			}
			cArray[i] = (char)(cArray[i] ^ key);
			i++;
		}
		while (i < cArray.length);
		return new String(cArray).intern();
	}
}
