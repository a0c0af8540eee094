/*
 * Exposes license state from one shared static LicenseChecker, through static queries and the
 * ILicenseManager interface. initAsDeveloper or initAsServer must run first to build that checker
 * from startup Properties. Until one succeeds, the accessors below return fixed fallback values or
 * do nothing. checkRuntime and checkMobile build a separate checker for each call and leave the
 * shared one alone. getServerRegisterHTMLText combines the counts and flags into a message built
 * from the strings table, which decode fills once when the class loads.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.importer.BaseXmlHandler;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.ILicenseManager;
import com.pritalia.j2db.util.Debug;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Facade for license checking
 */
public final class LicenseFacade implements ILicenseManager
{
	/**
	 * These constants are decoded at class load before the strings table below exists, which works
	 * because decode reads only its argument.
	 */
	public static final String PROPERTY_LICENSES_FIELD = decode("");
	public static final String PROPERTY_CODE_FIELD = decode("");
	public static final String URL = decode("");
	public static final String PROPERTY_TOTAL_LICENSES = decode("");
	public static final String PROPERTY_PLATFORM_FIELD = decode("");
	public static final String PROPERTY_LICENSED_PRODUCT_FIELD = decode("");
	public static final String PROPERTY_COMPANY_NAME_FIELD = decode("");

	public static final int LICENSED_CLIENTS_PRODUCT = 0;
	public static final int LICENSED_DEVELOPER_PRODUCT = 1;
	public static final int LICENSED_RUNTIME_PRODUCT = 3;
	public static final int LICENSED_CLUSTER_PRODUCT = 4;
	public static final int LICENSED_MOBILE_PRODUCT = 5;

	/**
	 * Shared by every static accessor, replaced by each successful init call, and null until then.
	 */
	private static LicenseChecker licenseChecker = null;

	/**
	 * Set only by initAsDeveloper, the only code that creates a facade, from the checker's status
	 * message.
	 */
	private String developerRegistrationText; // for developer

	private LicenseFacade()
	{
	}

	@Override
	public String getDeveloperRegistrationText()
	{
		return developerRegistrationText;
	}

	static void eatLicense(String productLabel, int count)
	{
		// With no checker yet, usage is dropped without any error.
		if (licenseChecker != null)
		{
			licenseChecker.recordUsage(productLabel, count);
		}
	}

	public static Map<String, Integer> getEatenLicenses()
	{
		// When uninitialised this returns a new empty mutable map, not one owned by a checker.
		return licenseChecker != null ? licenseChecker.getUsage() : new HashMap<String, Integer>();
	}

	public static int getMaxUserCount()
	{
		// The -4 fallback becomes the text 4 through Math.abs in getServerRegisterHTMLText unless
		// a branch there replaces that text.
		return licenseChecker != null ? licenseChecker.getRemaining() : -4;
	}

	public static int getLicenseCount()
	{
		// The -1 fallback is one of the special counts that getServerRegisterHTMLText handles
		// during server startup.
		return licenseChecker != null ? licenseChecker.getLimit() : -1;
	}

	public static Set<Integer> getValidLicenses()
	{
		return licenseChecker != null ? licenseChecker.getLicenseIds() : null;
	}

	public static ILicenseManager initAsDeveloper(Properties p)
	{
		try
		{
			// The checker is assigned before the facade is built, so if the constructor throws,
			// the previous checker (possibly null) stays in place.
			licenseChecker = new LicenseChecker(p, LICENSED_DEVELOPER_PRODUCT);
			LicenseFacade facade = new LicenseFacade();
			facade.developerRegistrationText = licenseChecker.getStatusMessage();
			return facade;
		}
		catch (Exception ex)
		{
			// The failure is only logged, so callers get null and must check for it.
			Debug.error(ex);
			return null;
		}
	}

