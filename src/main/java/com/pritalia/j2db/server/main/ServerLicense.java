/*
 * Holds one server license entry read from a Properties set and checks it. load fills the fields
 * from keys built from a table prefix, the server index and a per-field suffix, and picks a driver
 * string from the server type. verify then splits the license key into tokens and sets the
 * verified flag only when two LicenseCodeChecker checks both pass. verify reads the fields that
 * load sets, so load must return true first. The string table is built once when the class
 * initialises.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.util.Utils;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A Server license.
 */
class ServerLicense
{
	private int serverIndex;
	private String serverName;
	private String userName;
	private String licenseKey;
	private String serverUrl;
	private int serverType;
	private String serverDriver;
	/**
	 * Starts false; only verify sets it, and nothing here clears it again.
	 */
	private boolean verified;

	private ServerLicense()
	{
	}

	ServerLicense(ServerLicense other)
	{
		this();
	}

	/**
	 * Returns false as soon as name, user or key is missing, leaving the fields read so far set
	 * and the driver unset. A missing URL does not fail and takes a default from the table.
	 */
	boolean load(Properties props, int sIndex)
	{
		serverIndex = sIndex;
		serverName = (String)props.get(strings[6] + serverIndex + "" + strings[4]);
		userName = (String)props.get(strings[6] + serverIndex + "" + strings[5]);
		licenseKey = (String)props.get(strings[6] + serverIndex + "" + strings[1]);
		serverUrl = (String)props.get(strings[6] + serverIndex + "" + strings[7]);
		serverType = Utils.getAsInteger(props.get(strings[6] + serverIndex + "" + strings[3]));
		if (serverName == null || userName == null || licenseKey == null)
		{
			return false;
		}
		// Types 1, 3, 4 and 5 each select their own table entry; any other value, such as 2, falls
		// to strings[0].
		switch (serverType)
		{
			case 1 :
				serverDriver = strings[9];
				break;
			case 3 :
				serverDriver = strings[11];
				break;
			case 4 :
				serverDriver = strings[2];
				break;
			case 5 :
				serverDriver = strings[8];
				break;
			default :
				serverDriver = strings[0];
		}
		if (serverUrl == null)
		{
			serverUrl = strings[10];
		}
		// Trimming comes after the null checks and defaults, so none of these values is null here.
		serverName = serverName.trim();
		userName = userName.trim();
		licenseKey = licenseKey.trim();
		serverDriver = serverDriver.trim();
		serverUrl = serverUrl.trim();
		return true;
	}

	boolean verify()
	{
		String dayNumberStr = "";
		String codeStr = "";
		String checkKey = "";
		// Throws NullPointerException if load never set licenseKey.
		StringTokenizer st = new StringTokenizer(licenseKey, ""); //$NON-NLS-1$
		if (st.hasMoreElements())
		{
			dayNumberStr = (String)st.nextElement();
		}
		if (st.hasMoreElements())
		{
			codeStr = (String)st.nextElement();
		}
		if (st.hasMoreElements())
		{
			checkKey = (String)st.nextElement();
		}
		// Missing tokens stay as "", so an incomplete key cannot throw below but leaves the checks
		// to decide.
		int code = Utils.getAsInteger(codeStr);
		int checkCode = Utils.getAsInteger(checkKey);
		// The first check ties the first two tokens to the third. The second ties name, user,
		// driver and URL to the second token, so changing any of them breaks the key.
		if (LicenseCodeChecker.checkCode(dayNumberStr + "" + codeStr + "", checkCode) && //$NON-NLS-1$ //$NON-NLS-2$
			LicenseCodeChecker.checkCode(serverName + userName + serverDriver + serverUrl, code))
		{
			verified = true;
		}
		return verified;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getLicenseKey()
	{
		return licenseKey;
	}

	public int getServerType()
	{
		return serverType;
	}

	public boolean isVerified()
	{
		return verified;
	}

	public int getServerIndex()
	{
		return serverIndex;
	}

	// reverses the XOR encoding of the string table entries
	private static String decode(String s)
	{
		// Each char is XORed with a key chosen by its position modulo 5, so the key pattern
		// repeats every five characters; the result is interned.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 63;
					break;
				case 1 :
					key = 100;
					break;
				case 2 :
					key = 1;
					break;
				case 3 :
					key = 31;
					break;
				default :
					key = 73;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Decoded once during class initialisation; load depends on the fixed position of each entry.
	 */
	private static final String[] strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
}
