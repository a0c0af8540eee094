/*
 * Turns the numbered client-license entries held in a Properties object into a client allowance:
 * state holds either a license-state code or a licensed client count, and remainingClients holds
 * how many more clients may connect. The constructor and reset both run loadLicenses, which parses
 * each entry into a ClientLicense, skips repeated ids, optionally asks a remote server whether
 * each license may be activated, sums numeric counts, applies keyword counts and then subtracts
 * the clients already recorded in clientCounts. registerClients stores each application type's
 * client count and lowers remainingClients as clients connect, so the getters reflect both the
 * licenses and current usage. Property keys, keywords, message keys and request fields all come
 * from the strings table built in the static initializer.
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

/**
 * This class contains the code that validates client licenses.
 */
final class ClientLicenseManager
{
	/**
	 * Negative constants are license-state codes kept in state; a non-negative state is instead a
	 * client count.
	 */
	static final int STATE_NOT_LICENSED = -1;
	static final int STATE_UNLIMITED = -2;
	static final int STATE_EXPIRED = -4;
	static final int STATE_BLOCKED = -5;
	/**
	 * Shares the value -4 with STATE_EXPIRED, so a test against either constant matches both.
	 */
	static final int STATE_TRIAL_EXPIRED = -4;

	/**
	 * Source of the license entries and the company name; this class only reads it.
	 */
	private Properties pp = null;

	/**
	 * Holds every ClientLicense built during the last load, including ones that failed to load,
	 * were duplicates or were rejected; the name and id getters filter it with isActive.
	 */
	private List<ClientLicense> licenses;
	/**
	 * Maps an application type to the last count registered for it; registerClients stores only
	 * counts of at least 1, and loadLicenses subtracts these values from the allowance.
	 */
	private final Map<String, Integer> clientCounts;

	/**
	 * -1: Invalid license.
	 * -2: Unlimited clients.
	 * -4: Unlimited trial clients.
	 * -5: Blocked license.
	 * rest: # clients
	 */
	private int state;

	/**
	 * Set to Integer.MAX_VALUE by the unlimited and trial keywords; in those states the
	 * subtraction steps in loadLicenses and registerClients are skipped.
	 */
	private int remainingClients;

	/**
	 * Set by the first numeric license of type 1; in mode 1 a load without one ends as
	 * STATE_NOT_LICENSED.
	 */
	private boolean hasStandardLicense = false;
	/**
	 * Set when the count field matches a developer keyword; it changes neither state nor
	 * remainingClients.
	 */
	private boolean hasDeveloperLicense = false;
	/**
	 * Replaced rather than summed, so the last type-4 license or keyword processed decides it; it
	 * is kept apart from state.
	 */
	private int extraClients = 0;


	/**
	 * connectedClientCountInMillis selects a mode: 0 checks each license with the remote server
	 * and blocks when nothing remains, while 1 gives type-1 licenses special handling and requires
	 * one. clientCounts must exist before loadLicenses runs, because the load subtracts its
	 * values.
	 */
	ClientLicenseManager(final Properties pp, int connectedClientCountInMillis)
	{
		this.clientCounts = new HashMap<String, Integer>();
		this.pp = pp;
		loadLicenses(connectedClientCountInMillis);
	}

