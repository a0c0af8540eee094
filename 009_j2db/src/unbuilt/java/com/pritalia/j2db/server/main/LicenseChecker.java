/*
 * Computes a server's license state from numbered license entries in a Properties object and
 * tracks unit use against it. The constructor runs loadLicenses, which loads each entry and skips
 * failed loads, invalid entries and repeated ids. In mode 0 it also skips entries refused by a
 * remote activation check. It folds each remaining product type into a status value, a
 * remaining-unit count, a client count and two flags. recordUsage subtracts usage at once and
 * stores it, loadLicenses subtracts stored usages again, and the getters and getStatusMessage
 * expose the result.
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

final class LicenseChecker
{
	/**
	 * Negative status codes share licenseStatus with non-negative unit sums; STATUS_ERROR equals
	 * STATUS_INVALID, so comparisons cannot tell them apart.
	 */
	static final int STATUS_UNLICENSED = -1;
	static final int STATUS_BLOCKED = -2;
	static final int STATUS_INVALID = -4;
	static final int STATUS_EXPIRED = -5;
	static final int STATUS_ERROR = STATUS_INVALID;
	private Properties p = null;
	/**
	 * Holds every entry created, including ones that failed to load or were skipped, which is why
	 * the getters filter by isActive.
	 */
	private List<LicenseEntry> entries;
	private int remainingUnits;
	/**
	 * Either a sum of units added by entries or one of the negative status codes.
	 */
	private int licenseStatus;
	/**
	 * Keyed usage values that survive reloads; loadLicenses subtracts them from each fresh unit
	 * total.
	 */
	private final Map<String, Integer> usages = new HashMap<String, Integer>();
	private boolean baseLicenseFound = false;
	private boolean hasDeveloperLicense = false;
	private int clientCount = 0;
	/**
	 * Filled once by the static initializer; the methods below read indexes 0 through 28.
	 */
	private static final String[] STRINGS;

	// decodes the string table used by this class
	static
	{
		String[] decoded = new String[29];
		String[] target = decoded;
		int slot = 0;
		String encoded = "";
		// Starts at -1 so the first finished string takes the default branch, which stores slot 0
		// and moves to step 0; each later step n stores slot n+1, and step 27 stores slot 28 and
		// publishes the array.
		int nextStep = -1;
		decode : while (true)
		{
			int step = nextStep;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			if (length <= 1)
			{
				phase = 0;
			}
			else
			{
				phase = 1;
			}
			while (true)
			{
				if (phase == 0)
				{
					char[] work = buffer;
					int at = pos;
					while (true)
					{
						char ch = work[at];
						int key;
						// Each character is combined by XOR with one of five fixed keys, chosen by
						// its position modulo 5.
						switch (pos % 5)
						{
							case 0 :
								key = 123;
								break;
							case 1 :
								key = 77;
								break;
							case 2 :
								key = 92;
								break;
							case 3 :
								key = 10;
								break;
							default :
								key = 71;
								break;
						}
						work[at] = (char)(ch ^ key);
						pos++;
						if (limit != 0)
						{
							break;
						}
						work = buffer;
						at = limit;
					}
					phase = 1;
					continue;
				}
				// Once every character is processed the buffer becomes an interned string, and the
				// step number picks its slot.
				if (limit <= pos)
				{
					String value = new String(buffer).intern();
					switch (step)
					{
						case 0 :
							target[slot] = value;
							target = decoded;
							slot = 2;
							encoded = "";
							nextStep = 1;
							continue decode;
						case 1 :
							target[slot] = value;
							target = decoded;
							slot = 3;
							encoded = "";
							nextStep = 2;
							continue decode;
						case 2 :
							target[slot] = value;
							target = decoded;
							slot = 4;
							encoded = "";
							nextStep = 3;
							continue decode;
						case 3 :
							target[slot] = value;
							target = decoded;
							slot = 5;
							encoded = "";
							nextStep = 4;
							continue decode;
						case 4 :
							target[slot] = value;
							target = decoded;
							slot = 6;
							encoded = "";
							nextStep = 5;
							continue decode;
						case 5 :
							target[slot] = value;
							target = decoded;
							slot = 7;
							encoded = "";
							nextStep = 6;
							continue decode;
						case 6 :
							target[slot] = value;
							target = decoded;
							slot = 8;
							encoded = "";
							nextStep = 7;
							continue decode;
						case 7 :
							target[slot] = value;
							target = decoded;
							slot = 9;
							encoded = "";
							nextStep = 8;
							continue decode;
						case 8 :
							target[slot] = value;
							target = decoded;
							slot = 10;
							encoded = "";
							nextStep = 9;
							continue decode;
						case 9 :
							target[slot] = value;
							target = decoded;
							slot = 11;
							encoded = "";
							nextStep = 10;
							continue decode;
						case 10 :
							target[slot] = value;
							target = decoded;
							slot = 12;
							encoded = "";
							nextStep = 11;
							continue decode;
						case 11 :
							target[slot] = value;
							target = decoded;
							slot = 13;
							encoded = "";
							nextStep = 12;
							continue decode;
						case 12 :
							target[slot] = value;
							target = decoded;
							slot = 14;
							encoded = "";
							nextStep = 13;
							continue decode;
						case 13 :
							target[slot] = value;
							target = decoded;
							slot = 15;
							encoded = "";
							nextStep = 14;
							continue decode;
						case 14 :
							target[slot] = value;
							target = decoded;
							slot = 16;
							encoded = "";
							nextStep = 15;
							continue decode;
						case 15 :
							target[slot] = value;
							target = decoded;
							slot = 17;
							encoded = "";
							nextStep = 16;
							continue decode;
						case 16 :
							target[slot] = value;
							target = decoded;
							slot = 18;
							encoded = "";
							nextStep = 17;
							continue decode;
						case 17 :
							target[slot] = value;
							target = decoded;
							slot = 19;
							encoded = "";
							nextStep = 18;
							continue decode;
						case 18 :
							target[slot] = value;
							target = decoded;
							slot = 20;
							encoded = "";
							nextStep = 19;
							continue decode;
						case 19 :
							target[slot] = value;
							target = decoded;
							slot = 21;
							encoded = "";
							nextStep = 20;
							continue decode;
						case 20 :
							target[slot] = value;
							target = decoded;
							slot = 22;
							encoded = "";
							nextStep = 21;
							continue decode;
						case 21 :
							target[slot] = value;
							target = decoded;
							slot = 23;
							encoded = "";
							nextStep = 22;
							continue decode;
						case 22 :
							target[slot] = value;
							target = decoded;
							slot = 24;
							encoded = "";
							nextStep = 23;
							continue decode;
						case 23 :
							target[slot] = value;
							target = decoded;
							slot = 25;
							encoded = "";
							nextStep = 24;
							continue decode;
						case 24 :
							target[slot] = value;
							target = decoded;
							slot = 26;
							encoded = "";
							nextStep = 25;
							continue decode;
						case 25 :
							target[slot] = value;
							target = decoded;
							slot = 27;
							encoded = "";
							nextStep = 26;
							continue decode;
						case 26 :
							target[slot] = value;
							target = decoded;
							slot = 28;
							encoded = "";
							nextStep = 27;
							continue decode;
						case 27 :
							target[slot] = value;
							STRINGS = decoded;
							break decode;
						default :
							target[slot] = value;
							target = decoded;
							slot = 1;
							encoded = "";
							nextStep = 0;
							continue decode;
					}
				}
				phase = 0;
			}
		}
	}


	LicenseChecker(Properties p, int mode)
	{
		this.p = p;
		loadLicenses(mode);
	}

	/**
	 * Rebuilds entries and totals; mode 0 consults canActivateLicense per entry and ends in
	 * STATUS_EXPIRED when no units remain, while mode 1 skips the remote check and requires a base
	 * license.
	 */
	private void loadLicenses(int mode)
	{
		entries = new ArrayList<LicenseEntry>();
		Set<String> licenseIds = new HashSet<String>();

		// count how many license entries
		int entryCount = (Utils.getAsInteger((String)p.get(STRINGS[19])));

		// reset licensing data
		if (entryCount > 0)
		{
			// When the count is zero or negative the previous totals are kept, not cleared.
			licenseStatus = 0;
			remainingUnits = 0;
			clientCount = 0;
			baseLicenseFound = false;
			hasDeveloperLicense = false;
		}

		for (int i = 0; i < entryCount; i++)
		{
			LicenseEntry entry = new LicenseEntry();
			entries.add(entry);
			if (!entry.load(p, i))
			{
				continue;
			}
			// An id is recorded only after its entry proves valid, so the first valid entry with a
			// given id counts and later ones are skipped.
			if (licenseIds.contains(entry.getId()) || !entry.isValid())
			{
				continue;
			}
			licenseIds.add(entry.getId());
			if (mode == 0 && !canActivateLicense(entry.getProduct(), entry.getId(), entry.getProductType()))
			{
				// license not allowed on this server
				continue;
			}

			// Product types that yield a nonzero number add units; any other type falls through to
			// the name comparisons below.
			int licenseUnits = Utils.getAsInteger(entry.getProductType());
			if (licenseUnits != 0)
			{
				// Only the first kind 1 entry is the base license: in mode 1 it adds 4 remaining
				// units and its own units to the status, in mode 0 it only sets the flag; a later
				// kind 1 entry falls to the general branch.
				if (entry.getKind() == 1 && !baseLicenseFound)
				{
					if (remainingUnits < Integer.MAX_VALUE && mode == 1)
					{
						remainingUnits = Math.min(remainingUnits + 4, Integer.MAX_VALUE);
						licenseStatus = Math.min(licenseStatus + licenseUnits, Integer.MAX_VALUE);
					}
					baseLicenseFound = true;
				}
				else if (entry.getKind() == 4)
				{
					// Replaces rather than adds, so the last kind 4 entry decides the client
					// count.
					clientCount = licenseUnits;
				}
				else if (remainingUnits < Integer.MAX_VALUE)
				{
					// Example: entries of 5 and 10 units give status 15 and 15 remaining before
					// usages are subtracted.
					licenseStatus = Math.min(licenseStatus + licenseUnits, Integer.MAX_VALUE);
					remainingUnits = Math.min(remainingUnits + licenseUnits, Integer.MAX_VALUE);
				}
			}
			else if (STRINGS[28].equalsIgnoreCase(entry.getProductType()))
			{
				licenseStatus = Math.min(licenseStatus + 50, Integer.MAX_VALUE);
				remainingUnits = Math.min(remainingUnits + 50, Integer.MAX_VALUE);
			}
			else if (STRINGS[22].equalsIgnoreCase(entry.getProductType()) || STRINGS[24].equalsIgnoreCase(entry.getProductType()) ||
				STRINGS[21].equalsIgnoreCase(entry.getProductType()) || STRINGS[26].equalsIgnoreCase(entry.getProductType()))
			{
				licenseStatus = STATUS_BLOCKED;
				// With remaining units at Integer.MAX_VALUE, the guards above stop later numeric
				// entries from adding units.
				remainingUnits = Integer.MAX_VALUE;
			}
			else if (STRINGS[27].equalsIgnoreCase(entry.getProductType()) || STRINGS[20].equalsIgnoreCase(entry.getProductType()) ||
				STRINGS[23].equalsIgnoreCase(entry.getProductType()))
			{
				hasDeveloperLicense = true;
			}
			else if (STRINGS[25].equalsIgnoreCase(entry.getProductType()))
			{
				clientCount = 10;
			}
			else if (STRINGS[18].equalsIgnoreCase(entry.getProductType()))
			{
				// Same unlimited-units effect as the blocked branch, but with the invalid status.
				licenseStatus = STATUS_INVALID;
				remainingUnits = Integer.MAX_VALUE;
			}
		}

		// Usages are not charged under a blocked or invalid status; otherwise charging stops at
		// zero, so 10 units with usages 4 and 8 leaves 6, then clamps to 0.
		if (licenseStatus != STATUS_BLOCKED && licenseStatus != STATUS_INVALID)
		{
			for (Integer usage : usages.values())
			{
				if (usage.intValue() > 0 && remainingUnits > 0)
				{
					remainingUnits -= usage.intValue();
					if (remainingUnits < 0)
					{
						remainingUnits = 0;
						break;
					}
				}
			}
		}
		// In mode 0 an empty pool, including a first load with no entries, ends loading with
		// STATUS_EXPIRED and -4 units.
		if (mode == 0 && remainingUnits == 0)
		{
			licenseStatus = STATUS_EXPIRED;
			remainingUnits = -4;
			return;
		}
		// Mode 1 without a base entry reports STATUS_UNLICENSED whatever units were gathered.
		if (mode == 1 && !baseLicenseFound)
		{
			licenseStatus = STATUS_UNLICENSED;
			remainingUnits = -4;
		}
	}

	int getRemainingUnits()
	{
		return remainingUnits;
	}

	int getLicenseStatus()
	{
		return licenseStatus;
	}

	/**
	 * Collects products of active entries in properties order; two entries with the same product
	 * add it twice.
	 */
	String[] getActiveProducts()
	{
		List<String> products = new ArrayList<String>();

		for (LicenseEntry entry : entries)
		{
			if (entry.isActive())
			{
				products.add(entry.getProduct());
			}
		}
		return products.toArray(new String[products.size()]);
	}

	/**
	 * Returns the getIndex values of active entries.
	 */
	Set<Integer> getActiveIds()
	{
		Set<Integer> ids = new HashSet<Integer>();

		for (LicenseEntry entry : entries)
		{
			if (entry.isActive())
			{
				ids.add(new Integer(entry.getIndex()));
			}
		}
		return ids;
	}

	/**
	 * Unlicensed and expired statuses use a fixed message; any other status fills a template with
	 * a property value, the status number and a scope text, which blocked, invalid or a status of
	 * exactly 1 replace.
	 */
	String getStatusMessage()
	{
		String message;
		if (licenseStatus != STATUS_UNLICENSED && licenseStatus != STATUS_EXPIRED)
		{
			String trial = (String)p.get(STRINGS[14]);
			String licenseScope = Messages.getString(STRINGS[13]);
			if (licenseStatus == STATUS_BLOCKED)
			{
				licenseScope = Messages.getString(STRINGS[17]);
			}
			if (licenseStatus == STATUS_INVALID)
			{
				licenseScope = Messages.getString(STRINGS[11]);
			}
			else if (licenseStatus == 1)
			{
				licenseScope = Messages.getString(STRINGS[16]);
			}
			message = Messages.getString(STRINGS[12], new Object[] { trial, new Integer(licenseStatus), licenseScope });
		}
		else
		{
			message = Messages.getString(STRINGS[15]);
		}

		return message;
	}

	/**
	 * Values below 1 are neither stored nor charged; each call subtracts the full value even when
	 * the key already held one, while a reload charges only the stored value.
	 */
	void recordUsage(String key, int value)
	{
		if (value < 1)
		{
			return;
		}
		usages.put(key, new Integer(value));

		if (licenseStatus != STATUS_BLOCKED && licenseStatus != STATUS_INVALID)
		{
			// adjust licensing
			if (remainingUnits > 0)
			{
				remainingUnits -= value;
				if (remainingUnits < 0)
				{
					remainingUnits = 0;
				}
			}
		}
	}

	Map<String, Integer> getUsages()
	{
		// Returns a shallow copy so callers cannot change the stored usages.
		return (Map<String, Integer>)((HashMap<String, Integer>)usages).clone();
	}

	/**
	 * Recomputes in mode 0, so every entry goes through the remote activation check again while
	 * stored usages are kept.
	 */
	void reset()
	{
		loadLicenses(0);
	}

	/**
	 * Sends the product, id, type, release number, host name, host address and the third element
	 * of each ServerIdentity address array as JSON to a URL built from the string table.
	 */
	private static boolean canActivateLicense(String productName, String licenseID, String productType)
	{
		String hostAddress = ServerIdentity.getInstance().getHostAddress();
		String hostName = ServerIdentity.getInstance().getHostName();

		Set<String> ips = new HashSet<String>();

		for (String[] ia : ServerIdentity.getInstance().getAddresses())
		{
			ips.add(ia[2]);
		}

		try
		{
			// best effort
			JSONObject object = new JSONObject();
			object.put(STRINGS[8], productName);
			object.put(STRINGS[5], licenseID);
			object.put(STRINGS[2], productType);
			object.put(STRINGS[4], ClientVersion.getReleaseNumber());
			object.put(STRINGS[9], hostName);
			object.put(STRINGS[10], hostAddress);
			JSONArray arr = new JSONArray();
			object.put(STRINGS[3], arr);
			for (String s : ips)
			{
				arr.put(s);
			}
			// The JSON bytes are BASE64-encoded, then URL-encoded, using the charset named in the
			// string table, and appended to the URL.
			byte[] bytes = object.toString().getBytes(STRINGS[6]);

			StringBuilder urlSb = new StringBuilder(STRINGS[7]);
			urlSb.append(STRINGS[0]);
			urlSb.append(STRINGS[1]);
			urlSb.append(URLEncoder.encode(Utils.encodeBASE64(bytes), STRINGS[6]));
			URL url = new URL(urlSb.toString());
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// Only an HTTP 402 response refuses activation; any other code, or any exception such
			// as an unreachable host, returns true.
			int code = connection.getResponseCode();
			if (code == 402) return false;
			connection.disconnect();
		}
		catch (Throwable e)
		{
		}
		return true;
	}

	/**
	 * True after the first kind 1 entry with a nonzero unit value loads; in mode 0 it can be true
	 * even though no units were added.
	 */
	boolean hasBaseLicense()
	{
		return baseLicenseFound;
	}

	boolean hasDeveloperLicense()
	{
		return hasDeveloperLicense;
	}

	/**
	 * Set by the last kind 4 entry or fixed at 10 by one product type; zero on a first load with
	 * neither.
	 */
	int getClientCount()
	{
		return clientCount;
	}
}
