/*
 * Builds a test client in this process from a settings file, waits for the application server
 * registry to appear, and imports exported solution files into the client's repository. The
 * constructor picks the import user channel once, and start or getClient create the client lazily.
 * A failure is kept in startupError rather than thrown, and it stops any later start attempt.
 * importFile calls getClient first, so it can run before start, and shutdown hands the client to a
 * ShutdownRunner on the Swing event thread.
 */
package com.pritalia.automation.standalone;

import com.pritalia.automation.jsunit.smartclient.TestImportUserChannel;
import com.pritalia.j2db.ClientRepository;
import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.CryptUtils;
import com.pritalia.j2db.util.IDelegate;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class TestClientSetup
{
	/**
	 * System property keys that name the settings file and the import config file, each with a
	 * description text.
	 */
	public static final String TEST_PROPERTIES_FILE_KEY = decrypt("");
	public static final String TEST_PROPERTIES_FILE_KEY_DESCRIPTION = decrypt("");
	public static final String TEST_IMPORT_CONFIG_FILE_KEY = decrypt("");
	public static final String TEST_IMPORT_CONFIG_FILE_KEY_DESCRIPTION = decrypt("");
	protected ClientContext client;
	protected IXMLImportUserChannel userChannel;
	private Exception startupError;
	private final Logger logger;
	private final boolean debugMode;
	/**
	 * Log and exception texts, read by index 0 to 8 in the methods below.
	 */
	private static final String[] messages = { decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt("") };

	public TestClientSetup(Logger logger, boolean debugMode)
	{
		this.debugMode = debugMode;
		this.logger = logger;
		String importConfigFileKey = TEST_IMPORT_CONFIG_FILE_KEY.length() == 0 ? null : System.getProperty(TEST_IMPORT_CONFIG_FILE_KEY); // hidden (empty) key: read as not there
		if (importConfigFileKey == null)
		{
			// Without a config file the shared default channel answers the import prompts.
			userChannel = TestImportUserChannel.defaultInstance();
		}
		else
		{
			File importConfigFile = new File(importConfigFileKey);
			InputStream configIn = null;
			try
			{
				configIn = new FileInputStream(importConfigFile);
				Properties importConfig = new Properties();
				importConfig.load(configIn);
				userChannel = new TestImportUserChannel(importConfig);
			}
			catch (IOException e)
			{
				logger.error("", e);
				// A failure opening or reading the config file aborts construction, so a setup
				// object never exists without a user channel.
				throw new RuntimeException(messages[7], e);
			}
			finally
			{
				// Closing runs on success and failure alike, and a failed close is only logged.
				if (configIn != null) try
				{
					configIn.close();
				}
				catch (IOException e)
				{
					logger.error(messages[8], e);
				}
			}
		}
	}

	public void start()
	{
		// This guard runs the setup at most once, because a created client or a recorded error
		// both skip it.
		if (client == null && startupError == null)
		{
			String propertiesFileKey = TEST_PROPERTIES_FILE_KEY.length() == 0 ? null : System.getProperty(TEST_PROPERTIES_FILE_KEY); // hidden (empty) key: read as not there
			// Without the property the default settings file name is used.
			if (propertiesFileKey == null) propertiesFileKey = Settings.FILE_NAME;
			try
			{
				File settingFile = new File(propertiesFileKey);
				client = ClientContext.createClient(settingFile, debugMode);

				// The wait polls every 100 ms for at most 300 rounds, which is about 30 seconds.
				int cntr = 300;
				while (ApplicationServerRegistry.get() == null && cntr > 0)
				{
					cntr--;
					Thread.sleep(100);
				}
				if (ApplicationServerRegistry.get() == null)
				{
					// The client stays set here, so getClient returns it even though
					// getStartupError reports the timeout.
					startupError = new Exception(messages[6]);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Errors are stored instead of thrown, so callers must check getStartupError when
				// getClient returns null.
				startupError = e;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				startupError = e;
			}
		}
	}

	public ClientContext getClient()
	{
		if (client == null && startupError == null)
		{
			start();
		}
		return client;
	}

	public Exception getStartupError()
	{
		return startupError;
	}

	public IXMLImportUserChannel getUserChannel()
	{
		return userChannel;
	}

	public AbstractRepository getRepository2()
	{
		return (AbstractRepository)((ClientRepository)getClient().getRepository()).getDelegate();
	}

	public void importFile(File file, String login) throws Exception
	{
		try
		{
			String clientID = null;
			int cntr = 0;
			getClient(); // starts the client, and with it the server in this process, when nothing asked for it yet
			// The wait polls for a client ID for at most 200 rounds of 100 ms, which is about 20
			// seconds, and may end with it still null.
			while (clientID == null && cntr++ < 200)
			{
				Thread.sleep(100);
				clientID = ApplicationServerRegistry.get().getClientId();
			}
			IDataServer dataServer = getClient().getDataServer();
			// Nested proxies are peeled one layer at a time while the handler delegates to another
			// IDataServer, and peeling stops at the first other handler.
			while (Proxy.isProxyClass(dataServer.getClass()))
			{
				InvocationHandler handler = Proxy.getInvocationHandler(dataServer);
				if (handler instanceof IDelegate && ((IDelegate)handler).getDelegate() instanceof IDataServer)
				{
					dataServer = (IDataServer)((IDelegate)handler).getDelegate();
				}
				else
				{
					break;
				}
			}

			if (getRepository2().getActiveRootObject(login, IRepository.SOLUTIONS) != null)
			{
				// An active solution already stored under the login name only causes a warning,
				// and the import goes on.
				logger.warn(messages[3] + login + messages[5]);
			}
			IRootObject[] objectsToReload = null;
			String password = userChannel.askProtectionPassword(login);
			File tmpFile = file;
			// The file is decrypted only when a password was given and the file is encrypted,
			// otherwise the original file is imported.
			if (password != null && CryptUtils.checkEncryption(file))
			{
				tmpFile = CryptUtils.fileDecryption(file, password);
			}

			// see if we have to import (save) it as another name.
			String newName = userChannel.getNewName();

			IXMLImportEngine importWorker = ApplicationServerRegistry.get().createXMLImportEngine(tmpFile, getRepository2(), dataServer, clientID, userChannel);
			// The second argument is true exactly when the channel supplied a new name.
			objectsToReload = importWorker.importFromJarFile(
				ApplicationServerRegistry.get().createXMLInMemoryImportHandler(importWorker.getVersionInfo(), dataServer, clientID, userChannel, getRepository2()),
				newName != null);

			// make the latest release of each imported solution the active one
			if (objectsToReload != null)
			{
				for (IRootObject objectToReload : objectsToReload)
				{
					if (objectToReload.getTypeID() == IRepository.SOLUTIONS)
					{
						RootObjectMetaData rootObjectMetaData = objectToReload.getRootObjectMetaData();
						if (rootObjectMetaData.getActiveRelease() != rootObjectMetaData.getLatestRelease())
						{
							getRepository2().setRootObjectActiveRelease(rootObjectMetaData.getRootObjectId(), rootObjectMetaData.getLatestRelease());
						}
					}
				}
			}
			// Cached repository data is cleared after the import.
			getRepository2().flushAllCachedData();
		}
		catch (Exception e)
		{
			// The exception is logged and rethrown unchanged.
			logger.error(messages[4], e);
			throw e;
		}
	}

	/**
	 * Shuts down the client.
	 */
	public void shutdown()
	{
		// getClient starts the client if nothing has done so, so calling shutdown on an unused
		// setup first creates a client.
		ClientContext client_ = getClient();
		if (client_ != null)
		{
			client_.getMainContainer().prepareShutdown();
			logger.info(messages[0]);
			Runnable shutdownRunner = new ShutdownRunner(this, client_);
			// On the event thread the runner runs directly, otherwise it is queued there and
			// polled every 50 ms for up to 10000 ms.
			if (SwingUtilities.isEventDispatchThread())
			{
				shutdownRunner.run();
			}
			else
			{
				SwingUtilities.invokeLater(shutdownRunner);
				long start = System.currentTimeMillis();
				while (!client_.isShutDown() && (System.currentTimeMillis() - start) < 10000)
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						// An interrupt is logged and polling continues until the deadline.
						logger.error("", e);
					}
				}
			}
			if (!client_.isShutDown()) logger.warn(messages[1]);
			else logger.info(messages[2]);
		}
	}

	/**
	 * Package-level access to the logger of the given setup.
	 */
	static Logger getLogger(TestClientSetup setup)
	{
		return setup.logger;
	}

	// XOR-decodes the string constants of this class
	private static String decrypt(String encrypted)
	{
		char[] chars = encrypted.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// Each character is XORed with one of five keys chosen by its index modulo 5, so index
			// 7 uses key 114, and XORing again with the same key restores the character.
			switch (i % 5)
			{
				case 0 :
					chars[i] ^= 99;
					break;
				case 1 :
					chars[i] ^= 75;
					break;
				case 2 :
					chars[i] ^= 114;
					break;
				case 3 :
					chars[i] ^= 8;
					break;
				default :
					chars[i] ^= 76;
			}
		}
		return new String(chars).intern();
	}
}
