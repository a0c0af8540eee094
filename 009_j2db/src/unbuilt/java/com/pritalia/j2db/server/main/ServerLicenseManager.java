/*
 * Static front for one shared LicenseChecker. initAsServer or initAsDeveloper build it from server
 * properties, and each static query delegates to it or returns a fixed fallback while it is null,
 * for instance before initialization or after a first failed initialization. The static
 * initializer derives the property-name constants and a 22-entry table of text fragments with a
 * per-character XOR loop, and the other methods index that table. checkOneClientLicense builds a
 * throwaway checker to test one serial and leaves the shared one alone. getServerRegisterHTMLText
 * joins table fragments with the current counts into HTML.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.ILicenseManager;
import com.pritalia.j2db.server.xmlimport.AbstractXmlHandler;
import com.pritalia.j2db.util.Debug;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ServerLicenseManager implements ILicenseManager
{
	private static LicenseChecker licenseChecker;

	public static final String URL;

	public static final String PROPERTY_TOTAL_LICENSES;

	public static final String PROPERTY_COMPANY_NAME_FIELD;

	public static final String PROPERTY_LICENSES_FIELD;

	public static final String PROPERTY_CODE_FIELD;

	public static final String PROPERTY_LICENSED_PRODUCT_FIELD;

	public static final String PROPERTY_PLATFORM_FIELD;

	private String developerRegistrationText;
	/**
	 * Slots 18 to 21 serve as property names in checkOneClientLicense, and slots 0 to 17 feed the
	 * HTML text.
	 */
	private static final String[] lookupStrings;
	static
	{
		String[] arrstring = new String[22];
		// the public constants are decoded first, then the lookup strings
		String totalLicenses = null;
		String licensesField = null;
		String platformField = null;
		String codeField = null;
		String companyNameField = null;
		String licensedProductField = null;
		String url = null;
		{
			String string = "";
			// i drives a state machine. It starts at 21, so the seven public constants (states 21
			// to 27) come first. State 27 sets -1, which the default branch stores in slot 0, and
			// states 0 to 20 then fill slots 1 to 21 in turn.
			int i = 21;
			for (;;)
			{
				char[] charArray = string.toCharArray();
				int j = charArray.length;
				for (int k = 0; j > k; ++k)
				{
					// Positions with k % 5 from 0 to 3 take a key from the switch; position 4
					// keeps this initial value.
					int l = 112;
					switch (k % 5)
					{
						case 0:
						{
							l = 110;
							break;
						}
						case 1:
						{
							l = 50;
							break;
						}
						case 2:
						{
							l = 104;
							break;
						}
						case 3:
						{
							l = 119;
							break;
						}
					}
					charArray[k] = (char)(charArray[k] ^ l);
				}
				String string2 = new String(charArray).intern();
				switch (i)
				{
					case 0:
					{
						arrstring[1] = string2;
						string = "";
						i = 1;
						continue;
					}
					case 1:
					{
						arrstring[2] = string2;
						string = "";
						i = 2;
						continue;
					}
					case 2:
					{
						arrstring[3] = string2;
						string = "";
						i = 3;
						continue;
					}
					case 3:
					{
						arrstring[4] = string2;
						string = "";
						i = 4;
						continue;
					}
					case 4:
					{
						arrstring[5] = string2;
						string = "";
						i = 5;
						continue;
					}
					case 5:
					{
						arrstring[6] = string2;
						string = "";
						i = 6;
						continue;
					}
					case 6:
					{
						arrstring[7] = string2;
						string = "";
						i = 7;
						continue;
					}
					case 7:
					{
						arrstring[8] = string2;
						string = "";
						i = 8;
						continue;
					}
					case 8:
					{
						arrstring[9] = string2;
						string = "";
						i = 9;
						continue;
					}
					case 9:
					{
						arrstring[10] = string2;
						string = "";
						i = 10;
						continue;
					}
					case 10:
					{
						arrstring[11] = string2;
						string = "";
						i = 11;
						continue;
					}
					case 11:
					{
						arrstring[12] = string2;
						string = "";
						i = 12;
						continue;
					}
					case 12:
					{
						arrstring[13] = string2;
						string = "";
						i = 13;
						continue;
					}
					case 13:
					{
						arrstring[14] = string2;
						string = "";
						i = 14;
						continue;
					}
					case 14:
					{
						arrstring[15] = string2;
						string = "";
						i = 15;
						continue;
					}
					case 15:
					{
						arrstring[16] = string2;
						string = "";
						i = 16;
						continue;
					}
					case 16:
					{
						arrstring[17] = string2;
						string = "";
						i = 17;
						continue;
					}
					case 17:
					{
						arrstring[18] = string2;
						string = "";
						i = 18;
						continue;
					}
					case 18:
					{
						arrstring[19] = string2;
						string = "";
						i = 19;
						continue;
					}
					case 19:
					{
						arrstring[20] = string2;
						string = "";
						i = 20;
						continue;
					}
					case 20:
					{
						arrstring[21] = string2;
						break;
					}
					case 21:
					{
						totalLicenses = string2;
						string = "";
						i = 22;
						continue;
					}
					case 22:
					{
						licensesField = string2;
						string = "";
						i = 23;
						continue;
					}
					case 23:
					{
						platformField = string2;
						string = "";
						i = 24;
						continue;
					}
					case 24:
					{
						codeField = string2;
						string = "";
						i = 25;
						continue;
					}
					case 25:
					{
						companyNameField = string2;
						string = "";
						i = 26;
						continue;
					}
					case 26:
					{
						licensedProductField = string2;
						string = "";
						i = 27;
						continue;
					}
					case 27:
					{
						url = string2;
						string = "";
						i = -1;
						continue;
					}
					default:
					{
						arrstring[0] = string2;
						string = "";
						i = 0;
						continue;
					}
				}
				// Reached only from state 20, since every other state continues the loop.
				break;
			}
		}
		PROPERTY_TOTAL_LICENSES = totalLicenses;
		PROPERTY_LICENSES_FIELD = licensesField;
		PROPERTY_PLATFORM_FIELD = platformField;
		PROPERTY_CODE_FIELD = codeField;
		PROPERTY_COMPANY_NAME_FIELD = companyNameField;
		PROPERTY_LICENSED_PRODUCT_FIELD = licensedProductField;
		URL = url;
		lookupStrings = arrstring;
		licenseChecker = null;
	}

	/**
	 * Product codes; checkRuntime and checkMobile pass 3 and 5, while the init methods pass 0 and
	 * 1 directly.
	 */
	public static final int LICENSED_CLIENTS_PRODUCT = 0;

	public static final int LICENSED_DEVELOPER_PRODUCT = 1;

	public static final int LICENSED_RUNTIME_PRODUCT = 3;

	public static final int LICENSED_CLUSTER_PRODUCT = 4;

	public static final int LICENSED_MOBILE_PRODUCT = 5;

	/**
	 * For developer
	 */
	private ServerLicenseManager()
	{
	}

	/**
	 * @see com.pritalia.j2db.server.starter.ILicenseManager#getDeveloperRegistrationText()
	 */
	@Override
	public String getDeveloperRegistrationText()
	{
		return developerRegistrationText;
	}

	static void eatLicense(String paramName, int cnt)
	{
		// Usage is dropped until a checker exists.
		if (licenseChecker != null) licenseChecker.recordUsage(paramName, cnt);
	}

	public static Map<String, Integer> getEatenLicenses()
	{
		return licenseChecker != null ? licenseChecker.getUsages() : new HashMap<String, Integer>();
	}

	public static int getMaxUserCount()
	{
		// -4 is the fallback without a checker; getServerRegisterHTMLText prints its absolute
		// value.
		return licenseChecker != null ? licenseChecker.getRemainingUnits() : -4;
	}

	public static int getLicenseCount()
	{
		return licenseChecker != null ? licenseChecker.getLicenseStatus() : -1;
	}

	public static Set<Integer> getValidLicenses()
	{
		return licenseChecker != null ? licenseChecker.getActiveIds() : null;
	}

	public static ILicenseManager initAsDeveloper(Properties serverProperties)
	{
		try
		{
			// The field is assigned only if the constructor returns, so a throwing constructor
			// leaves the previous checker in place. A failure in getStatusMessage afterwards
			// leaves the new checker installed but still returns null.
			licenseChecker = new LicenseChecker(serverProperties, 1);
			ServerLicenseManager serverLicenseManager = new ServerLicenseManager();
			serverLicenseManager.developerRegistrationText = licenseChecker.getStatusMessage();
			return serverLicenseManager;
		}
		catch (Exception e)
		{
			Debug.error(e);
			return null;
		}
	}

	public static void initAsServer(Properties serverProperties)
	{
		try
		{
			// Passes 0 where initAsDeveloper passes 1. On failure the error is logged and the
			// previous checker, possibly null, stays.
			licenseChecker = new LicenseChecker(serverProperties, 0);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	public static String[] getLicenseNames()
	{
		return licenseChecker != null ? licenseChecker.getActiveProducts() : null;
	}


	public static boolean hasDeveloperLicense()
	{
		return licenseChecker != null ? licenseChecker.hasBaseLicense() : false;
	}

	public static boolean hasUnlimitedWebLicenses()
	{
		return licenseChecker != null ? licenseChecker.hasDeveloperLicense() : false;
	}

	public static int getClusterLicenseCount()
	{
		return licenseChecker != null ? licenseChecker.getClientCount() : 0;
	}

	public static void recheckASPLicense()
	{
		if (licenseChecker != null)
		{
			licenseChecker.reset();
		}
	}

	public static boolean checkRuntime(String serial, String companyName)
	{
		return checkOneClientLicense(serial, companyName, 3);
	}

	public static boolean checkMobile(String serial, String companyName)
	{
		return checkOneClientLicense(serial, companyName, 5);
	}

	private static boolean checkOneClientLicense(String serial, String companyName, int productCode)
	{
		// Without both values nothing is checked and the result is false.
		if (serial != null && companyName != null)
		{
			Properties serverProperties = new Properties();
			// The total-licenses key and slot 21 get empty strings. Slots 20, 19 and 18 carry the
			// serial, the company name and the product code, which also goes to the constructor.
			serverProperties.setProperty(ServerLicenseManager.PROPERTY_TOTAL_LICENSES, "");
			serverProperties.setProperty(ServerLicenseManager.lookupStrings[20], serial);
			serverProperties.setProperty(ServerLicenseManager.lookupStrings[19], companyName);
			serverProperties.setProperty(ServerLicenseManager.lookupStrings[21], "");
			serverProperties.setProperty(ServerLicenseManager.lookupStrings[18], String.valueOf(productCode));

			LicenseChecker client = new LicenseChecker(serverProperties, productCode);
			// Only a status of exactly 1 counts as valid.
			if (client.getLicenseStatus() == 1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the HTML text describing the license state of the server
	 * 
	 * @return String the HTML text
	 */
	public static String getServerRegisterHTMLText()
	{
		// Read once, so the whole call uses one value even though the end of this method may flip
		// the shared flag.
		boolean flowFlag = ApplicationServer.flowFlag;
		int cliCount = getLicenseCount();
		int userCount = getMaxUserCount();
		String numberOfLicensesMsg = String.valueOf(cliCount);
		String licensesMsg = "";
		// Math.abs drops the sign, so the -4 fallback from getMaxUserCount prints as 4.
		String userCountText = String.valueOf(Math.abs(userCount));
		licenseText:
		{
			if (((ApplicationServer)ApplicationServerRegistry.get()).isServerStartup())
			{
				//we are in start-up
				if (cliCount == -2)
				{
					// Setting cliCount to 1 makes the following -1 and -5 tests fail, so the else
					// branch leaves the block. This case ends the block whether or not flowFlag is
					// set, and the same holds for -1 below.
					cliCount = 1;
					numberOfLicensesMsg = "";
					licensesMsg = ServerLicenseManager.lookupStrings[10];
					userCountText = ServerLicenseManager.lookupStrings[16];
					if (!flowFlag) break licenseText;
				}
				if (cliCount == -1)
				{
					cliCount = 1;
					numberOfLicensesMsg = "";
					licensesMsg = ServerLicenseManager.lookupStrings[15];
					if (!flowFlag) break licenseText;
				}
				// Only -5 with flowFlag set falls through to the developer-only part, which
				// replaces the texts just chosen. Any count other than -2, -1 and -5 takes the
				// else and keeps the raw counts and an empty licensesMsg.
				if (cliCount == -5)
				{
					cliCount = 5;
					numberOfLicensesMsg = "";
					userCountText = "";
					licensesMsg = ServerLicenseManager.lookupStrings[14];
					if (!flowFlag) break licenseText;
				}
				else
				{
					break licenseText;
				}
			}

			// outside start-up only the developer license is reported
			int devOnlyCnt = hasDeveloperLicense() ? 1 : 0;
			// Also reached outside start-up whatever the counts are; cliCount becomes 1 or 0,
			// which then selects zeroText.
			cliCount = devOnlyCnt;

			numberOfLicensesMsg = String.valueOf(devOnlyCnt);
			userCountText = ServerLicenseManager.lookupStrings[12];
			licensesMsg = ServerLicenseManager.lookupStrings[1];
		}


		String cliPlural = cliCount == 1 ? "" : "";

		String userPlural = userCount == 1 ? "" : "";

		// For example, cliCount 0 without unlimited web licenses picks slot 6; any other case
		// picks slot 2.
		String zeroText = (hasUnlimitedWebLicenses() || cliCount > 0) ? ServerLicenseManager.lookupStrings[2] : ServerLicenseManager.lookupStrings[6];

		StringBuilder sb = new StringBuilder();
		// Fragments and values alternate in a fixed order, so these indexes must match the order
		// in which the static initializer fills the table.
		sb.append(ServerLicenseManager.lookupStrings[9]).append(zeroText).append(ServerLicenseManager.lookupStrings[0]).append(
			numberOfLicensesMsg).append(ServerLicenseManager.lookupStrings[8]).append(licensesMsg).append(ServerLicenseManager.lookupStrings[13]).append(
				cliPlural).append(ServerLicenseManager.lookupStrings[7]).append(cliPlural).append(" ").append(userCountText).append(" ");
		// Slots 11 and 3 appear only when unlimited web licenses are held.
		if (hasUnlimitedWebLicenses()) sb.append(ServerLicenseManager.lookupStrings[11]);

		sb.append(ServerLicenseManager.lookupStrings[4]).append(userPlural).append(ServerLicenseManager.lookupStrings[5]);
		if (hasUnlimitedWebLicenses()) sb.append(ServerLicenseManager.lookupStrings[3]);

		sb.append(ServerLicenseManager.lookupStrings[17]);
		String html = sb.toString();
		// When AbstractXmlHandler.flag is set, each call flips the shared flowFlag, so consecutive
		// calls alternate in how they handle the -5 case.
		if (AbstractXmlHandler.flag) ApplicationServer.flowFlag = !flowFlag;
		return html;
	}
}