	/**
	 * Load and validate the client licenses.
	 */
	private void loadLicenses(int connectedClientCountInMillis)
	{
		// Rebuilt on every load, so licenses from an earlier load disappear; the id set guards
		// against counting one license id twice in this load.
		licenses = new ArrayList<ClientLicense>();
		final Set<String> processedClientLicenses = new HashSet<String>();
		// The number of entries is read from pp under the key in strings[23]; entries are then
		// loaded by index from 0 up to that number minus one.
		int clientCountDescriptionsFound = Utils.getAsInteger((String)pp.get(strings[23]));
		// Counters are cleared only when at least one entry is declared; with none, state and the
		// flags keep whatever an earlier load left, which on the first load is 0 and false.
		if (clientCountDescriptionsFound > 0)
		{
			state = 0;
			remainingClients = 0;
			extraClients = 0;
			hasStandardLicense = false;
			hasDeveloperLicense = false;
		}
		for (int i = 0; i < clientCountDescriptionsFound; i++)
		{
			// Each license joins the list before validation, so invalid ones still appear there
			// and are filtered later by isActive.
			ClientLicense license = new ClientLicense(null);
			licenses.add(license);
			// Left to right, the entry must load, have an id not yet seen and be valid; a second
			// entry with the same id is ignored entirely.
			if (license.load(pp, i) &&
				!processedClientLicenses.contains(license.getLicenseId()) && license.isValid())
			{
				// The id is recorded before the server check, so a refused license still causes
				// later entries with the same id to be skipped.
				processedClientLicenses.add(license.getLicenseId());
				// Only mode 0 asks the server; a refusal skips this license without adding
				// clients.
				if (connectedClientCountInMillis == 0 &&
					!canActivateLicense(license.getName(), license.getLicenseId(), license.getNumberOfClients()))
				{
					continue;
				}

				int clientCount = Utils.getAsInteger(license.getNumberOfClients());
				// A parsed count of zero sends control to the keyword checks below.
				if (clientCount != 0)
				{
					// Only the first type-1 license takes this branch; a later type-1 license
					// fails the flag test and is summed like any other type in the last branch.
					if (license.getType() == 1 &&
						!hasStandardLicense /* only use the first one */)
					{
						// In mode 0 a standard license only sets the flag. In mode 1 it adds its
						// full count to state but only 4 to remainingClients, e.g. a 10-client
						// standard license on a fresh load gives state 10 and remainingClients 4.
						if (remainingClients < Integer.MAX_VALUE && (connectedClientCountInMillis == 1))
						{
							remainingClients = Math.min(remainingClients + 4, Integer.MAX_VALUE);
							state = Math.min(state + clientCount, Integer.MAX_VALUE);
						}
						hasStandardLicense = true;
					}
					else if (license.getType() == 4)
					{
						// With two type-4 licenses of 3 and 7 clients, the later one's value
						// stands.
						extraClients = clientCount;
					}
					else if (remainingClients < Integer.MAX_VALUE)
					{
						state = Math.min(state + clientCount, Integer.MAX_VALUE);
						remainingClients = Math.min(remainingClients + clientCount, Integer.MAX_VALUE);
					}
					// A numeric license never reaches the keyword checks.
					continue;
				}

				// Not a plain number so maybe a keyword.
				if (strings[22].equalsIgnoreCase(license.getNumberOfClients()))
				{
					// The keyword in strings[22] adds a fixed 50 to both state and
					// remainingClients.
					state = Math.min(state + 50, Integer.MAX_VALUE);
					remainingClients = Math.min(remainingClients + 50, Integer.MAX_VALUE);
					continue;
				}
				if (strings[26].equalsIgnoreCase(license.getNumberOfClients()) ||
					strings[21].equalsIgnoreCase(license.getNumberOfClients()) ||
					strings[18].equalsIgnoreCase(license.getNumberOfClients()) ||
					strings[25].equalsIgnoreCase(license.getNumberOfClients()))
				{
					// Any of these four keywords makes the allowance unlimited, overriding earlier
					// sums; the guard on remainingClients then keeps later numeric licenses from
					// adding to it.
					state = STATE_UNLIMITED;
					remainingClients = Integer.MAX_VALUE;
					continue;
				}
				if (strings[27].equalsIgnoreCase(license.getNumberOfClients()) ||
					strings[19].equalsIgnoreCase(license.getNumberOfClients()) ||
					strings[20].equalsIgnoreCase(license.getNumberOfClients()))
				{
					// Developer keywords only set the flag.
					hasDeveloperLicense = true;
					continue;
				}
				if (strings[28].equalsIgnoreCase(license.getNumberOfClients()))
				{
					// This keyword sets extraClients to a fixed 10, replacing any earlier value.
					extraClients = 10;
					continue;
				}
				if (strings[24].equalsIgnoreCase(license.getNumberOfClients()))
				{
					// The trial keyword gives an unlimited allowance under STATE_TRIAL_EXPIRED; a
					// count field that matches no keyword leaves every counter unchanged.
					state = STATE_TRIAL_EXPIRED;
					remainingClients = Integer.MAX_VALUE;
				}
			}
		}

		// Already connected clients are charged against a limited allowance. Example:
		// remainingClients 15 and counts of 3 and 4 leave 8; a single count of 20 would go below
		// zero, so it becomes 0 and the loop stops.
		if (state != STATE_UNLIMITED && state != STATE_TRIAL_EXPIRED)
		{
			for (int connectedClientCount : clientCounts.values())
			{
				// Once nothing remains, the remaining entries are skipped.
				if (connectedClientCount > 0 && remainingClients > 0)
				{
					remainingClients = remainingClients - connectedClientCount;
					if (remainingClients < 0)
					{
						remainingClients = 0;
						break;
					}
				}
			}
		}
		// In mode 0 an allowance of zero blocks the server; returning here skips the type-1 check
		// below.
		if ((connectedClientCountInMillis == 0) && (remainingClients == 0))
		{
			state = STATE_BLOCKED;
			remainingClients = STATE_TRIAL_EXPIRED;
			return;
		}
		// In mode 1, lacking a first type-1 license means not licensed, whatever other licenses
		// added.
		if ((connectedClientCountInMillis == 1) && !hasStandardLicense)
		{
			state = STATE_NOT_LICENSED;
			remainingClients = STATE_TRIAL_EXPIRED;
		}

	}

