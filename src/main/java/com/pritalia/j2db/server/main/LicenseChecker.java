/*
 * Works out the client allowance of a server from numbered license entries held in a Properties
 * object and keeps it in step with per-server usage. The constructor and reset both run
 * loadLicenses, which verifies each entry, optionally asks a remote service whether it may be
 * activated, and folds the accepted ones into limit, remaining, extraClients and two feature
 * flags. recordUsage then draws remaining down as servers report connections, and getStatusMessage
 * turns limit into a localized text. The shared usage map survives reloads, so recorded usage is
 * subtracted again on each reset.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.Messages;
import com.pritalia.j2db.util.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LicenseChecker
{

	/**
	 * Negative sentinels stored in limit (and sometimes remaining) so they cannot clash with real
	 * counts; FREE and UNLIMITED_CLIENTS share the value -4, so a test for one also matches the
	 * other.
	 */
	static final int NO_LICENSE = -1, UNLIMITED = -2, FREE = -4, EXPIRED = -5, UNLIMITED_CLIENTS = -4;
	private Properties properties = null;
	private boolean hasBaseLicense = false;
	private boolean hasExtendedFeatures = false;
	private int extraClients = 0;
	private int limit;
	private int remaining;
	/**
	 * Holds every loaded entry, verified or not; the getters below filter by isVerified.
	 */
	private List<ServerLicense> entries;
	private final Map<String, Integer> usage = new HashMap<String, Integer>();

	LicenseChecker(Properties properties, int type)
	{
		this.properties = properties;
		loadLicenses(type);
	}

	private void loadLicenses(int type)
	{
		// Counters are cleared only when at least one entry is configured; with none, values from
		// a previous load stay as they were.
		entries = new ArrayList<ServerLicense>();
		Set<String> verifiedKeys = new HashSet<String>();
		// get license from properties
		int licenseNumber = Utils.getAsInteger((String)properties.get(stringTable[28]));
		if (licenseNumber > 0)
		{
			limit = 0;
			remaining = 0;
			extraClients = 0;
			hasBaseLicense = false;
			hasExtendedFeatures = false;
		}
		for (int i = 0; i < licenseNumber; i++)
		{
			// get license
			ServerLicense entrie = new ServerLicense(null);
			// Added before verification so the list matches the configured indices.
			entries.add(entrie);
			// Each key counts once per load; a repeated key is skipped even when it verifies.
			if (entrie.load(properties, i) && !verifiedKeys.contains(entrie.getLicenseKey()) && entrie.verify())
			{
				verifiedKeys.add(entrie.getLicenseKey());
				if (type == 0 && !canActivateLicense(entrie.getServerName(), entrie.getLicenseKey(), entrie.getUserName()))
				{
					continue;
				}


				// A numeric user name is a client count; a non-numeric one is a named tier handled
				// after this block.
				int count = Utils.getAsInteger(entrie.getUserName());
				if (count != 0)
				{
					// server type 1: base license
					if (entrie.getServerType() == 1 && !hasBaseLicense)
					{
						// upper limit safety check
						if (remaining < Integer.MAX_VALUE && type == 1)
						{
							remaining = Math.min(remaining + 4, Integer.MAX_VALUE);
							limit = Math.min(limit + count, Integer.MAX_VALUE);
						}
						hasBaseLicense = true;
						continue;
					}
					// server type 4: additional concurrent clients
					if (entrie.getServerType() == 4)
					{
						// Overwrites rather than adds, so the last such entry wins.
						extraClients = count;
						continue;
					}
					if (remaining >= Integer.MAX_VALUE) continue;
					limit = Math.min(limit + count, Integer.MAX_VALUE);
					remaining = Math.min(remaining + count, Integer.MAX_VALUE);
					continue;
				}
				// The first named tier found here adds a fixed 50 to both limit and remaining.
				if (stringTable[21].equalsIgnoreCase(entrie.getUserName()))
				{
					limit = Math.min(limit + 50, Integer.MAX_VALUE);
					remaining = Math.min(remaining + 50, Integer.MAX_VALUE);
					continue;
				}
				// Names outside these four fall through to the feature and client tiers; a match
				// on any of them makes the limit unlimited.
				if (!stringTable[24].equalsIgnoreCase(entrie.getUserName()) && !stringTable[23].equalsIgnoreCase(entrie.getUserName())
					&& !stringTable[22].equalsIgnoreCase(entrie.getUserName()) && !stringTable[19].equalsIgnoreCase(entrie.getUserName()))
				{
					if (!stringTable[18].equalsIgnoreCase(entrie.getUserName()) && !stringTable[27].equalsIgnoreCase(entrie.getUserName()) && !stringTable[20].equalsIgnoreCase(entrie.getUserName()))
					{
						if (stringTable[26].equalsIgnoreCase(entrie.getUserName()))
						{
							extraClients = 10;
						}
						else if (stringTable[25].equalsIgnoreCase(entrie.getUserName()))
						{
							limit = UNLIMITED_CLIENTS;
							remaining = Integer.MAX_VALUE;
						}
						continue;
					}
					hasExtendedFeatures = true;
					continue;
				}
				limit = UNLIMITED;
				remaining = Integer.MAX_VALUE;
			}
		}
		if (limit != UNLIMITED && limit != UNLIMITED_CLIENTS)
		{
			// Replays recorded usage against the fresh allowance, clamping at zero; with remaining
			// 10 and usages 3 and 9 it goes 10, 7, -2, then 0.
			for (Integer licenseUsage : usage.values())
			{
				if (licenseUsage.intValue() <= 0 || remaining <= 0) continue;
				remaining -= licenseUsage.intValue();
				if (remaining >= 0) continue;
				remaining = 0;
			}
		}
		// A type 0 load whose allowance is used up is reported as expired.
		if (type == 0 && remaining == 0)
		{
			limit = EXPIRED;
			remaining = UNLIMITED_CLIENTS;
		}
		if (type == 1 && !hasBaseLicense)
		{
			limit = NO_LICENSE;
			remaining = UNLIMITED_CLIENTS;
		}
	}

	int getRemaining()
	{
		return remaining;
	}

	int getLimit()
	{
		return limit;
	}

	String[] getValidNames()
	{
		List<String> names = new ArrayList<String>();
		for (ServerLicense license : entries)
		{
			if (!license.isVerified()) continue;
			names.add(license.getServerName());
		}
		return names.toArray(new String[names.size()]);
	}

	Set<Integer> getLicenseIds()
	{
		Set<Integer> licenseIds = new HashSet<Integer>();
		for (ServerLicense licenses : entries)
		{
			if (!licenses.isVerified()) continue;
			// A set, so licenses sharing an index yield one id.
			licenseIds.add(new Integer(licenses.getServerIndex()));
		}
		return licenseIds;
	}

	String getStatusMessage()
	{
		if (limit == NO_LICENSE || limit == EXPIRED)
		{
			return Messages.getString(stringTable[14]);
		}
		else
		{
			String contactMail = (String)properties.get(stringTable[12]);
			String unlimitedMessage = Messages.getString(stringTable[16]);
			if (limit == UNLIMITED)
			{
				unlimitedMessage = Messages.getString(stringTable[11]);
			}
			if (limit == UNLIMITED_CLIENTS)
			{
				unlimitedMessage = Messages.getString(stringTable[17]);
			}
			// The phrase picked here is the third format argument; the contact property and limit
			// fill the first two.
			if (limit == 1)
			{
				unlimitedMessage = Messages.getString(stringTable[15]);
			}
			return Messages.getString(stringTable[13], new Object[] { contactMail, new Integer(limit), unlimitedMessage });
		}
	}

	void recordUsage(String serverName, int count)
	{
		// Counts below one are ignored and leave any earlier record in place.
		if (count < 1) return;
		// Replaces the server's previous count, but the subtraction below still applies each call;
		// the reload in reset recomputes remaining from the map.
		usage.put(serverName, new Integer(count));
		if (limit != UNLIMITED && limit != UNLIMITED_CLIENTS && remaining > 0)
		{
			remaining -= count;
			if (remaining < 0)
			{
				remaining = 0;
			}
		}
	}

	Map<String, Integer> getUsage()
	{
		// HashMap.clone is shallow, so callers get their own map and cannot change the recorded
		// usage.
		return (Map<String, Integer>)((HashMap<String, Integer>)usage).clone();
	}

	void reset()
	{
		// Always reloads as type 0, whatever type the constructor got.
		loadLicenses(0);
	}

	private static boolean canActivateLicense(String licenseNo, String licenseKey, String cid)
	{
		String ipaddress = ServerIdentity.getInstance().getHostAddress();
		String hostname = ServerIdentity.getInstance().getHostName();
		Set<String> macAddresses = new HashSet<String>();
		for (String[] nn : ServerIdentity.getInstance().getInterfaces())
		{
			// Only the third element of each interface array is sent.
			macAddresses.add(nn[2]);
		}

		try
		{
			JSONObject json = new JSONObject();
			json.put(stringTable[10], licenseNo);
			json.put(stringTable[8], licenseKey);
			json.put(stringTable[7], cid);
			json.put(stringTable[3], ClientVersion.getReleaseNumber());
			json.put(stringTable[0], hostname);
			json.put(stringTable[1], ipaddress);
			JSONArray array = new JSONArray();
			json.put(stringTable[4], array);
			for (String str : macAddresses)
			{
				array.put(str);
			}

			// The JSON text is encoded, Base64'd and URL-encoded into a single query value after
			// the three fixed URI pieces.
			byte[] jsonBytes = json.toString().getBytes(stringTable[2]);

			StringBuffer uri = new StringBuffer(stringTable[6]);
			uri.append(stringTable[9]);
			uri.append(stringTable[5]);

			uri.append(URLEncoder.encode(Utils.encodeBASE64(jsonBytes), stringTable[2]));
			HttpURLConnection con = (HttpURLConnection)new URL(uri.toString()).openConnection();
			// Reading the response code sends the request; only a 402 answer blocks activation.
			if (con.getResponseCode() == 402) return false;
			con.disconnect();
		}
		catch (Throwable e)
		{
			// any failure while checking counts as activatable
		}
		return true;
	}

	boolean hasBaseLicense()
	{
		return hasBaseLicense;
	}

	boolean hasExtendedFeatures()
	{
		return hasExtendedFeatures;
	}

	int getExtraClients()
	{
		return extraClients;
		
	}
	static private final String[] stringTable;
	// the entries are stored masked with a rotating five value XOR key
	static
	{
		String[] orgStringTable = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		for (int index = 0; index < orgStringTable.length; index++)
		{
			char[] chars = orgStringTable[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++)
			{
				int mask;
				// The mask cycles with position, so position 7 uses 7 % 5 = 2, mask 65; applying
				// the same XOR twice restores a char.
				switch (pos % 5)
				{
					case 0:
						mask = 103;
						break;
					case 1:
						mask = 121;
						break;
					case 2:
						mask = 65;
						break;
					case 3:
						mask = 106;
						break;
					default:
						mask = 79;
						break;
				}
				chars[pos] = (char)(chars[pos] ^ mask);
			}
			// Interning lets equal entries share one instance.
			orgStringTable[index] = new String(chars).intern();
		}
		stringTable = orgStringTable;
	}
}
