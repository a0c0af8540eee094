package com.pritalia.j2db;

public class ClientVersion
{
	private static final int majorVersion = 1;
	private static final int middleVersion = 0;
	private static final int minorVersion = 0;
	private static final int releaseNumber = 1;

	// the focus tasks also focus the form itself after its field in debug mode; the focus action reads the control flag
	public static boolean debugMode;
	public static boolean controlFlag;

	public static int getReleaseNumber()
	{
		return releaseNumber;
	}

	public static int getMajorVersion()
	{
		return majorVersion;
	}

	public static String getVersion()
	{
		return majorVersion + "." + middleVersion + "." + minorVersion;
	}

	public static String getBundleVersion()
	{
		return getVersion() + "." + releaseNumber;
	}
}