	/**
	 * @return the number of remaining allowed clients.
	 */
	int getRemainingClients()
	{
		// Integer.MAX_VALUE for unlimited and trial states, and -4 after a blocked or unlicensed
		// load.
		return remainingClients;
	}

	/**
	 * @return the license state.
	 */
	int getState()
	{
		// Either one of the STATE_ codes or the summed client count.
		return state;
	}

	/**
	 * @return The names of the valid client licenses.
	 */
	String[] getLicenseNames()
	{
		// Keeps list order and may hold repeated names, while getLicenseIds collapses duplicates
		// in a set.
		List<String> nameList = new ArrayList<String>();
		for (ClientLicense license : licenses)
		{
			if (license.isActive())
			{
				nameList.add(license.getName());
			}
		}
		String[] names = new String[nameList.size()];
		nameList.toArray(names);
		return names;
	}

	/**
	 * @return The ids of the valid client licenses.
	 */
	Set<Integer> getLicenseIds()
	{
		Set<Integer> ids = new HashSet<Integer>();
		for (ClientLicense license : licenses)
		{
			if (license.isActive())
			{
				// Uses getId, which is separate from the getLicenseId string used for duplicate
				// checks during loading.
				ids.add(new Integer(license.getId()));
			}
		}
		return ids;
	}

	/**
	 * @return a status message that you can show to the user.
	 */
	String getStatusMessage()
	{
		// Blocked and unlicensed states both yield one fixed message with no company or count.
		if (state == STATE_NOT_LICENSED || state == STATE_BLOCKED) return Messages.getString(strings[4]);

		String company = (String)pp.get(strings[0]);
		// The type label defaults to strings[3] and is replaced for unlimited, trial and
		// single-client states.
		String type = Messages.getString(strings[3]);
		if (state == STATE_UNLIMITED) type = Messages.getString(strings[6]);
		if (state == STATE_TRIAL_EXPIRED) type = Messages.getString(strings[2]);
		if (state == 1) type = Messages.getString(strings[1]);
		// Arguments are company, state and type label in that order; state is passed as the count
		// even when it holds a negative code.
		return Messages.getString(strings[5], new Object[] { company, new Integer(state), type });
	}

	/**
	 * Register a number of clients that just connected to the application server.
	 * @param applicationType The application type of the new clients.
	 * @param numberOfClients The number of new clients.
	 */
	void registerClients(String applicationType, int numberOfClients)
	{
		// Zero or negative counts are ignored, which keeps every value in clientCounts at 1 or
		// more.
		if (numberOfClients < 1) return;
		// put replaces any earlier count for the same type; a later reset subtracts only the
		// stored values.
		clientCounts.put(applicationType, new Integer(numberOfClients));
		// Unlimited and trial allowances are not decreased, and one already at 0 stays there;
		// otherwise the result is clamped at 0, e.g. 2 remaining minus 5 new clients gives 0.
		if (state != STATE_UNLIMITED && state != STATE_TRIAL_EXPIRED &&
			remainingClients > 0)
		{
			remainingClients = remainingClients - numberOfClients;
			if (remainingClients < 0)
			{
				remainingClients = 0;
			}
		}
	}

	/**
	 * @return a Map of String <=> Integer entries. No entries are returned that have an Integer with a value of zero.
	 * The String is the application type, the Integer the number of connected clients with that type.
	 */
	Map<String, Integer> getClientCounts()
	{
		// Returns a shallow copy, so callers can change the result without touching the internal
		// map.
		return (Map<String, Integer>)((HashMap<String, Integer>)clientCounts).clone();
	}

	/**
	 * Re-runs the load in mode 0, so every license is checked with the server again and the counts
	 * registered so far are charged against the new allowance.
	 */
	void reset()
	{
		loadLicenses(0);
	}

