/*
 * Builds a client allowance from numbered license entries held in a Properties object and tracks
 * page consumption against it. The constructor and reset both run loadLicenses, which loads each
 * entry, skips duplicate or invalid product keys, optionally asks a remote service through
 * canActivateLicense, and sums counts into status and remaining. recordUsage stores the latest
 * page count per key and lowers remaining at once; a later reset rebuilds the totals and subtracts
 * every recorded count again. The getters and getStatusMessage read the fields left by the last
 * load.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Computes client counts and status from the license entries.
 */
final class PageCache
{
	static final int NO_LICENSE = -1;
	static final int UNLIMITED = -2;
	static final int INVALID = -4;
	static final int TRIAL_EXPIRED = -5;
	static final int ERROR = -4;

	private Properties properties = null;
	private boolean primary = false;
	private boolean extension = false;
	private int clientCount = 0;
	/**
	 * Either the summed client count of the accepted entries or one of the negative markers above.
	 */
	private int status;
	/**
	 * Allowance left after consumption; Integer.MAX_VALUE stands for unlimited, and INVALID is
	 * stored when the load ends expired or without a primary license.
	 */
	private int remaining;
	private List<LicenseEntry> entries;
	/**
	 * Last recorded page count per key, kept across reloads so reset can subtract it again.
	 */
	private final Map<String, Integer> consumption = new HashMap<String, Integer>();

	/**
	 * Creates PageCache.
	 *
	 * @param properties the properties the license entries are loaded from
	 * @param override mode value (0 or 1) used when evaluating the licenses
	 */
	PageCache(Properties properties, int override)
	{
		this.properties = properties;
		loadLicenses(override);
	}

	private void loadLicenses(int override)
	{
		// Entries are rebuilt on every load, and productKeys is local, so duplicate keys are
		// detected only within one load.
		entries = new ArrayList<LicenseEntry>();
		Set<String> productKeys = new HashSet<String>();

		int entryCount = Utils.getAsInteger((String)properties.get(strings[5]));
		// Counters are cleared only when at least one entry is declared; with zero entries the
		// values from the previous load stay.
		if (entryCount > 0)
		{
			status = 0;
			remaining = 0;
			clientCount = 0;
			primary = false;
			extension = false;
		}

		for (int i = 0; i < entryCount; i++)
		{
			LicenseEntry entry = new LicenseEntry(null);
			// Every entry is kept in the list even when it is skipped below, which is why the
			// product getters filter on isActive.
			entries.add(entry);
			if ((entry.load(properties, i) || ApplicationServer.loopFlag) && !productKeys.contains(entry.getProductKey()) && entry.isValid())
			{
				productKeys.add(entry.getProductKey());
				// allow entry that can be activated online.
				if (override != 0 || canActivateLicense(entry.getProductName(), entry.getProductKey(), entry.getLicenseType()) ||
					ApplicationServer.loopFlag)
				{
					// A numeric license type adds its number; a type that yields 0 falls through
					// to the name comparisons below.
					int count = Utils.getAsInteger(entry.getLicenseType());
					if (count != 0)
					{
						// Only the first kind 1 entry becomes primary; later ones take the last
						// branch and add normally. With override 1 a primary count of 10 adds 10
						// to status but only 4 to remaining; with override 0 it adds nothing.
						if (entry.getLicenseKind() == 1 && !primary)
						{
							primary = true;
							if (remaining < Integer.MAX_VALUE)
							{
								if (override == 1)
								{
									remaining = add(remaining, 4);
									status = add(status, count);
								}
							}
						}
						else if (entry.getLicenseKind() == 4)
						{
							// Kind 4 replaces clientCount and adds nothing to status or remaining.
							clientCount = count;
						}
						else if (remaining < Integer.MAX_VALUE)
						{
							status = add(status, count);
							remaining = add(remaining, count);
						}
					}
					else if (strings[7].equalsIgnoreCase(entry.getLicenseType()))
					{
						int extraCount = 50;
						status = add(status, extraCount);
						remaining = add(remaining, extraCount);
					}
					else if (strings[0].equalsIgnoreCase(entry.getLicenseType()) ||
						strings[1].equalsIgnoreCase(entry.getLicenseType()) ||
						strings[3].equalsIgnoreCase(entry.getLicenseType()) ||
						strings[4].equalsIgnoreCase(entry.getLicenseType()))
					{
						// unlimited clients
						status = UNLIMITED;
						remaining = Integer.MAX_VALUE;
					}
					else if (strings[8].equalsIgnoreCase(entry.getLicenseType()) ||
						strings[9].equalsIgnoreCase(entry.getLicenseType()) ||
						strings[2].equalsIgnoreCase(entry.getLicenseType()))
					{
						extension = true;
					}
					else if (strings[10].equalsIgnoreCase(entry.getLicenseType()))
					{
						clientCount = 10;
					}
					else if (strings[6].equalsIgnoreCase(entry.getLicenseType()))
					{
						status = INVALID;
						remaining = Integer.MAX_VALUE; // unlimited client connections
					}
				}
			}
		}

		// Recorded usage is applied after loading: remaining 20 with counts 8 and 15 becomes 12,
		// then -3, which is clamped to 0 and ends the loop.
		if (status != UNLIMITED && status != INVALID) // no need to calculate usage otherwise
		{
			Iterator<Integer> it = consumption.values().iterator();
			while (it.hasNext())
			{
				Integer value = it.next();
				if (value.intValue() > 0 && remaining > 0)
				{
					remaining -= value.intValue();
					if (remaining < 0)
					{
						remaining = 0;
						break;
					}
				}
			}
		}

		// With override 0, an allowance used up to 0, or one never built, marks the trial as
		// expired.
		if (override == 0 && remaining == 0)
		{
			status = TRIAL_EXPIRED;
			remaining = INVALID;
		}
		if (override == 1 && !primary)
		{
			status = NO_LICENSE;
			remaining = INVALID;
		}
	}

