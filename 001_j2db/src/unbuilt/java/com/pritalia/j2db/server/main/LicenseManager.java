/*
 * Builds license state from a Properties object by creating, loading and validating a LicenseEntry
 * for each index up to a count property, and skipping repeated key data. In load mode 0 it also
 * asks a remote HTTP endpoint whether each key may be activated. Valid entries add their numeric
 * version to status and remainingCredits, or switch to special states (blocked, unlimited,
 * extended, fixed client limit) when their version matches table strings. Per-user usage in
 * usageCounts is subtracted after every load and by recordUsage, and the three-argument
 * constructor carries it over from an earlier manager.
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

/**
 * Reads the licenses from the server properties and keeps track of credit usage.
 */
final class LicenseManager
{
	/**
	 * Status codes are negative so they stay apart from the summed license versions that status
	 * normally holds; STATUS_UNLIMITED and NO_CREDITS share -4.
	 */
	static final int STATUS_UNLICENSED = -1;
	static final int STATUS_BLOCKED = -2;
	static final int STATUS_UNLIMITED = -4;
	static final int STATUS_EXPIRED = -5;
	static final int NO_CREDITS = -4;

	private Properties config;
	private List<LicenseEntry> entries;
	private boolean hasBaseLicense;
	private boolean hasExtendedLicense;
	private int clientLimit;
	private int status;
	private int remainingCredits;
	/**
	 * Maps each user to their latest use count; the map is kept across reloads and subtracted from
	 * freshly computed credits.
	 */
	private final Map<String, Integer> usageCounts;

	LicenseManager(Properties config, int loadMode)
	{
		this(config, loadMode, null);
	}

	LicenseManager(Properties config, int loadMode, LicenseManager previous)
	{
		this.config = config;
		usageCounts = new HashMap<String, Integer>();
		clientLimit = 0;
		hasBaseLicense = false;
		if (previous != null)
		{
			// Copying earlier usage makes the new manager charge credits already consumed.
			usageCounts.putAll(previous.usageCounts);
		}
		loadLicenses(loadMode);
	}

