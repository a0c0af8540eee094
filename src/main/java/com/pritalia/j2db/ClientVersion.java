package com.pritalia.j2db;

public class ClientVersion
{
	private static final int majorVersion = 1;
	private static final int middleVersion = 0;
	private static final int minorVersion = 0;
	private static final int releaseNumber = 1;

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