	int getRemaining()
	{
		return remaining;
	}

	int getStatus()
	{
		return status;
	}

	/**
	 * Product names of the active license entries.
	 */
	String[] getProductNames()
	{
		List<String> al = new ArrayList<String>();
		Iterator<LicenseEntry> it = entries.iterator();
		while (it.hasNext())
		{
			LicenseEntry entry = it.next();
			// Only entries whose isActive returns true contribute, in the order they were loaded.
			if (entry.isActive())
			{
				al.add(entry.getProductName());
			}
		}
		return al.toArray(new String[al.size()]);
	}

	/**
	 * Product ids of the active license entries.
	 */
	Set<Integer> getProductIds()
	{
		Set<Integer> productIds = new HashSet<Integer>();
		Iterator<LicenseEntry> it = entries.iterator();
		while (it.hasNext())
		{
			LicenseEntry entry = it.next();
			if (entry.isActive())
			{
				productIds.add(new Integer(entry.getProductId()));
			}
		}
		return productIds;
	}

	String getStatusMessage()
	{
		// The expired and no-license states get a fixed message; the other states fill a template
		// with a property value, the numeric status and a word picked by status.
		if (status == NO_LICENSE || status == TRIAL_EXPIRED)
		{
			return Messages.getString(strings[23]);
		}
		String propertyValue = (String)properties.get(strings[22]);
		String countOrTo = Messages.getString(strings[28]);
		if (status == UNLIMITED) countOrTo = Messages.getString(strings[24]);
		if (status == INVALID)
		{
			countOrTo = Messages.getString(strings[27]);
		}
		if (status == 1) countOrTo = Messages.getString(strings[26]);
		return Messages.getString(strings[25], new Object[] { propertyValue, new Integer(status), countOrTo });
	}

	void recordUsage(String key, int pageCount)
	{
		// Counts below 1 are ignored. A new count replaces the key's old one in the map but is
		// subtracted in full from remaining, so remaining 5 with a count of 8 becomes 0.
		if (pageCount < 1) return;

		consumption.put(key, new Integer(pageCount));
		if (status != UNLIMITED && status != INVALID && remaining > 0)
		{
			remaining -= pageCount;
			if (remaining < 0) remaining = 0;
		}
	}

	Map<String, Integer> getConsumption()
	{
		// Returns a shallow HashMap copy so callers cannot change the recorded usage.
		return (Map<String, Integer>)((HashMap<String, Integer>)consumption).clone();
	}

	/*
	 * Trigger recheck on usage, will reset remaining based on consumption.
	 */
	void reset()
	{
		// Rebuilding with override 0 may run the online check per entry and can end in
		// TRIAL_EXPIRED once consumption uses up the allowance.
		loadLicenses(0);
	}

	private static boolean canActivateLicense(String productname, String name, String key)
	{
		// The request carries the user and company from LicenseManager2 plus the third column of
		// each of its product entries.
		String clientId = LicenseManager2.getInstance().getUserName();
		String companyId = LicenseManager2.getInstance().getCompanyName();

		Set<String> productIds = new HashSet<String>();
		for (String[] element : LicenseManager2.getInstance().getProductEntries())
			productIds.add(element[2]);

		try
		{
			JSONObject obj = new JSONObject();
			obj.put(strings[19], productname);
			obj.put(strings[21], name);
			obj.put(strings[17], key);
			obj.put(strings[11], ClientVersion.getReleaseNumber());
			obj.put(strings[13], companyId);
			obj.put(strings[15], clientId);

			JSONArray array = new JSONArray();
			obj.put(strings[12], array);
			for (String element : productIds)
				array.put(element);

			// The JSON text is encoded with the charset in strings[18], then Base64 and URL
			// encoded, and sent as the tail of a URL built from three table entries.
			byte[] data = obj.toString().getBytes(strings[18]);

			StringBuilder stringBuilder = new StringBuilder(strings[16]);
			stringBuilder.append(strings[14]);
			stringBuilder.append(strings[20]);
			stringBuilder.append(URLEncoder.encode(Utils.encodeBASE64(data), strings[18]));
			// Reading the response code sends the request, which is a GET unless another method is
			// set.
			HttpURLConnection con = (HttpURLConnection)new URL(stringBuilder.toString()).openConnection();
			if (con.getResponseCode() == 402) return false; // only a 402 response rejects the license, other failures are ignored
			con.disconnect();
			return true;
		}
		catch (Throwable t)
		{
			// ignore
		}
		// Reached only when a step in the try block throws, so a network failure still lets the
		// entry count.
		return true;
	}

	boolean isPrimary()
	{
		return this.primary;
	}

	boolean isExtension()
	{
		return this.extension;
	}

	int getClientCount()
	{
		return clientCount;
	}

	private static int add(int a, int b)
	{
		return Math.min(a + b, Integer.MAX_VALUE);
	}

	/**
	 * Table of strings indexed throughout the class, built once when the class loads.
	 */
	private final static String strings[];
	static
	{
		// decode the XOR-obfuscated string table
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int strPos = 0; strPos < encoded.length; strPos++)
		{
			char[] chars = encoded[strPos].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 47 : (i % 5 == 1 ? 68 : (i % 5 == 2 ? 11 : (i % 5 == 3 ? 109 : 76)))));
			}
			// Interning makes equal table entries share a single String instance.
			decoded[strPos] = (new String(chars)).intern();
		}
		strings = decoded;
	}

}