	/**
	 * @param loadMode the mode used when loading licenses
	 *        0 -- check the activation of each license and expire when no credits remain
	 *        1 -- require a base license, which gives bonus credits
	 */
	private void loadLicenses(int loadMode)
	{
		// Rebuilt on each load, so getValidProductNames and getValidIds reflect only the latest
		// load.
		entries = new ArrayList<LicenseEntry>();
		// Holds key data already accepted, so a key listed twice adds credits only once.
		Set<String> validKeys = new HashSet<String>();
		String countProperty = config.getProperty(strings[28]);
		int licenseCount = Utils.getAsInteger(countProperty);
		boolean ignoreNonActivatedKeys = (ApplicationServer.getFlags() == null);
		// State is cleared only when the count is positive; otherwise values from a previous load
		// stay, which matters for reset.
		if (licenseCount > 0)
		{
			status = 0;
			remainingCredits = 0;
			clientLimit = 0;
			hasBaseLicense = false;
			hasExtendedLicense = false;
		}
		LicenseEntry entry;
		// When flags are present, the first entry is processed before the count is checked.
		for (int i = 0; (i == 0 && !ignoreNonActivatedKeys) || i < licenseCount; i++)
		{
			entry = new LicenseEntry();
			// Every index is kept in entries whether valid or not; the getters filter by isValid.
			entries.add(entry);
			if ((entry.load(config, i) || !ignoreNonActivatedKeys) &&
				!validKeys.contains(entry.getKeyData()) && entry.validate())
			{
				validKeys.add(entry.getKeyData());
				// A key rejected here is already in validKeys and stays valid, so it still appears
				// in getValidProductNames while adding no credits.
				if (loadMode == 0 && !canActivateLicense(entry.getProductName(), entry.getKeyData(), entry.getVersion())
					&& ignoreNonActivatedKeys)
				{
					continue;
				}
				// A version that parses to 0 skips the numeric branch and reaches the
				// named-version checks below.
				int version = Utils.getAsInteger(entry.getVersion());

				// Only the first base license (type 1) gives bonus credits; type 4 sets the client limit.
				if (version != 0)
				{
					if (entry.getType() == 1 && !hasBaseLicense)
					{
						// The bonus applies only in mode 1, so in mode 0 a base license adds
						// nothing; e.g. version 5 in mode 1 from zero gives credits 4 and status
						// 5.
						if (remainingCredits < Integer.MAX_VALUE && loadMode == 1)
						{
							// Base license gives 4 bonus client credits
							remainingCredits = Math.min(remainingCredits + 4, Integer.MAX_VALUE);
							status = Math.min(status + version, Integer.MAX_VALUE);
						}
						hasBaseLicense = true;
						if (ignoreNonActivatedKeys)
						{
							continue;
						}
					}
					if (entry.getType() == 4)
					{
						// Later type-4 entries overwrite the limit set by earlier ones.
						clientLimit = version;
						if (ignoreNonActivatedKeys)
						{
							continue;
						}
					}
					// Once credits sit at Integer.MAX_VALUE (blocked or unlimited), further
					// numeric versions add nothing.
					if (remainingCredits >= Integer.MAX_VALUE)
					{
						continue;
					}
					// For example, two entries with versions 10 and 25 give status 35 and credits
					// 35.
					status = Math.min(status + version, Integer.MAX_VALUE);
					remainingCredits = Math.min(remainingCredits + version, Integer.MAX_VALUE);
					if (ignoreNonActivatedKeys)
					{
						continue;
					}
				}
				if (strings[30].equalsIgnoreCase(entry.getVersion()))
				{
					// A version matching this table entry adds a flat 50 to both.
					status = Math.min(status + 50, Integer.MAX_VALUE);
					remainingCredits = Math.min(remainingCredits + 50, Integer.MAX_VALUE);
					if (ignoreNonActivatedKeys)
					{
						continue;
					}
				}
				if (strings[6].equalsIgnoreCase(entry.getVersion()) ||
					strings[31].equalsIgnoreCase(entry.getVersion()) ||
					strings[32].equalsIgnoreCase(entry.getVersion()) ||
					strings[19].equalsIgnoreCase(entry.getVersion()))
				{
					status = STATUS_BLOCKED;
					remainingCredits = Integer.MAX_VALUE;
					if (ignoreNonActivatedKeys)
					{
						continue;
					}
				}
				if (strings[33].equalsIgnoreCase(entry.getVersion()) ||
					strings[13].equalsIgnoreCase(entry.getVersion()) || strings[14].equalsIgnoreCase(entry.getVersion()))
				{
					hasExtendedLicense = true;
					if (ignoreNonActivatedKeys)
					{
						continue;
					}
				}
				if (strings[16].equalsIgnoreCase(entry.getVersion()))
				{
					// This named version fixes the client limit at 10 regardless of earlier type-4
					// entries.
					clientLimit = 10;
					if (ignoreNonActivatedKeys)
					{
						continue;
					}
				}
				if (strings[29].equalsIgnoreCase(entry.getVersion()))
				{
					status = STATUS_UNLIMITED;
					remainingCredits = Integer.MAX_VALUE;
				}
			}
		}

		// STATUS_UNLIMITED and STATUS_BLOCKED must not recalculate credits
		if (status != STATUS_BLOCKED && status != STATUS_UNLIMITED)
		{
			// Each user's count is subtracted and the total is clamped at 0; e.g. credits 35 with
			// counts 20 and 30 become 15, then 0, and the loop stops.
			Iterator<Integer> i = usageCounts.values().iterator();
			boolean skipFirstCheck = !ignoreNonActivatedKeys;
			while (skipFirstCheck || i.hasNext())
			{
				skipFirstCheck = false;
				int credits = i.next().intValue();
				if (credits > 0 && remainingCredits > 0)
				{
					remainingCredits -= credits;
					if (remainingCredits < 0)
					{
						remainingCredits = 0;
						if (ignoreNonActivatedKeys)
						{
							break;
						}
					}
				}
			}
		}

		// Blocked and unlimited keep Integer.MAX_VALUE credits, so only counted licenses can
		// expire here.
		if (loadMode == 0 && remainingCredits == 0)
		{
			status = STATUS_EXPIRED;
			remainingCredits = NO_CREDITS;
		}

		// Without a base license mode 1 ends unlicensed, even when other entries added credits.
		if (loadMode == 1 && !hasBaseLicense)
		{
			status = STATUS_UNLICENSED;
			remainingCredits = NO_CREDITS;
		}
	}

