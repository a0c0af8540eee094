/*
 * Exposes server details and controls to JMX: version, RMI port, a fixed repository number,
 * maintenance mode and raw settings properties. Each server call looks up the current application
 * server from the registry and reaches the data server through it. Changing maintenance mode
 * updates the data server first, then persists the flag to the settings. Save failures are logged,
 * not thrown.
 */
package com.pritalia.j2db.jmx;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;

public class ServerBean implements ServerMXBean
{
	public ServerBean()
	{
	}

	private static final String maintenanceModeKey = decode("");

	// Decodes an obfuscated string constant
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// Each character is XORed with one of five keys, cycled by position; for example, index 7
		// gives 7 % 5 = 2, so key 105.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 1;
					break;
				case 1 :
					key = 10;
					break;
				case 2 :
					key = 105;
					break;
				case 3 :
					key = 3;
					break;
				default :
					key = 20;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public String getPritaliaVersion()
	{
		return ClientVersion.getBundleVersion();
	}

	@Override
	public int getRMIPort()
	{
		ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
		return as.getUsedRMIRegistryPort();
	}

	@Override
	public int getReposityVersion()
	{
		return 47;
	}

	@Override
	public boolean getServerMaintenanceMode()
	{
		ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
		return as.getDataServer().isInServerMaintenanceMode();
	}

	@Override
	public void setServerMaintenanceMode(boolean maintenanceMode)
	{
		ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
		boolean isInServerMaintenanceMode = as.getDataServer().isInServerMaintenanceMode();

		// Acts only when the requested state differs from the current one; asking for the current
		// state does nothing.
		if (maintenanceMode && !isInServerMaintenanceMode)
		{
			as.getDataServer().setServerMaintenanceMode(true);
			// On developer startup only the in-memory data server state changes; nothing is
			// written to the settings.
			if (as.isDeveloperStartup()) return;
			Settings.getInstance().setProperty(maintenanceModeKey, Boolean.toString(true));
			try
			{
				Settings.getInstance().save();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		else if (!maintenanceMode && isInServerMaintenanceMode)
		{
			as.getDataServer().setServerMaintenanceMode(false);
			if (as.isDeveloperStartup()) return;
			Settings.getInstance().setProperty(maintenanceModeKey, Boolean.toString(false));
			try
			{
				Settings.getInstance().save();
				// The batch manager is told only after a successful save; if the save throws, this
				// call is skipped.
				as.getBatchManager().maintenanceModeEnded();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}

	@Override
	public String getProperty(String property)
	{
		return Settings.getInstance().getProperty(property);
	}

	@Override
	public void setProperty(String property, String value)
	{
		// The value is set before saving, so a failed save leaves it changed in memory but not
		// stored.
		Settings.getInstance().setProperty(property, value);
		try
		{
			Settings.getInstance().save();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

}
