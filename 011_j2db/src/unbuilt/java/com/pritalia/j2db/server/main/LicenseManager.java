package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.ILicenseManager;
import com.pritalia.j2db.util.Debug;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Just a small wrapper class to postpone loading license objects until a application server instance is really trying to be created
 * (so that this class can be simply referenced and the object creation is done when really needed)
 */
public final class LicenseManager implements ILicenseManager
{
	public static final String URL;

	public static final String PROPERTY_TOTAL_LICENSES;

	public static final String PROPERTY_COMPANY_NAME_FIELD;

	public static final String PROPERTY_LICENSES_FIELD;

	public static final String PROPERTY_CODE_FIELD;

	public static final String PROPERTY_LICENSED_PRODUCT_FIELD;

	public static final String PROPERTY_PLATFORM_FIELD;

	/** the licensed product code for WebClients */
	public static final int LICENSED_CLIENTS_PRODUCT = 0;

	/** the licensed product code for Developer Clients */
	public static final int LICENSED_DEVELOPER_PRODUCT = 1;

	/** the licensed product code for Runtime Clients */
	public static final int LICENSED_RUNTIME_PRODUCT = 3;

	/** the licensed product code for Cluster Clients */
	public static final int LICENSED_CLUSTER_PRODUCT = 4;

	/** the licensed product code for Mobile Clients */
	public static final int LICENSED_MOBILE_PRODUCT = 5;

	private static ClientLicenseManager clientLicenses = null;

	private LicenseManager()
	{
		// uninstantiable
	}

	private String developerRegistrationText;

	@Override
	public String getDeveloperRegistrationText()
	{
		return developerRegistrationText;
	}

	static void eatLicense(String userName, int row)
	{
		if (clientLicenses != null) clientLicenses.registerClients(userName, row);
	}

	public static Map<String, Integer> getEatenLicenses()
	{
		if (clientLicenses != null)
			return clientLicenses.getClientCounts();
		else return new HashMap<String, Integer>();
	}

	/**
	 * Get how many webclients it's allowed to have logged in the webapp (he how many
	 * "core" client licences are registered).
	 * @return the number of webclients allowed to be logged in, or -4 when the licenses are not initialized
	 */
	public static int getMaxUserCount()
	{
		return clientLicenses != null ? clientLicenses.getRemainingClients() : -4;
	}

	/**
	 * returns the number of licenses
	 * @return negative number on license failure, or the number of licenses that can be used
	 */
	public static int getLicenseCount()
	{
		return clientLicenses != null ? clientLicenses.getState() : -1;
	}

	public static Set<Integer> getValidLicenses()
	{
		return clientLicenses != null ? clientLicenses.getLicenseIds() : null;
	}