	/**
	 * Tries to contact the licensing server. If contact with that server
	 * cannot be made by any means, by default the license id is accepted.
	 * @param validForClientUsernames the client usernames to validate.
	 * @param licenseId the license id to validate.
	 * @return true if the license is ok or the server could not be reached, false if the server answers with status 402.
	 */
	private static boolean canActivateLicense(String validForClientUsernames, String licenseId, String clientType)
	{
		// Server id, component and registration codes come from the NodeSession singleton; only
		// the third field of each code entry is sent, and the set drops repeats.
		String serverID = NodeSession.getInstance().getServerId();
		String component = NodeSession.getInstance().getComponent();
		Set<String> codes = new HashSet<String>();
		for (String[] code_compSerial : NodeSession.getInstance().getCodes())
		{
			codes.add(code_compSerial[2]);
		}
		try
		{
			// The request holds the three arguments, the client release number, the component, the
			// server id and the code array, under keys taken from strings.
			final JSONObject obj = new JSONObject();
			obj.put(strings[14], validForClientUsernames);
			obj.put(strings[12], licenseId);
			obj.put(strings[7], clientType);
			obj.put(strings[16], ClientVersion.getReleaseNumber());
			obj.put(strings[9], component);
			obj.put(strings[15], serverID);
			final JSONArray arr = new JSONArray();
			obj.put(strings[13], arr);

			for (String code : codes)
			{
				arr.put(code);
			}

			// The JSON text becomes bytes in the charset named by strings[17], then is
			// Base64-encoded and URL-encoded with that same charset and appended as the final part
			// of the URL.
			final byte[] arr1 = obj.toString().getBytes(strings[17]);
			final StringBuilder url = new StringBuilder(strings[10]);
			url.append(strings[8]);
			url.append(strings[11]);
			url.append(URLEncoder.encode(Utils.encodeBASE64(arr1), strings[17]));
			final URL xLic = new URL(url.toString());
			// getResponseCode sends the request and waits for the reply; only status 402 refuses
			// the license, and every other status counts as acceptance.
			final HttpURLConnection conn = (HttpURLConnection)xLic.openConnection();
			if (conn.getResponseCode() == 402/*Payment required*/) return false;
			conn.disconnect();

		}
		catch (Throwable e)
		{
			// Any failure, from building the JSON to network errors, accepts the license, so an
			// unreachable server never stops activation.
			return true;
		}


		return true;
	}


	/**
	 * Read after a load to see whether a first type-1 license was found.
	 */
	boolean hasStandardLicenseFlag()
	{
		return hasStandardLicense;
	}

	boolean hasDeveloperLicenseFlag()
	{
		return hasDeveloperLicense;
	}

	/**
	 * Zero unless a type-4 license or the strings[28] keyword set it.
	 */
	int getExtraClients()
	{
		return extraClients;
	}


	/**
	 * Lookup table indexed throughout the class for property keys, keywords, message keys, JSON
	 * field names, URL parts and the charset name.
	 */
	private static final String[] strings;
	static
	{
		int stringCounter = 0;
		// Entries are filled in order by the blocks below, so entry k comes from the k-th block
		// and moving a block shifts every later index.
		String[] tmpStrings = new String[29];
		String tmpString = ""; //$NON-NLS-1$
		char[] tmpChars;
		int offset;

		// Each character is XORed with one of five key bytes chosen by its position modulo 5;
		// running the same loop twice restores the input.
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		// Interning lets equal entries share one String instance.
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		// Entry 1 is the message key used when state is exactly one client.
		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		// Entry 8 is appended to the URL right after entry 10.
		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		// Entry 12 is the JSON key for the license id.
		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		// Entry 17 names the charset used for both the JSON bytes and the URL encoding.
		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		// Entries 19 and 20 are, with entry 27, the developer keywords.
		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		// Entry 22 is the keyword worth a fixed 50 clients.
		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		// Entry 23 is the property key for the number of license entries.
		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		// Entry 26 is one of the four unlimited keywords.
		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		tmpString = ""; //$NON-NLS-1$
		tmpChars = tmpString.toCharArray();
		for (offset = 0; offset < tmpChars.length; offset++)
		{
			switch (offset % 5)
			{
				case 0 :
					tmpChars[offset] ^= 0x34;
					break;
				case 1 :
					tmpChars[offset] ^= 0x74;
					break;
				case 2 :
					tmpChars[offset] ^= 0x61;
					break;
				case 3 :
					tmpChars[offset] ^= 0x49;
					break;
				default :
					tmpChars[offset] ^= 0x48;
					break;
			}
		}
		tmpStrings[stringCounter++] = new String(tmpChars).intern();

		// Static initialization finishes before any constructor runs, so loadLicenses always reads
		// the table built above.
		strings = tmpStrings;
	}
}