	public static void initAsServer(Properties p)
	{
		try
		{
			// Unlike initAsDeveloper this returns nothing, and a failed construction is logged and
			// keeps the earlier checker.
			licenseChecker = new LicenseChecker(p, LICENSED_CLIENTS_PRODUCT);
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	public static String[] getLicenseNames()
	{
		return licenseChecker != null ? licenseChecker.getValidNames() : null;
	}

	public static boolean hasDeveloperLicense()
	{
		return licenseChecker != null ? licenseChecker.hasBaseLicense() : false;
	}

	public static boolean hasUnlimitedWebLicenses()
	{
		return licenseChecker != null ? licenseChecker.hasExtendedFeatures() : false;
	}

	public static int getClusterLicenseCount()
	{
		return licenseChecker != null ? licenseChecker.getExtraClients() : 0;
	}

	public static void recheckASPLicense()
	{
		if (licenseChecker != null) licenseChecker.reset();
	}

	public static boolean checkRuntime(String serverURL, String licenseCode)
	{
		return checkOneClientLicense(serverURL, licenseCode, LICENSED_RUNTIME_PRODUCT);
	}

	public static boolean checkMobile(String serverURL, String licenseCode)
	{
		return checkOneClientLicense(serverURL, licenseCode, LICENSED_MOBILE_PRODUCT);
	}

	/**
	 * Checks a single code against a server URL with a temporary checker. Either argument being
	 * null gives false without building one. Exceptions from the LicenseChecker constructor are
	 * not caught here and reach the caller.
	 */
	private static boolean checkOneClientLicense(String serverURL, String licenseCode, int productId)
	{
		boolean ok = false;
		if (serverURL != null && licenseCode != null)
		{
			Properties p = new Properties();
			p.setProperty(PROPERTY_TOTAL_LICENSES, "");
			p.setProperty(strings[19], serverURL);
			p.setProperty(strings[18], licenseCode);
			p.setProperty(strings[21], "");
			// The product id is written as decimal text, for example "5" for mobile.
			p.setProperty(strings[20], "" + productId);
			LicenseChecker lc = new LicenseChecker(p, productId);
			// Succeeds only when the reported limit is exactly 1, so a larger limit also counts as
			// a failure.
			ok = (lc.getLimit() == 1);
		}
		return ok;
	}

	public static String getServerRegisterHTMLText()
	{
		// A snapshot of the shared flag. It decides below whether a special-count branch stops or
		// falls through to the fallback, and it is written back incremented at the end.
		int obfuscationFlag = ApplicationServer.obfuscationFlag;
		int totalLicenseCount = getLicenseCount();
		int simultaneousClients = getMaxUserCount();
		String licenseCountStr = String.valueOf(totalLicenseCount);
		String rlic = "";
		String extraCStr = String.valueOf(Math.abs(simultaneousClients));
		// Each break keeps the values chosen so far, while leaving the startup branch without a
		// break runs the fallback at the bottom.
		licenseState:
		{
			// Outside server startup, all special counts are skipped and only the fallback runs.
			if (((ApplicationServer)ApplicationServerRegistry.get()).isServerStartup())
			{
				if (totalLicenseCount == -2)
				{
					licenseCountStr = "";
					totalLicenseCount = 1;
					rlic = strings[1];
					extraCStr = strings[14];
					if (obfuscationFlag == 0) break licenseState;
				}
				// With no checker, getLicenseCount gives -1, so during startup this branch shows
				// strings[8] with an empty count, now treated as 1. After the -2 branch the count
				// is already 1, so this test cannot match.
				if (totalLicenseCount == -1)
				{
					licenseCountStr = "";
					totalLicenseCount = 1;
					rlic = strings[8];
					if (obfuscationFlag == 0) break licenseState;
				}
				// Any count other than -5, including the 1 set above, stops here; only -5 with a
				// nonzero flag reaches the fallback.
				if (totalLicenseCount != -5) break licenseState;
				licenseCountStr = "";
				totalLicenseCount = 5;
				extraCStr = "";
				rlic = strings[9];
				if (obfuscationFlag == 0) break licenseState;
			}
			// The fallback counts 1 with a developer license and 0 without, and uses fixed table
			// texts.
			totalLicenseCount = hasDeveloperLicense() ? 1 : 0;
			licenseCountStr = String.valueOf(totalLicenseCount);
			extraCStr = strings[13];
			rlic = strings[16];
		}
		String rlicense = totalLicenseCount == 1 ? "" : "";
		String cli = simultaneousClients == 1 ? "" : "";
		// For example, a count of 0 without unlimited web licenses gives strings[4], while a count
		// of 1 gives strings[5].
		String licenseStatus = !hasUnlimitedWebLicenses() && totalLicenseCount <= 0 ? strings[4] : strings[5];

		// Table pieces and computed values are interleaved in a fixed order, so reordering these
		// appends changes the message.
		StringBuilder mess = new StringBuilder();
		mess.append(strings[17]);
		mess.append(licenseStatus);
		mess.append(strings[0]);
		mess.append(licenseCountStr);
		mess.append(strings[12]);
		mess.append(rlic);
		mess.append(strings[15]);
		mess.append(rlicense);
		mess.append(strings[7]);
		mess.append(rlicense);
		mess.append(" ");
		mess.append(extraCStr);
		mess.append(" ");
		if (hasUnlimitedWebLicenses()) mess.append(strings[11]);
		mess.append(strings[10]);
		mess.append(cli);
		mess.append(strings[2]);
		if (hasUnlimitedWebLicenses()) mess.append(strings[3]);
		mess.append(strings[6]);

		// The shared flag grows by one per call, starting from the value read at the top, but only
		// while BaseXmlHandler.enabled is set.
		if (BaseXmlHandler.enabled) ApplicationServer.obfuscationFlag = ++obfuscationFlag;
		return mess.toString();
	}

	// strings are stored XOR-scrambled with a repeating five value key
	private static String decode(String encoded)
	{
		// Each character is XORed with the key for its index modulo 5; for example, index 7 uses 7
		// % 5 = 2, which is key 52. Applying the same key twice gives back the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 20;
					break;
				case 1 :
					key = 30;
					break;
				case 2 :
					key = 52;
					break;
				case 3 :
					key = 64;
					break;
				default :
					key = 119;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning makes equal decoded texts share one instance.
		return new String(chars).intern();
	}

	/**
	 * Filled once by the static block below, and the methods above read entries 0 to 21 by
	 * position, so the order must not change.
	 */
	private static final String strings[] = new String[22];
	static
	{

		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		strings[13] = decode("");
		strings[14] = decode("");
		strings[15] = decode("");
		strings[16] = decode("");
		strings[17] = decode("");
		strings[18] = decode("");
		strings[19] = decode("");
		strings[20] = decode("");
		strings[21] = decode("");

	}
}
