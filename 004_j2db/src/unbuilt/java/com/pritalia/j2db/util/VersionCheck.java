/*
 * Checks a published version properties file for a newer release, then downloads the next
 * available build file into the install directory and applies it through Updater. It runs either
 * as a console tool from main or through updateAppServerFromSerclipse. checkIfNewVersionAvailable
 * fills the shared static fields changesText, newBuildNumber and newBuildIsBeta, and the getters
 * and main read them afterwards, so the check must run first. parseArgs sets the static flags that
 * choose local disk or the network, beta notices, the test properties file and a forced
 * intermediate build. The download loop walks build numbers upward, skipping any build whose file
 * is not found.
 */
package com.pritalia.j2db.util;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.updater.Updater;
import com.pritalia.j2db.server.xmlimport.ServerSettings;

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
 * Class to check if there is a new runtime version available.
 */
public class VersionCheck
{
	/**
	 * Assigned in the static block further down. Static initialisers run in source order, so that
	 * block must stay after the string table it reads, or it would index a null array.
	 */
	private static final String baseURL;

	/**
	 * Set only when checkIfNewVersionAvailable returns true; otherwise it keeps its previous
	 * value, which is null in a fresh run.
	 */
	private static String changesText;
	private static int newBuildNumber;
	/**
	 * Written on every check that reaches the lookup, even when the check then returns false.
	 */
	private static boolean newBuildIsBeta;

	// if wantsBetaCodeNotifies == false we don't want to automatically check for new beta builds published
	private static boolean wantsBetaCodeNotifies = false;
	// if updateTest == true we load the test version info instead of the real one
	private static boolean updateTest = false;
	// if useLocalFiles == true we read files from local disk instead of over the network
	private static boolean useLocalFiles = false;

	// (if intermediate > 0) then this is a special run to update to an inbetween version 
	private static int intermediate = 0;

	public static boolean developerToggle;

