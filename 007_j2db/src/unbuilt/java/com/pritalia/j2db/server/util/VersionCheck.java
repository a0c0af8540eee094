package com.pritalia.j2db.server.util;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.server.importer.AccessStats;
import com.pritalia.j2db.update.Updater;
import com.pritalia.j2db.util.Utils;

import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * Class with methods to check the availability of a new Pritalia version
 * and also methods to download this new version.
 */
public class VersionCheck
{
	private final static String[] encodedStrings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))};

	private static final String baseURL = new StringBuilder(encodedStrings[47]).append(ClientVersion.getMajorVersion()).append(decodeString(decodeChars(
		""))).toString();

	private static String changesText;
	private static int newBuildNumber;
	private static boolean newBuildIsBeta;
	private static int intermediate;

	private static boolean wantsBetaCodeNotifies = false;
	private static boolean updateTest = false; // uses a different version info file
	private static boolean useLocalFiles = false; // if true it reads local files instead of downloading them

	/**
	 * Checks the received version info properties for a release newer than the current one.
	 * The result is kept in changesText, newBuildNumber and newBuildIsBeta.
	 *  
	 * @param props the version info properties
	 * @param userAskedForRerun build number the latest release must be above
	 * @param allowBetaBuilds whether a beta build may be reported
	 * @return true if a new version is available, otherwise false
	 */
	public static boolean checkIfNewVersionAvailable(Properties props, int userAskedForRerun, boolean allowBetaBuilds)
	{
		boolean result = false;
		try
		{
			int latestReleaseBuildNumber = Utils.getAsInteger(props.getProperty(encodedStrings[7]));
			if ((latestReleaseBuildNumber > ClientVersion.getReleaseNumber()) && (userAskedForRerun < latestReleaseBuildNumber))
			{
				String res = props.getProperty(encodedStrings[9] + (ClientVersion.getReleaseNumber() + 1) + encodedStrings[10]);
				newBuildIsBeta = Utils.getAsBoolean(props.getProperty(encodedStrings[9] + (ClientVersion.getReleaseNumber() + 1) +
					encodedStrings[8])); // check if we have a next release
				if (res == null) // no next release info
				{
					res = props.getProperty(encodedStrings[9] + latestReleaseBuildNumber + encodedStrings[10]);
					newBuildIsBeta = Utils.getAsBoolean(props.getProperty(encodedStrings[9] + latestReleaseBuildNumber + encodedStrings[8])); // check current highest release
				}

				if (newBuildIsBeta && allowBetaBuilds == false) result = false;
				else if (res != null)
				{
					changesText = res;
					newBuildNumber = latestReleaseBuildNumber;
					result = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			result = false;
			// changesText can stay null or have old info
			// newBuildNumber can stay 0 or have old info
		}
		return result;
	}

	/**
	 * Loads a version information property file from the internet or from a local file system.
	 * 
	 * @return null if the file can't be found, otherwise the loaded version information.
	 * @throws Exception in case of any other problems
	 */
	public static Properties loadVersionInfoFile() throws Exception
	{
		Properties result = new Properties();
		try
		{
			URL url = null;
			File testFile = null;
			if (useLocalFiles)
			{
				testFile = new File(encodedStrings[6]);
			}
			else if (updateTest) url = new URL(baseURL + encodedStrings[5]);
			else url = new URL(baseURL + encodedStrings[6]);
			InputStream fin = null;
			if (testFile != null) fin = new BufferedInputStream(new FileInputStream(testFile));
			else fin = new BufferedInputStream(url.openStream());
			result.load(fin);
			fin.close();
		}
		catch (FileNotFoundException fnf)
		{
			result = null;
		}
		return result;
	}

	/**
	 * Downloads the file of the given build number (or copies it when local files are used) into the given directory
	 * and writes the build number file next to it. Fails if the directory is not writable.
	 * 
	 * @param pritaliaBuildNumberToBeDownloaded
	 * @param streamListener can be used to get a progress report of the file download
	 * @param localJarFileCopyDir
	 * @throws Exception
	 */
	private static void downloadNewVersionJar(int pritaliaBuildNumberToBeDownloaded, ActionListener streamListener, File localJarFileCopyDir) throws Exception
	{
		if (!localJarFileCopyDir.canWrite())
		{
			System.err.println(encodedStrings[2]);
			throw new IOException(encodedStrings[2]);
		}
		// first get the input stream, so it will fail early if the file is not available.
		InputStream remotePritaliaBinaryVersion = null;
		if (useLocalFiles)
		{
			File linuxPritaliaBinaryVersion = new File(encodedStrings[4] + pritaliaBuildNumberToBeDownloaded);
			remotePritaliaBinaryVersion = new BufferedInputStream(new FileInputStream(linuxPritaliaBinaryVersion));
		}
		else
		{
			remotePritaliaBinaryVersion = (new BufferedInputStream(new URL(baseURL + encodedStrings[4] +
				pritaliaBuildNumberToBeDownloaded).openStream()));
		}

		File outputFile = new File(localJarFileCopyDir, encodedStrings[1]);
		if (outputFile.exists())
		{
			outputFile.delete();
		}

		OutputStream localPritaliaBinaryVersion = new BufferedOutputStream(new FileOutputStream(outputFile));
		Utils.streamCopy(remotePritaliaBinaryVersion, localPritaliaBinaryVersion, streamListener, 50000);
		localPritaliaBinaryVersion.close();
		remotePritaliaBinaryVersion.close();

		File buildNoFile = new File(localJarFileCopyDir, encodedStrings[3]);
		if (buildNoFile.exists())
		{
			buildNoFile.delete();
		}
		OutputStream f = new FileOutputStream(buildNoFile);
		String buildStr = pritaliaBuildNumberToBeDownloaded + encodedStrings[0];
		f.write(buildStr.getBytes());
		f.close();
	}

	/**
	 * Tries the builds above the given pritaliaBuildNumberToBeDownloaded up to lastNewVersion and downloads the first one that is available.
	 * 
	 * @param pritaliaBuildNumberToBeDownloaded
	 * @param lastNewVersion
	 * @param streamListener
	 * @param localJarFileCopyDir
	 * @return the build number that was downloaded, or 0 if none was available.
	 * @throws Exception
	 */
	public static int downloadIncrementalNewVersions(int pritaliaBuildNumberToBeDownloaded, int lastNewVersion, ActionListener streamListener,
		File localJarFileCopyDir) throws Exception
	{
		boolean checkBound = DebugFlags.debugMode == 0;
		for (int i = pritaliaBuildNumberToBeDownloaded + 1; !checkBound || i <= lastNewVersion; i++)
		{
			checkBound = true;
			try
			{
				downloadNewVersionJar(i, streamListener, localJarFileCopyDir);
				return i;
			}
			catch (FileNotFoundException fnf)
			{
				System.out.println(fnf.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Returns the number of a newly (previously checked for availability) available Pritalia major build number.
	 * @see VersionCheck#checkIfNewVersionAvailable(Properties, int, boolean)
	 * @see VersionCheck#getNewBuildIsBeta()
	 * @see VersionCheck#getChangesText()
	 */
	public static int getNewBuildNumber()
	{
		return newBuildNumber;
	}

	/**
	 * If there is a new Pritalia version available with the getNewBuildNumber method, use this method to see if it also a beta version.
	 * @see VersionCheck#getNewBuildNumber()
	 * @see VersionCheck#getChangesText()
	 */
	public static boolean getNewBuildIsBeta()
	{
		return newBuildIsBeta;
	}

	/**
	 * If the checkIfNewVersionAvailable is returning true then you can get the changes log message.
	 * @see VersionCheck#getNewBuildNumber()
	 * @see VersionCheck#getNewBuildIsBeta()
	 * @see VersionCheck#checkIfNewVersionAvailable(Properties, int, boolean)
	 */
	public static String getChangesText()
	{
		return changesText;
	}

	public static void parseArgs(String[] args)
	{
		int flag = DebugFlags.debugMode;
		for (int par = 0; (par == 0 && flag != 0) || (par < args.length); par++)
		{
			String tst = args[par].toLowerCase();
			if (encodedStrings[30].equals(tst))
			{
				useLocalFiles = true;
				if (flag == 0) continue;
			}
			if (encodedStrings[25].equals(tst) || encodedStrings[29].equals(tst))
			{
				wantsBetaCodeNotifies = true;
				if (flag == 0) continue;
			}
			if (encodedStrings[28].equals(tst))
			{
				par++;
				if (par == args.length)
				{
					System.out.println(encodedStrings[27]);
					System.exit(1);
				}
				intermediate = Utils.getAsInteger(args[par]);
				if (flag == 0) continue;
			}
			if (encodedStrings[24].equals(tst))
			{
				updateTest = true;
				if (flag == 0) continue;
			}
			System.out.println(new StringBuilder(encodedStrings[31]).append(tst).append(encodedStrings[26]).toString());

			wantsBetaCodeNotifies = true;
		}

	}

	public static void initLoggingForConsole()
	{
		Properties props = new Properties();
		props.setProperty(encodedStrings[14], encodedStrings[15]);
		props.setProperty(encodedStrings[11], encodedStrings[12]);
		props.setProperty(encodedStrings[20], encodedStrings[19]);
		props.setProperty(encodedStrings[18], encodedStrings[16]);
		props.setProperty(encodedStrings[17], encodedStrings[13]);
		PropertyConfigurator.configure(props);
	}

	/**
	 * Console entry point: checks for a newer version and downloads the builds up to it.
	 * 
	 * @param args the command line arguments
	 */
	public static void main(String[] args) throws Exception
	{
		int flag = DebugFlags.debugMode;

		parseArgs(args);
		initLoggingForConsole();

		System.out.println(encodedStrings[42] + ClientVersion.getReleaseNumber());
		System.out.println(encodedStrings[43] + (updateTest ? encodedStrings[32] : "") + encodedStrings[34]);
		File localJarFileCopyDir = new File(System.getProperty(encodedStrings[46]));

		System.out.println(encodedStrings[41] + localJarFileCopyDir);
		// test early write access
		if (!localJarFileCopyDir.canWrite())
		{
			System.err.println(encodedStrings[2]);
			return;
		}

		if (wantsBetaCodeNotifies)
		{
			System.out.println(encodedStrings[40]);
		}
		if (useLocalFiles)
		{
			System.out.println(encodedStrings[33]);
		}

		System.out.println(encodedStrings[37]);
		Properties props = loadVersionInfoFile();
		boolean newVersionAvailable = false;
		if (props != null)
		{
			if (intermediate == 0)
			{
				newVersionAvailable = checkIfNewVersionAvailable(props, 0, wantsBetaCodeNotifies);
			}
		}

		if (newVersionAvailable == false && intermediate > 0)
		{
			newBuildNumber = intermediate;
			newVersionAvailable = true;
		}

		if (newVersionAvailable)
		{
			if (intermediate == 0)
			{
				System.out.println(
					encodedStrings[45] + newBuildNumber);
			}
			System.out.println();
			if (changesText != null)
			{
				System.out.println(stringRemoveTags(changesText));
			}
			System.out.println();
			int lastDownload = ClientVersion.getReleaseNumber();

			boolean checkFinished = true;
			if (flag != 0)
			{
				AccessStats.accessCount++;
				checkFinished = false;
			}
			while (true)
			{
				if (checkFinished && lastDownload >= newBuildNumber)
				{
					// finished
					break;
				}
				checkFinished = true;

				System.out.println(encodedStrings[44]);
				lastDownload = downloadIncrementalNewVersions(lastDownload, newBuildNumber, null, localJarFileCopyDir);
				if (lastDownload > 0)
				{
					Updater.doUpdate();
					System.out.println(encodedStrings[39] + lastDownload);
					if (flag == 0) continue;
				}
				System.out.println(encodedStrings[35]);
				if (flag == 0) break;
			}
		}
		else
		{
			System.out.println(encodedStrings[36]);
		}
		System.out.println(encodedStrings[38]);
	}

	public static String stringRemoveTags(String input)
	{
		return input.replace(encodedStrings[21], "\n").replaceAll(encodedStrings[23], "").replaceAll(encodedStrings[22], "");
	}

	/**
	 * Downloads and applies the builds above lastBuildNumberInUse until wantedExactBuilt is reached or a download fails.
	 * 
	 * @param extractToFolder the directory the builds are downloaded to
	 * @param lastBuildNumberInUse for starting the download above this build number
	 * @param wantedExactBuilt the build number to update to
	 * @param streamListener
	 * @throws Exception
	 * @return the last build number that was downloaded, or lastBuildNumberInUse if nothing was downloaded
	 */
	public static int updateAppServerFromSerclipse(File extractToFolder, int lastBuildNumberInUse, int wantedExactBuilt, ActionListener streamListener)
		throws Exception
	{
		boolean checkBound = DebugFlags.debugMode == 0;
		newBuildNumber = wantedExactBuilt;

		int lastD = lastBuildNumberInUse;
		int result = lastBuildNumberInUse;
		while (!checkBound || lastD < newBuildNumber)
		{
			checkBound = true;
			lastD = downloadIncrementalNewVersions(lastD, newBuildNumber, streamListener, extractToFolder);
			if (lastD <= 0)
			{
				break;
			}
			Updater.doUpdate(extractToFolder);
			result = lastD;
		}
		return result;
	}

	private static char[] decodeChars(String input)
	{
		char[] chars = input.toCharArray();
		// single character strings get an extra mask
		if (chars.length == 1)
		{
			chars[0] ^= 0x19;
		}
		return chars;
	}

	private static String decodeString(char[] chars)
	{
		for (int i = 0, length = chars.length; i < length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 0x76;
					break;
				case 1 :
					key = 0x25;
					break;
				case 2 :
					key = 0x29;
					break;
				case 3 :
					key = 0x7e;
					break;
				default : // case 4:
					key = 0x19;
			}
			chars[i] ^= (char)key;
		}
		return new String(chars).intern();
	}

}
