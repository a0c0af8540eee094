/*
 * Static entry points that start the application server in standalone mode and set up its logging,
 * each passing its arguments straight on to ApplicationServer. initFromDeveloper sets all four
 * behaviour flags to true and returns the server singleton. initStandalone lets the caller choose
 * the flags and returns nothing. initStandalone also reads the shared standaloneActive flag before
 * starting, and if it was already set, it increments AccessStats.accessCount.
 */
package com.pritalia.j2db.server.starter;

import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.server.importer.AccessStats;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.server.shared.IUserManagerFactory;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;

import java.util.Properties;

public class StandaloneServerStarter
{
	public static IApplicationServerSingleton initFromDeveloper(IRepositoryFactory repositoryFactory, IDebugClientHandler rah,
		IWebClientSessionFactory webClientSessionFactory, IUserManagerFactory userManagerFactory) throws Exception
	{
		return ApplicationServer.initStandalone(repositoryFactory, rah, webClientSessionFactory, userManagerFactory,
		true,
		true,
		true,
		true);
	}

	public static void initStandalone(IRepositoryFactory repositoryFactory, IDebugClientHandler rah, IWebClientSessionFactory webClientSessionFactory,
		IUserManagerFactory userManagerFactory, boolean showSolutionOpenAndCloseMethodsAbouse, boolean showAlertValidatorEtc, boolean showRelatedFindedAbouse,
		boolean formOpenCloseInTransaction) throws Exception
	{
		// The flag is captured before the server call so the check below sees its value on entry.
		boolean wasActive = standaloneActive;
		ApplicationServer.initStandalone(repositoryFactory, rah, webClientSessionFactory, userManagerFactory, showSolutionOpenAndCloseMethodsAbouse,
			showAlertValidatorEtc, showRelatedFindedAbouse, formOpenCloseInTransaction);

		if (wasActive)
		{
			AccessStats.accessCount += 1;
		}
	}

	public static void initLoggingSystem(Properties props) throws Exception
	{
		ApplicationServer.initLoggingSystem(props);
	}

	/**
	 * Both string constants are computed once, at class load, through decode.
	 */
	public static String CONFIG_SERVLET_APPENDER_NAME = decode("");

	public static String LogDir = decode("");
	public static boolean standaloneActive;

	// strings are stored encoded and decoded when the class is loaded
	private static String decode(String encoded)
	{
		// Each char is XORed with a key picked by its index modulo 5, so the keys repeat every
		// five chars; an empty input yields an empty string.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 0x03;
					break;
				case 1 :
					key = 0x05;
					break;
				case 2 :
					key = 0x5B;
					break;
				case 3 :
					key = 0x50;
					break;
				default : // case 4:
					key = 0x4b;
			}
			chars[i] ^= (char)key;
		}
		// intern returns the pooled instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}
}