	/**
	 * Returns true only when the latest release number is above both the running release and
	 * buildNumberToCompare, a change text exists, and the release is not a beta the caller
	 * declined. For example, with running release 10, latest 13 and compare 0, both guards pass
	 * and the entry for release 11 is read first; if that entry is missing, the entry for 13 is
	 * used. Any exception prints a stack trace and yields false.
	 */
	public static boolean checkIfNewVersionAvailable(Properties versionProperties, int buildNumberToCompare, boolean wantsBetaNotifies)
	{
		try
		{
			//find out which is the latest build to check
			String latestVersion = versionProperties.getProperty(obfuscatedStrings[46]);
			int latestVer = Utils.getAsInteger(latestVersion);
			if (latestVer <= ClientVersion.getReleaseNumber()) return false;//already the latest version installed
			if (buildNumberToCompare >= latestVer) return false;//already up to date

			// The text key and the beta key share a prefix and the release number and differ only
			// in their suffix, so both are looked up for the same release.
			String val = versionProperties.getProperty(obfuscatedStrings[44] + (ClientVersion.getReleaseNumber() + 1) + obfuscatedStrings[45]);
			newBuildIsBeta = Utils.getAsBoolean(versionProperties.getProperty(obfuscatedStrings[44] + (ClientVersion.getReleaseNumber() + 1) + obfuscatedStrings[43]));
			if (val == null)
			{// do the largest it is okay to jump to the latest release
				val = versionProperties.getProperty(obfuscatedStrings[44] + latestVer + obfuscatedStrings[45]);
				newBuildIsBeta = Utils.getAsBoolean(versionProperties.getProperty(obfuscatedStrings[44] + latestVer + obfuscatedStrings[43]));
			}

			// A beta release the caller declined is rejected before the null check, so its text is
			// never stored.
			if (newBuildIsBeta && !wantsBetaNotifies) return false;
			if (val == null) return false;
			else
			{
				changesText = val;
				// The target is always the latest release, even when the text came from the entry
				// for the next release.
				newBuildNumber = latestVer;
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads from local disk if useLocalFiles is set, from the test resource under baseURL if
	 * updateTest is set, and otherwise from the normal resource under baseURL; the local file and
	 * the normal resource share one name. Returns null on FileNotFoundException and lets other
	 * exceptions propagate.
	 */
	public static Properties loadVersionInfoFile() throws Exception
	{
		Properties versionProperties = new Properties();
		try
		{
			URL url = null;
			File file = null;
			if (useLocalFiles)
			{
				file = new File(obfuscatedStrings[27]);
			}
			else if (updateTest)
			{
				url = new URL(baseURL + obfuscatedStrings[28]);
			}
			else
			{
				url = new URL(baseURL + obfuscatedStrings[27]);
			}
			BufferedInputStream inputStream = null;
			if (file != null)
			{
				FileInputStream fis = new FileInputStream(file);
				inputStream = new BufferedInputStream(fis);
			}
			else
			{
				InputStream inputBinaryStream = url.openStream();
				inputStream = new BufferedInputStream(inputBinaryStream);
			}
			versionProperties.load(inputStream);
			inputStream.close();
			return versionProperties;
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Refuses an unwritable directory with an IOException. It reads the build file named by a
	 * fixed prefix plus the build number, replaces a fixed-name file in currentLocation with it,
	 * and then writes a marker file holding the number. A FileNotFoundException for a missing
	 * build propagates, and the caller takes it as "try the next number".
	 */
	private static void downloadNewVersionJar(int number, ActionListener progress, File currentLocation) throws Exception
	{
		if (!currentLocation.canWrite())
		{
			System.err.print(obfuscatedStrings[12]);
			throw new IOException(obfuscatedStrings[12]);
		}

		BufferedInputStream inputStream = null;
		if (useLocalFiles)
		{
			File localTmpFile = new File(obfuscatedStrings[42] + number);
			FileInputStream fis = new FileInputStream(localTmpFile);
			inputStream = new BufferedInputStream(fis);
		}
		else
		{
			InputStream inputBinaryStream = new URL(baseURL + obfuscatedStrings[42] + number).openStream();
			inputStream = new BufferedInputStream(inputBinaryStream);
		}
		File newJar = new File(currentLocation, obfuscatedStrings[39]);
		if (newJar.exists())
		{
			// Any previous download is removed before the new one is written, so a stale file
			// never survives.
			newJar.delete();
		}
		FileOutputStream os = new FileOutputStream(newJar);
		BufferedOutputStream bos = new BufferedOutputStream(os);

		Utils.streamCopy(inputStream, bos, progress, 50000);
		bos.close();
		inputStream.close();

		// write a marker file with the downloaded build number
		File newVersionProperties = new File(currentLocation, obfuscatedStrings[40]);
		if (newVersionProperties.exists())
		{
			newVersionProperties.delete();
		}
		FileOutputStream fosface = new FileOutputStream(newVersionProperties);
		fosface.write((number + obfuscatedStrings[41]).getBytes());
		fosface.close();
	}

	/**
	 * Tries from+1, from+2 and so on up to buildNumberToCompare, and stops at the first build that
	 * downloads. Returns that build number, or 0 if none was found. For example, with from 10 and
	 * target 13, if 11 is missing and 12 exists, the result is 12. Exceptions other than
	 * FileNotFoundException escape and end the search.
	 */
	public static int downloadIncrementalNewVersions(int from, int buildNumberToCompare, ActionListener progress, File currentLocation) throws Exception
	{
		// check for all builds in the row
		int count = from + 1;
		boolean some = false;
		while (!some && count <= buildNumberToCompare)
		{
			try
			{
				downloadNewVersionJar(count, progress, currentLocation);
				some = true;
			}
			catch (FileNotFoundException e)
			{
				System.out.print(e.getMessage());
				count++;
			}
		}
		if (some) return count;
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
			// Arguments are lowercased first, so matching ignores case.
			String argument = args[i].toLowerCase();
			if (obfuscatedStrings[20].equals(argument))
			{
				useLocalFiles = true;
			}
			else if (obfuscatedStrings[25].equals(argument) ||
					obfuscatedStrings[22].equals(argument))
			{
				wantsBetaCodeNotifies = true;
			}
			else if (obfuscatedStrings[19].equals(argument))
			{
				// This option consumes the following argument as the intermediate build number and
				// exits with status 1 when none follows.
				i++;
				if (i == args.length)
				{
					System.out.println(obfuscatedStrings[24]);
					System.exit(1);
				}
				intermediate = Utils.getAsInteger(args[i]);
			}
			else if (obfuscatedStrings[23].equals(argument))
			{
				updateTest = true;
			}
			else
			{
				System.out.println(obfuscatedStrings[21]
					+ argument
					+ obfuscatedStrings[26]);
				// An unrecognised argument prints a message and also turns on beta notices.
				wantsBetaCodeNotifies = true;
			}
		}
	}

	/**
	 * Configures log4j from five in-memory properties. When ServerSettings.toggleEnabled is set,
	 * it then sets developerToggle to the negation of the value read on entry.
	 */
	public static void initLoggingForConsole()
	{
		boolean tmp_developerToggle = developerToggle;
		Properties props = new Properties();
		props.setProperty(obfuscatedStrings[30], obfuscatedStrings[33]);
		props.setProperty(obfuscatedStrings[31], obfuscatedStrings[29]);
		props.setProperty(obfuscatedStrings[34], obfuscatedStrings[35]);
		props.setProperty(obfuscatedStrings[38], obfuscatedStrings[36]);
		props.setProperty(obfuscatedStrings[37], obfuscatedStrings[32]);

		PropertyConfigurator.configure(props);
		if (ServerSettings.toggleEnabled)
			developerToggle = !tmp_developerToggle;
	}

	public static void main(String[] args) throws Exception
	{
		// Captured before initLoggingForConsole can flip developerToggle; it decides at the update
		// step whether ServerSettings.toggleEnabled is inverted.
		boolean tmp_developerToggle = developerToggle;
		VersionCheck.parseArgs(args);
		initLoggingForConsole();
		System.out.println(obfuscatedStrings[16]
			+ ClientVersion.getReleaseNumber());
		System.out.println(obfuscatedStrings[10]
			+ (updateTest ? obfuscatedStrings[6] : "")
			+ obfuscatedStrings[11]);

		// The target directory comes from a system property, and the run stops early if that
		// directory is not writable.
		File currentLocation = new File(System.getProperty(obfuscatedStrings[13]));
		System.out.println(obfuscatedStrings[7]
			+ currentLocation);

		if (!currentLocation.canWrite())
		{
			System.err.println(obfuscatedStrings[12]);
			return;
		}
		else
		{
			if (wantsBetaCodeNotifies) System.out.println(obfuscatedStrings[15]);
			if (useLocalFiles) System.out.println(obfuscatedStrings[18]);

			System.out.println(obfuscatedStrings[9]);
			Properties versionProperties = loadVersionInfoFile();
			boolean toUpdate = false;
			if (versionProperties != null)
			{
				// Passing 0 leaves the running release number as the only lower bound.
				toUpdate = VersionCheck.checkIfNewVersionAvailable(versionProperties, 0, wantsBetaCodeNotifies);
			}

			// The intermediate build is used as the target only when the regular check found
			// nothing, so in that case this run has not set changesText and no change text is
			// printed.
			if (!toUpdate && intermediate > 0)
			{// we are forcing an update
				newBuildNumber = intermediate;
				toUpdate = true;
			}

			if (toUpdate)
			{
				if (intermediate == 0)
				{
					System.out.println(obfuscatedStrings[8]
						+ newBuildNumber);
				}
				System.out.println();
				if (VersionCheck.getChangesText() != null)
				{
					String text = VersionCheck.stringRemoveTags(VersionCheck.getChangesText());
					System.out.println(text);
				}
				System.out.println();
				int from = ClientVersion.getReleaseNumber();
				if (tmp_developerToggle)
					ServerSettings.toggleEnabled = !ServerSettings.toggleEnabled;
				// Each pass downloads the next available build above from, applies it, and
				// continues from that number; a result of 0 ends the loop. For example, from 10
				// with target 12, the loop applies 11 and then 12, and then stops.
				while (from < newBuildNumber)
				{
					System.out.println(obfuscatedStrings[5]);
					from = VersionCheck.downloadIncrementalNewVersions(from, newBuildNumber, null, currentLocation);
					if (from > 0)
					{
						Updater.doUpdate();
						System.out.println(obfuscatedStrings[14]
							+ from);
					}
					else
					{
						System.out.println(obfuscatedStrings[17]);
						break;
					}
				}

			}
			else System.out.println(obfuscatedStrings[4]);
		}
		System.out.println(obfuscatedStrings[3]);
	}

	public static String stringRemoveTags(String input)
	{
		// The first pattern is replaced literally with a newline; the next two are treated as
		// regular expressions and removed.
		return input.replace(obfuscatedStrings[1], "\n").replaceAll(obfuscatedStrings[2], "").replaceAll(obfuscatedStrings[0], "");
	}

	/**
	 * Works like the loop in main, but passes currentLocation to Updater.doUpdate. Returns the
	 * last release applied, or currentReleaseNumber if nothing was found. For example, with
	 * current 10 and wanted 12, if 11 is missing and 12 exists, it applies 12 and returns 12.
	 */
	public static int updateAppServerFromSerclipse(File currentLocation, int currentReleaseNumber, int wantedReleaseNumber) throws Exception
	{
		VersionCheck.newBuildNumber = wantedReleaseNumber;
		int from = currentReleaseNumber;
		while (from < wantedReleaseNumber && (from = VersionCheck.downloadIncrementalNewVersions(from, wantedReleaseNumber, null, currentLocation)) > 0)
		{
			Updater.doUpdate(currentLocation);
			currentReleaseNumber = from;
		}

		return currentReleaseNumber;
	}
	
	
	// encoded string constants
	private final static String[] obfuscatedStrings =
	{
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
	};

	static
	{
		// Built once, from a table entry, the client's major version and one more decoded
		// constant.
		baseURL = obfuscatedStrings[47] + ClientVersion.getMajorVersion() + decodeXorString(toXorChars(""));
	}
	
	private static char[] toXorChars(String data)
	{
		char[] chars = data.toCharArray();
		// a single character gets an extra mask
		if (chars.length < 2)
		{
			// A single-character input is masked here and then again in decodeXorString, so its
			// combined key is 0x55 ^ 9 = 0x5C.
			chars[0] = (char)(chars[0] ^ 0x55);
		}
		return chars;
	}
	
	/**
	 * XORs each character in place with a key that repeats every five positions and interns the
	 * result. Index 0 uses 9, index 6 uses 30 and index 5 uses 9 again.
	 */
	private static String decodeXorString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)(chars[i] ^ xorKey(i));
		}
		return new String(chars).intern();
	}

	private static int xorKey(int index)
	{
		// The index is taken modulo 5, so any non-negative index maps to one of the five keys.
		switch (index % 5)
		{
			case 0:
				return 9;
			case 1:
				return 30;
			case 2:
				return 120;
			case 3:
				return 52;
			default:
				return 85;
		}
	}

}
