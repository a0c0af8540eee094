/*
 * Gives the client's bundle version string and orders two dotted version strings part by part.
 */
package com.pritalia.extension;

import com.pritalia.j2db.ClientVersion;

public class VersionStringUtils
{
	public static String getCurrentPritaliaVersion()
	{
		return ClientVersion.getBundleVersion();
	}

	/**
	 * Compares two dotted version strings part by part (numbers numerically).
	 */
	public static int compareVersions(String v1, String v2)
	{
		String[] p1 = v1.split("\\.");
		String[] p2 = v2.split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++)
		{
			// A missing part counts as 0, so "1.0" and "1" compare equal.
			String a = i < p1.length ? p1[i] : "0";
			String b = i < p2.length ? p2[i] : "0";
			int c;
			try
			{
				c = Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
			}
			catch (NumberFormatException e)
			{
				// A part that is not a whole number falls back to string order, so "10a" sorts
				// before "9a".
				c = a.compareTo(b);
			}
			if (c != 0) return c;
		}
		return 0;
	}
}