	public static ILicenseManager initAsDeveloper(Properties properties)
	{
		try
		{
			clientLicenses = new ClientLicenseManager(properties, LICENSED_DEVELOPER_PRODUCT);

			LicenseManager svy = new LicenseManager();
			svy.developerRegistrationText = clientLicenses.getStatusMessage();

			return svy;
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		return null;
	}

	public static void initAsServer(Properties properties)
	{
		try
		{
			clientLicenses = new ClientLicenseManager(properties, LICENSED_CLIENTS_PRODUCT);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	public static String[] getLicenseNames()
	{
		return clientLicenses != null ? clientLicenses.getLicenseNames() : null;
	}

	public static boolean hasDeveloperLicense()
	{
		return clientLicenses != null ? clientLicenses.hasStandardLicenseFlag() : false;
	}

	public static boolean hasUnlimitedWebLicenses()
	{
		return clientLicenses != null ? (clientLicenses.hasDeveloperLicenseFlag()) : false;
	}

	public static int getClusterLicenseCount()
	{
		return clientLicenses != null ? clientLicenses.getExtraClients() : 0;
	}

	public static void recheckASPLicense()
	{
		if (clientLicenses != null) clientLicenses.reset();
	}

	public static boolean checkRuntime(String licenseName, String licenseCode)
	{
		return checkOneClientLicense(licenseName, licenseCode, LicenseManager.LICENSED_RUNTIME_PRODUCT);
	}

	public static boolean checkMobile(String licenseName, String licenseCode)
	{
		return checkOneClientLicense(licenseName, licenseCode, LicenseManager.LICENSED_MOBILE_PRODUCT);
	}

	private static boolean checkOneClientLicense(String licenseName, String licenseCode, int type)
	{
		if (licenseName != null && licenseCode != null)
		{
			Properties p = new Properties();
			p.setProperty(PROPERTY_TOTAL_LICENSES, "");
			p.setProperty(decodedStrings[19], licenseName);
			p.setProperty(decodedStrings[18], licenseCode);
			p.setProperty(decodedStrings[20], "");
			p.setProperty(decodedStrings[21], type + "");
			ClientLicenseManager clm = new ClientLicenseManager(p, type);
			return (clm.getState() == 1);
		}
		return false;
	}


	public static String getServerRegisterHTMLText()
	{
		int val = LicenseManager.getLicenseCount();
		final int webClientCount = LicenseManager.getMaxUserCount();

		String s = String.valueOf(val);

		String message = ""; //$NON-NLS-1$
		String userCountText = String.valueOf(Math.abs(webClientCount));

		if (((ApplicationServer)ApplicationServerRegistry.get()).isServerStartup())
		{
			if (val == -2)
			{
				s = ""; //$NON-NLS-1$
				val = 1;
				message = decodedStrings[17];
				userCountText = decodedStrings[10];
			}
			else if (val == -1)
			{
				s = ""; //$NON-NLS-1$
				val = 1;
				message = decodedStrings[12];
			}
			else if (val == -5)
			{
				s = ""; //$NON-NLS-1$
				val = 5;
				userCountText = ""; //$NON-NLS-1$
				message = decodedStrings[1];
			}
		}
		else
		{
			val = hasDeveloperLicense() ? 1 : 0;
			s = String.valueOf(val);
			userCountText = decodedStrings[5];
			message = decodedStrings[7];
		}

		String plural = val == 1 ? "" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		String clientPlural = webClientCount == 1 ? "" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		String no = !LicenseManager.hasUnlimitedWebLicenses() && val <= 0 ? decodedStrings[6] : decodedStrings[14];

		StringBuilder sb = new StringBuilder();
		sb.append(decodedStrings[16]);
		sb.append(no);
		sb.append(decodedStrings[8]);
		sb.append(s);
		sb.append(decodedStrings[15]);
		sb.append(message);

		sb.append(decodedStrings[4]);
		sb.append(plural);
		sb.append(decodedStrings[2]);
		sb.append(plural);
		sb.append(" "); //$NON-NLS-1$
		sb.append(userCountText);
		sb.append(" "); //$NON-NLS-1$

		if (LicenseManager.hasUnlimitedWebLicenses()) sb.append(decodedStrings[13]);

		sb.append(decodedStrings[11]);
		sb.append(clientPlural);
		sb.append(decodedStrings[9]);

		if (LicenseManager.hasUnlimitedWebLicenses())
		{
			sb.append(decodedStrings[0]);
		}
		sb.append(decodedStrings[3]);
		String result = sb.toString();

		return result;
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded)
	{
		char[] c = encoded.toCharArray();
		for (int j = 0, n = c.length; j < n; j++)
		{
			c[j] = (char)(c[j] ^ switch (j % 5)
			{
				case 0 -> 0x57;
				case 1 -> 0x1;
				case 2 -> 0x62;
				case 3 -> 0x57;
				default -> 0x4f;
			});
		}
		return new String(c).intern();
	}

	private static final String[] decodedStrings;
	static
	{
		PROPERTY_CODE_FIELD = decode("");
		PROPERTY_LICENSED_PRODUCT_FIELD = decode("");
		PROPERTY_LICENSES_FIELD = decode("");
		URL = decode("");
		PROPERTY_PLATFORM_FIELD = decode("");
		PROPERTY_COMPANY_NAME_FIELD = decode("");
		PROPERTY_TOTAL_LICENSES = decode("");

		String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

		// Decode the encoded strings.
		String[] output = new String[encodedStrings.length];
		for (int i = 0; i < encodedStrings.length; i++)
		{
			output[i] = decode(encodedStrings[i]);
		}
		decodedStrings = output;
	}

}