	int getRemainingCredits()
	{
		return remainingCredits;
	}

	int getStatus()
	{
		return status;
	}

	String[] getValidProductNames()
	{
		List<String> names = new ArrayList<String>();
		boolean skipFirstCheck = ApplicationServer.getFlags() != null;
		for (Iterator<LicenseEntry> i = entries.iterator(); skipFirstCheck || i.hasNext(); skipFirstCheck = false)
		{
			LicenseEntry entry = i.next();
			if (entry.isValid())
			{
				names.add(entry.getProductName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	Set<Integer> getValidIds()
	{
		Set<Integer> names = new HashSet<Integer>();
		boolean skipFirstCheck = ApplicationServer.getFlags() != null;
		for (Iterator<LicenseEntry> i = entries.iterator(); skipFirstCheck || i.hasNext(); skipFirstCheck = false)
		{
			LicenseEntry entry = i.next();
			if (entry.isValid())
			{
				names.add(new Integer(entry.getIndex()));
			}
		}
		return names;
	}

	/**
	 * Builds a message from the status: status 1 and the two special states get their own type
	 * wording, formatted with a config value and the numeric status.
	 */
	String getStatusMessage()
	{
		if ((ApplicationServer.getFlags() != null) || status == STATUS_UNLICENSED || status == STATUS_EXPIRED)
		{
			return Messages.getString(strings[11]);
		}
		String propertyValue = config.getProperty(strings[34]);
		String type = Messages.getString(strings[10]);
		if (status == STATUS_BLOCKED)
		{
			type = Messages.getString(strings[26]);
		}
		else if (status == STATUS_UNLIMITED)
		{
			type = Messages.getString(strings[2]);
		}
		else if (status == 1)
		{
			type = Messages.getString(strings[7]);
		}
		return Messages.getString(strings[18], new Object[] { propertyValue, new Integer(status), type });
	}

	/**
	 * Updates the remaining credits by recording license usage.
	 * @param user the user the usage is recorded for
	 * @param useCount the number of licenses used
	 */
	void recordUsage(String user, int useCount)
	{
		if (useCount < 1)
		{
			return;
		}
		// put replaces the user's earlier count, but credits drop by the full count on each call;
		// two calls of 3 for one user subtract 6 now, while a reload subtracts only 3.
		usageCounts.put(user, new Integer(useCount));
		if (status != STATUS_BLOCKED && status != STATUS_UNLIMITED && remainingCredits > 0)
		{
			remainingCredits -= useCount;
			if (remainingCredits < 0)
			{
				remainingCredits = 0;
			}
		}
	}

	/**
	 * @return a copy of the recorded usage counts.
	 */
	Map<String, Integer> getUsageCounts()
	{
		// Changes made by the caller to the returned map do not reach usageCounts.
		return (Map<String, Integer>)((HashMap)usageCounts).clone();
	}

	/**
	 * Reloads the licenses and recalculates credits.
	 */
	void reset()
	{
		// reset always uses mode 0, so activation checks run again and the mode-1 base-license
		// bonus and unlicensed check do not apply.
		loadLicenses(0);
	}

	/**
	 * Collects the third element of each product entry as an id, sends product, key, version,
	 * release number, MAC address, location and ids as JSON, and refuses only on HTTP 402. Any
	 * other response, or any exception, permits activation.
	 */
	private static boolean canActivateLicense(String productName, String keyData, String version)
	{
		String location = ActivationInfo.getInstance().getLocation();
		int[] applicationServerId = ApplicationServer.getFlags();
		String macAddress = ActivationInfo.getInstance().getMacAddress();
		Set<String> productIds = new HashSet<String>();
		Iterator i = ActivationInfo.getInstance().getProductEntries().iterator();
		boolean skipFirstCheck = applicationServerId != null;
		while (skipFirstCheck || i.hasNext())
		{
			skipFirstCheck = false;
			String[] keys = (String[])i.next();
			productIds.add(keys[2]);
		}
		try
		{
			JSONObject json = new JSONObject();
			json.put(strings[21], productName);
			json.put(strings[1], keyData);
			json.put(strings[17], version);
			json.put(strings[20], ClientVersion.getReleaseNumber());
			json.put(strings[4], macAddress);
			json.put(strings[8], location);
			JSONArray ids = new JSONArray();
			json.put(strings[22], ids);
			skipFirstCheck = applicationServerId != null;
			for (Iterator<String> idIterator = productIds.iterator(); skipFirstCheck || idIterator.hasNext(); skipFirstCheck = false)
			{
				ids.put(idIterator.next());
			}
			byte[] buffer = json.toString().getBytes(strings[23]);
			StringBuilder urlString = new StringBuilder(strings[24]);
			urlString.append(strings[5]);
			urlString.append(strings[25]);
			// Base64 output can contain characters that must be URL-encoded before going into the
			// query.
			urlString.append(URLEncoder.encode(Utils.encodeBASE64(buffer), strings[15]));
			URL licenseUrl = new URL(urlString.toString());
			HttpURLConnection connection = (HttpURLConnection)licenseUrl.openConnection();
			// getResponseCode sends the request and waits for the reply.
			int responseCode = connection.getResponseCode();
			if (responseCode == 402) // 402 Payment Required
			{
				return false;
			}
			connection.disconnect();
		}
		catch (Throwable t)
		{
			// If failed, permit activation.
		}
		return true;
	}

	boolean hasBaseLicense()
	{
		return hasBaseLicense;
	}

	boolean hasExtendedLicense()
	{
		return hasExtendedLicense;
	}

	int getClientLimit()
	{
		return clientLimit;
	}

	/**
	 * Each category is a table prefix plus the major version; validate hashes the category, so a
	 * key matches only one major version.
	 */
	static final String CATEGORY_TYPE_1;
	static final String CATEGORY_DEFAULT;
	static final String CATEGORY_TYPE_3;
	static final String CATEGORY_TYPE_4;
	static final String CATEGORY_TYPE_5;

	private static final String[] strings;

	static
	{
		// Decodes the string table used by this class.
		String[] s = new String[35];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 13;
		int offset = -1;
		int seed = 1;
		boolean lastPart = false;
		while (true)
		{
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			int pos = 0;
			do
			{
				int key;
				switch (pos % 7)
				{
					case 0 :
						key = 55;
						break;
					case 1 :
						key = 10;
						break;
					case 2 :
						key = 6;
						break;
					case 3 :
						key = 32;
						break;
					case 4 :
						key = 17;
						break;
					case 5 :
						key = 31;
						break;
					default :
						key = 69;
						break;
				}
				chars[pos] = (char)(chars[pos] ^ (seed ^ key));
				pos++;
			}
			while (pos < chars.length);
			s[count++] = new String(chars).intern();
			if ((offset += chunkLength) < dataLength)
			{
				chunkLength = data.charAt(offset);
				continue;
			}
			if (lastPart)
			{
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 16;
			offset = -1;
			seed = 40;
			lastPart = true;
		}
		strings = s;
		// These must follow the assignment of strings, since they read the table.
		CATEGORY_TYPE_1 = strings[12] + ClientVersion.getMajorVersion();
		CATEGORY_DEFAULT = strings[0] + ClientVersion.getMajorVersion();
		CATEGORY_TYPE_3 = strings[3] + ClientVersion.getMajorVersion();
		CATEGORY_TYPE_4 = strings[9] + ClientVersion.getMajorVersion();
		CATEGORY_TYPE_5 = strings[27] + ClientVersion.getMajorVersion();
	}
}
