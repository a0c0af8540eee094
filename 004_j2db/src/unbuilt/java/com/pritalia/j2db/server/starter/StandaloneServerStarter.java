/*
 * Wraps ApplicationServer initialization with two entry points that also work on two static flags:
 * developerToggle here and ServerSettings.toggleEnabled. Each entry point reads developerToggle
 * before it initializes the server and then may flip one flag based on a flag, so the outcome
 * depends on the order of earlier calls. A static initializer builds two string constants by
 * XOR-ing each character with a key that repeats every five positions.
 */
package com.pritalia.j2db.server.starter;

import com.pritalia.j2db.IDebugClientHandler;
import com.pritalia.j2db.persistence.IRepositoryFactory;
import com.pritalia.j2db.server.ApplicationServer;
import com.pritalia.j2db.server.IApplicationServerSingleton;
import com.pritalia.j2db.server.IUserManagerFactory;
import com.pritalia.j2db.server.IWebClientSessionFactory;
import com.pritalia.j2db.server.xmlimport.ServerSettings;

import java.util.Properties;

public class StandaloneServerStarter
{

	
	public static IApplicationServerSingleton initFromDeveloper(IRepositoryFactory repositoryFactory, IDebugClientHandler debugClientHandler, IWebClientSessionFactory webClientSessionFactory, IUserManagerFactory userManagerFactory) throws Exception
	{
		// The flip below uses this value, read before the server is initialized.
		boolean tmp_developerToggle = developerToggle;
		// All four startup flags are fixed to true here, while initStandalone passes the caller's
		// flags through.
		IApplicationServerSingleton applicationServer = ApplicationServer.initStandalone(repositoryFactory,debugClientHandler,webClientSessionFactory,userManagerFactory, true, true, true, true);
		// called from the developer: flip the toggle when toggling is enabled
	    if(ServerSettings.toggleEnabled)
		  developerToggle = !tmp_developerToggle;
		return applicationServer;
	}
	
	public static void initStandalone(IRepositoryFactory repositoryFactory, IDebugClientHandler debugClientHandler, IWebClientSessionFactory webClientSessionFactory, IUserManagerFactory userManagerFactory, boolean waitForExit, boolean startAsThread, boolean addShutDownHook, boolean userInterface) throws Exception
	{
		boolean tmp_developerToggle = developerToggle;
		ApplicationServer.initStandalone(repositoryFactory,debugClientHandler,webClientSessionFactory,userManagerFactory, waitForExit, startAsThread, addShutDownHook, userInterface);
		// flip the shared toggle when the developer toggle was set
		if (tmp_developerToggle)
		  ServerSettings.toggleEnabled = !ServerSettings.toggleEnabled;
	}
	 
	
	/**
	 * Initializes the logging system with the given properties.
	 */
	public static void initLoggingSystem(Properties properties) throws Exception
	{
		ApplicationServer.initLoggingSystem(properties);
	}
	
	public static boolean developerToggle = false;
	
	public static String CONFIG_SERVLET_APPENDER_NAME;
	public static String LogDir;

	// decode the encoded constants
	static
	{
		char[] data = "".toCharArray();
		// Each character is XOR-ed in place with the key for its index, and the result is
		// interned.
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (char)(data[i] ^ xorKey(i));
		}
		CONFIG_SERVLET_APPENDER_NAME = new String(data).intern();

		data = "".toCharArray();
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (char)(data[i] ^ xorKey(i));
		}
		LogDir = new String(data).intern();
	}

	/**
	 * The key repeats with period five. For example, index 7 gives 7 % 5 = 2 and key 3.
	 */
	private static int xorKey(int index)
	{
		switch (index % 5)
		{
			case 0:
				return 116;
			case 1:
				return 123;
			case 2:
				return 3;
			case 3:
				return 77;
			default:
				return 121;
		}
	}

}
