/*
 * Keeps the program's database servers in one map keyed by lower-cased name, where several keys
 * may point at one Server object: the key equal to the server's own name is its main entry and the
 * others are aliases. load() first builds a class loader over the libraries of the driver folder
 * and records every JDBC Driver class found there, then loadServers() turns the numbered server
 * blocks of the settings into Server objects through createNewServer and addServer. saveServers()
 * writes the map back into the same settings object in map order, and the loadingServers flag
 * keeps it from writing while loading runs. Adding and removing servers notifies the enable
 * listener and the server listeners. Sequence and column info lookups use a server's own provider
 * first and the global ones after that.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.dataprocessing.QueryData;
import com.pritalia.j2db.query.AbstractBaseQuery;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.transaction.ServerServices;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.IVisitable;
import com.pritalia.j2db.util.JarManager;
import com.pritalia.j2db.util.Utils;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp.DbcpException;

public class ServerManager extends JarManager implements IServerManagerInternal, ServerServices
{
	/**
	 * The properties given to the constructor. loadServers reads them, saveServers and
	 * setLogServerName change this same object, and getSettings hands it out.
	 */
	private final Properties settings;
	/**
	 * Built by load() over the library URLs of the driver folder, with this class's loader as
	 * parent; it stays null until load() runs.
	 */
	private ExtendableURLClassLoader driverClassLoader;
	/**
	 * One Driver instance per class name. loadDriver creates each instance once, on its first
	 * request.
	 */
	private final HashMap driverInstances = new HashMap();
	/**
	 * Driver class name mapped to a Driver class that load() found in the driver folder.
	 */
	private final HashMap driverClasses;
	/**
	 * A LinkedHashMap, so iteration follows insertion order; saveServers numbers the blocks in
	 * that order. addServer lower-cases every key.
	 */
	private final Map servers;

	private final File driverDir;
	/**
	 * True only while loadServers runs, so that a saveServers call made in that time writes
	 * nothing.
	 */
	private boolean loadingServers;

	/**
	 * Twelve entries, as many as the template types 0 through 11 that createTempleateServer
	 * handles.
	 */
	public static String[] ALL_TEMPLATE_SERVER_NAMES;

	/**
	 * Created on the first addServerListener call; while it is null, the notify methods do
	 * nothing.
	 */
	private List<ServerListener> serverListeners;

	/**
	 * Created on the first getInmemoryServer call and never put into the servers map, so name
	 * listing, saving and close() skip it.
	 */
	private Server inmemoryServer = null;
	/**
	 * Fallback that getLogServerName returns when the log server setting is missing or empty.
	 */
	private final static String LOG_SERVER;

	/**
	 * Told the enabled state of each server added through addServer, and of the in-memory server
	 * when it is created.
	 */
	private IServerEnableListener serverEnableListener;
	/**
	 * Called by saveServerConfig; duplicates and null are refused when adding.
	 */
	private final List<IServerConfigListener> serverConfigListeners = new ArrayList<IServerConfigListener>();
	CompactingRepository repository;
	/**
	 * Used by getSequenceProvider when a server has no sequence provider of its own.
	 */
	private ISequenceProvider globalSequenceProvider;
	/**
	 * Holds no null and no duplicates. getColumnInfoProvider and getColumnInfoManagers read it in
	 * the order providers were added.
	 */
	private final List<IColumnInfoProvider> globalColumnInfoProviders = new ArrayList<IColumnInfoProvider>();

	/**
	 * Settings keys, messages and template defaults at fixed indexes. A server setting key is
	 * built as stringTable[15] + index + suffix entry, for example stringTable[15] + 3 +
	 * stringTable[7] for block 3.
	 */
	private static final String[] stringTable;

	/**
	 * Fills every table before any method can read it, and then runs the two query initializers
	 * once, when this class is loaded.
	 */
	static
	{
		// 81 slots: indexes 0 to 80, the highest being 80, used for the driver folder.
		String[] strings = new String[81];
		LOG_SERVER = decodeString(decodeChars(""));
		strings[0] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
		strings[2] = decodeString(decodeChars(""));
		strings[3] = decodeString(decodeChars(""));
		strings[4] = decodeString(decodeChars(""));
		strings[5] = decodeString(decodeChars(""));
		strings[6] = decodeString(decodeChars(""));
		strings[7] = decodeString(decodeChars(""));
		strings[8] = decodeString(decodeChars(""));
		strings[9] = decodeString(decodeChars(""));
		strings[10] = decodeString(decodeChars(""));
		strings[11] = decodeString(decodeChars(""));
		strings[12] = decodeString(decodeChars(""));
		strings[13] = decodeString(decodeChars(""));
		strings[14] = decodeString(decodeChars(""));
		strings[15] = decodeString(decodeChars(""));
		strings[16] = decodeString(decodeChars(""));
		strings[17] = decodeString(decodeChars(""));
		strings[18] = decodeString(decodeChars(""));
		strings[19] = decodeString(decodeChars(""));
		strings[20] = decodeString(decodeChars(""));
		strings[21] = decodeString(decodeChars(""));
		strings[22] = decodeString(decodeChars(""));
		strings[23] = decodeString(decodeChars(""));
		strings[24] = decodeString(decodeChars(""));
		strings[25] = decodeString(decodeChars(""));
		strings[26] = decodeString(decodeChars(""));
		strings[27] = decodeString(decodeChars(""));
		strings[28] = decodeString(decodeChars(""));
		strings[29] = decodeString(decodeChars(""));
		strings[30] = decodeString(decodeChars(""));
		strings[31] = decodeString(decodeChars(""));
		strings[32] = decodeString(decodeChars(""));
		strings[33] = decodeString(decodeChars(""));
		strings[34] = decodeString(decodeChars(""));
		strings[35] = decodeString(decodeChars(""));
		strings[36] = decodeString(decodeChars(""));
		strings[37] = decodeString(decodeChars(""));
		strings[38] = decodeString(decodeChars(""));
		strings[39] = decodeString(decodeChars(""));
		strings[40] = decodeString(decodeChars(""));
		strings[41] = decodeString(decodeChars(""));
		strings[42] = decodeString(decodeChars(""));
		strings[43] = decodeString(decodeChars(""));
		strings[44] = decodeString(decodeChars(""));
		strings[45] = decodeString(decodeChars(""));
		strings[46] = decodeString(decodeChars(""));
		strings[47] = decodeString(decodeChars(""));
		strings[48] = decodeString(decodeChars(""));
		strings[49] = decodeString(decodeChars(""));
		strings[50] = decodeString(decodeChars(""));
		strings[51] = decodeString(decodeChars(""));
		strings[52] = decodeString(decodeChars(""));
		strings[53] = decodeString(decodeChars(""));
		strings[54] = decodeString(decodeChars(""));
		strings[55] = decodeString(decodeChars(""));
		strings[56] = decodeString(decodeChars(""));
		strings[57] = decodeString(decodeChars(""));
		strings[58] = decodeString(decodeChars(""));
		strings[59] = decodeString(decodeChars(""));
		strings[60] = decodeString(decodeChars(""));
		strings[61] = decodeString(decodeChars(""));
		strings[62] = decodeString(decodeChars(""));
		strings[63] = decodeString(decodeChars(""));
		strings[64] = decodeString(decodeChars(""));
		strings[65] = decodeString(decodeChars(""));
		strings[66] = decodeString(decodeChars(""));
		strings[67] = decodeString(decodeChars(""));
		strings[68] = decodeString(decodeChars(""));
		strings[69] = decodeString(decodeChars(""));
		strings[70] = decodeString(decodeChars(""));
		strings[71] = decodeString(decodeChars(""));
		strings[72] = decodeString(decodeChars(""));
		strings[73] = decodeString(decodeChars(""));
		strings[74] = decodeString(decodeChars(""));
		strings[75] = decodeString(decodeChars(""));
		strings[76] = decodeString(decodeChars(""));
		strings[77] = decodeString(decodeChars(""));
		strings[78] = decodeString(decodeChars(""));
		strings[79] = decodeString(decodeChars(""));
		strings[80] = decodeString(decodeChars(""));
		// The field is assigned only after every slot is filled.
		stringTable = strings;
		ALL_TEMPLATE_SERVER_NAMES = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")) };
		AbstractBaseQuery.initialize();
		QueryData.initialize();
	}

	/**
	 * Only stores the settings and derives the driver folder from the folder setting plus a fixed
	 * subfolder name; load() or init() must follow before drivers or servers exist.
	 */
	public ServerManager(Properties properties)
	{
		settings = properties;
		// a hidden folder name is read as absent, not as the directory above (which is the file system root when the key's value is empty)
		driverDir = stringTable[80].length() > 0 ? new File(properties.getProperty(stringTable[79]) + File.separator + stringTable[80]) : null;
		// Filled by load(); read by loadDriver and getKnownDriverClassNames.
		driverClasses = new HashMap(5);
		servers = new LinkedHashMap();
	}

	/**
	 * Loads the drivers and the servers of the settings; the registry gives the services of the server.
	 */
	public void init(IServiceRegistry registry) throws Exception
	{
		// All the work is done by load().
		load();
	}

	static boolean isRepositoryServerName(String serverName)
	{
		// Case-insensitive; a null name is never the repository name.
		return serverName != null && stringTable[18].equalsIgnoreCase(serverName);
	}

	/**
	 * Create and store a server for a configuration.
	 */
	public IServer createServer(ServerConfig config)
	{
		// addServer lower-cases the name. When the name is already taken, the error is logged,
		// null is returned and the new Server is dropped without notifying any listener.
		Server server = new Server(this, config);
		try
		{
			addServer(config.getServerName(), server);
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
			return null;
		}
		return server;
	}

	public void deleteServer(ServerConfig config)
	{
		// Goes by name only, so a configuration named after an alias removes just that alias.
		deleteServer(config.getServerName());
	}

	public void addServerConfigListener(IServerConfigListener listener)
	{
		if (listener != null && !serverConfigListeners.contains(listener))
		{
			serverConfigListeners.add(listener);
		}
	}

	public CompactingRepository getRepository()
	{
		return repository;
	}

	public ColumnInfo findColumnInfo(String tableName, int columnInfoId, String serverName) throws RepositoryException
	{
		// Null when the server is unknown, disabled or invalid, because getServer requires all
		// three.
		Server server = (Server)getServer(serverName);
		if (server == null) return null;
		return server.getColumnInfoById(tableName, columnInfoId);
	}

	public boolean hasRepositoryServer()
	{
		// Looks the key up as written, with no lower-casing and no enabled or valid check, unlike
		// getServer.
		return servers.get(stringTable[18]) != null;
	}

	public Server getRepositoryServer() throws RepositoryException
	{
		Server server = (Server)servers.get(stringTable[18]);
		if (server == null)
		{
			// Throws where hasRepositoryServer would answer false.
			throw new RepositoryException(stringTable[68]);
		}
		return server;
	}

	public Iterator getKnownDriverClassNames()
	{
		// Iterates the live key set of the drivers found by load(); it is empty before load()
		// runs.
		return driverClasses.keySet().iterator();
	}

	public void reloadServersTables() throws RepositoryException
	{
		// Only enabled, valid main names. The loop walks them from the last inserted to the first.
		String[] serverNames = getServerNames(true, true, false, false);
		for (int i = serverNames.length - 1; i >= 0; i--)
		{
			Server s = (Server)getServer(serverNames[i]);
			if (s != null)
			{
				// Reloads the table list first; then only tables already loaded are refreshed, and
				// the others are left alone.
				s.reloadTables();
				try
				{
					Iterator tables = s.getTableAndViewNames().iterator();
					while (tables.hasNext())
					{
						String table = (String)tables.next();
						if (s.isTableLoaded(table))
						{
							s.refreshTable(table);
						}
					}
				}
				catch (RepositoryException re)
				{
					// A failure on one server is logged, and the loop goes on with the next
					// server.
					Debug.error(re);
				}
				catch (DbcpException e)
				{
					// ignore
				}
			}
		}
	}

	public String getLogServerName()
	{
		String logServer = settings.getProperty(stringTable[77]);
		// A missing or empty setting falls back to LOG_SERVER.
		if (Utils.stringIsEmpty(logServer)) return LOG_SERVER;
		return logServer;
	}

	public void setLogServerName(String serverName)
	{
		// Removing the key on null makes getLogServerName fall back to LOG_SERVER. Only the
		// in-memory properties change here.
		if (serverName == null)
		{
			settings.remove(stringTable[77]);
		}
		else
		{
			settings.put(stringTable[77], serverName);
		}
	}

	/**
	 * The configurations of the servers under their own names (aliases left out).
	 */
	public ServerConfig[] getServerConfigs()
	{
		List<ServerConfig> configs = new ArrayList<ServerConfig>();
		Iterator i = servers.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry)i.next();
			Server server = (Server)entry.getValue();
			// An entry counts as a main entry only when the key equals the server's name exactly,
			// case included; aliases are skipped.
			if (server.getName().equals(entry.getKey()))
			{
				configs.add(server.getConfig());
			}
		}
		return configs.toArray(new ServerConfig[configs.size()]);
	}

	public ServerConfig getServerConfig(String serverName)
	{
		// Lower-cased lookup with no enabled or valid filter, so disabled and invalid servers also
		// return their configuration.
		Server server = serverName == null ? null : (Server)servers.get(serverName.toLowerCase());
		return server == null ? null : server.getConfig();
	}

	/**
	 * @return null when the configuration can be saved in place of the one named oldServerName, else why not
	 */
	public String validateServerConfig(String oldServerName, ServerConfig serverConfig)
	{
		String name = serverConfig.getServerName();
		// A name made only of blanks counts as no name.
		if (name == null || name.trim().length() == 0)
		{
			return "A server needs a name";
		}
		// A rename that only changes case passes, for example from Main to main. When
		// oldServerName is null, equalsIgnoreCase is false, so any name already in the map is
		// refused.
		if (!name.equalsIgnoreCase(oldServerName) && servers.containsKey(name.toLowerCase()))
		{
			return "A server named " + name + " exists already";
		}
		return null;
	}

	/**
	 * Connects with the configuration through its driver, tried once and then retries more times; throws the last failure.
	 */
	public void testServerConfigConnection(ServerConfig serverConfig, int retries) throws Exception
	{
		// Prefers a driver from the driver folder; otherwise DriverManager picks one by URL.
		Driver driver = loadDriver(serverConfig.getDriver(), serverConfig.getServerUrl());
		Properties properties = new Properties();
		// The connection properties are copied first, so a user name or password set after them
		// replaces the same keys.
		if (serverConfig.getConnectionProperties() != null) properties.putAll(serverConfig.getConnectionProperties());
		if (serverConfig.getUserName() != null) properties.setProperty("user", serverConfig.getUserName());
		if (serverConfig.getPassword() != null) properties.setProperty("password", serverConfig.getPassword());
		// There is one attempt plus retries, with no pause between them: retries 2 gives attempts
		// 0, 1 and 2, and a negative count gives one attempt. Only SQLException is retried; other
		// failures leave at once.
		for (int i = 0;; i++)
		{
			try
			{
				Connection connection = driver.connect(serverConfig.getServerUrl(), properties);
				// A JDBC driver returns null from connect for a URL it does not accept. Turning
				// that into an SQLException lets it be retried and reported.
				if (connection == null) throw new SQLException("The driver " + serverConfig.getDriver() + " does not take the url " + serverConfig.getServerUrl());
				connection.close();
				return;
			}
			catch (SQLException e)
			{
				if (i >= retries) throw e;
			}
		}
	}

	/**
	 * Save a server configuration in place of the one named oldServerName (null: a new one; a null configuration deletes the old one). The
	 * listeners of the running server create and delete the servers; then the settings are saved.
	 */
	public void saveServerConfig(String oldServerName, ServerConfig serverConfig) throws RepositoryException
	{
		// A null configuration means deletion, so there is nothing to validate.
		if (serverConfig != null)
		{
			String error = validateServerConfig(oldServerName, serverConfig);
			if (error != null) throw new RepositoryException(error);
		}
		// Null when oldServerName is null or unknown, so listeners then receive (null, new
		// configuration).
		ServerConfig oldConfig = getServerConfig(oldServerName);
		// Iterates a copy, so a listener may add or remove listeners during the callback.
		for (IServerConfigListener listener : serverConfigListeners.toArray(new IServerConfigListener[serverConfigListeners.size()]))
		{
			listener.serverConfigurationChanged(oldConfig, serverConfig);
		}
		// Writes whatever the map holds once the listeners are done.
		saveServers();
	}

	/**
	 * create new server based on settings
	 */
	private void loadServers() throws Exception
	{
		// Set before the loop and cleared after it, even when a server failed.
		loadingServers = true;
		Exception rex = null;
		// The number of server blocks to read, numbered 0 to nr - 1.
		int nr = Utils.getAsInteger(settings.getProperty(stringTable[11]));
		for (int i = 0; i < nr; i++)
		{
			// The same key scheme that saveServers writes, so block i here is block k there.
			String serverName = settings.getProperty(stringTable[15] + i + stringTable[7]);
			String userName = settings.getProperty(stringTable[15] + i + stringTable[10]);
			String password = settings.getProperty(stringTable[15] + i + stringTable[17]);
			String serverURL = settings.getProperty(stringTable[15] + i + stringTable[3]);
			String driver = settings.getProperty(stringTable[15] + i + stringTable[9]);
			String catalog = settings.getProperty(stringTable[15] + i + stringTable[14]);
			String schema = settings.getProperty(stringTable[15] + i + stringTable[2]);
			String maxActive = settings.getProperty(stringTable[15] + i + stringTable[8]);
			String maxIdle = settings.getProperty(stringTable[15] + i + stringTable[12]);
			String maxPreparedIdle = settings.getProperty(stringTable[15] + i + stringTable[5]);
			String validationQuery = settings.getProperty(stringTable[15] + i + stringTable[13]);
			String validationType = settings.getProperty(stringTable[15] + i + stringTable[4]);
			// A missing flag defaults to stringTable[73] and so means enabled; any other stored
			// value, compared exactly, means disabled.
			boolean enabled = settings.getProperty(stringTable[15] + i + stringTable[16], stringTable[73]).equals(stringTable[73]);

			// These five settings are required. An incomplete block is logged and skipped, and the
			// other blocks still load.
			if (serverName == null || userName == null || password == null || serverURL == null || driver == null)
			{
				Debug.error(stringTable[70] + i);
			}
			else
			{
				serverName = serverName.trim();
				userName = userName.trim();
				password = password.trim();
				serverURL = serverURL.trim();
				driver = driver.trim();
				// These defaults apply when a setting is missing or does not parse; a setting that
				// does not parse is logged.
				int maxActiveConns = 10;
				int maxIdleConns = 5;
				int maxiPreparedIdle = 100;
				int validationt = 0;

				if (maxActive != null)
				{
					try
					{
						maxActiveConns = Integer.parseInt(maxActive);
					}
					catch (NumberFormatException nfe)
					{
						Debug.error(stringTable[69] + i + stringTable[8]);
					}
				}
				if (maxIdle != null)
				{
					try
					{
						maxIdleConns = Integer.parseInt(maxIdle);
					}
					catch (NumberFormatException nfe)
					{
						Debug.error(stringTable[69] + i + stringTable[12]);
					}
				}
				if (maxPreparedIdle != null)
				{
					try
					{
						maxiPreparedIdle = Integer.parseInt(maxPreparedIdle);
					}
					catch (NumberFormatException nfe)
					{
						Debug.error(stringTable[69] + i + stringTable[5]);
					}
				}
				if (validationType != null)
				{
					try
					{
						validationt = Integer.parseInt(validationType);
					}
					catch (NumberFormatException nfe)
					{
						Debug.error(stringTable[69] + i + stringTable[4]);
					}
				}
				try
				{
					// An empty name, after trimming, becomes a generated name with the current
					// time in milliseconds.
					if ("".equals(serverName))
					{
						serverName = serverName + stringTable[72] + System.currentTimeMillis();
					}
					// An existing name is given a suffix with the time so that addServer does not
					// refuse it.
					if (servers.containsKey(serverName))
					{
						serverName = serverName + stringTable[71] + System.currentTimeMillis();
					}
					// Stored right away. Because needsStoreAfterCreation is true, a block that
					// matches an enabled server already loaded is added as an alias of it instead
					// of failing.
					createNewServer(serverName, userName, password, serverURL, driver, catalog, schema, maxActiveConns, maxIdleConns, maxiPreparedIdle,
						validationt, validationQuery, enabled, true, null);

				}
				catch (Exception e)
				{
					// Only the last failure is kept, and the remaining blocks are still loaded.
					rex = e;
				}
			}
		}
		loadingServers = false;
		if (rex != null) throw rex;
	}

	public Driver loadDriver(String driver3, String url) throws Exception
	{
		// Driver classes from the driver folder are found by their full class name.
		Class driverClass = (Class)driverClasses.get(driver3);
		if (driverClass != null)
		{
			Driver driverx = (Driver)driverInstances.get(driver3);
			if (driverx == null)
			{
				// newInstance runs once per class; after that the cached instance is returned.
				driverx = (Driver)driverClass.newInstance();
				driverInstances.put(driver3, driverx);
			}
			return driverx;
		}
		// Loading the class lets a standard JDBC driver register itself with DriverManager.
		// getDriver then returns whichever registered driver accepts the URL, which need not be
		// the named class, and throws SQLException when none does.
		java.lang.Class.forName(driver3);
		return DriverManager.getDriver(url);
	}

	public File getDriverDir()
	{
		return driverDir;
	}

	/**
	 * Loads the driver classes from the driver dir and then the servers from the settings.
	 */
	public void load() throws Exception
	{
		// The keys of the returned map are used as the URLs of the library files.
		Map entries = loadLibs(driverDir);
		// Built again on each load(), replacing the previous loader.
		driverClassLoader = new ExtendableURLClassLoader((URL[])(entries.keySet().toArray(new URL[entries.size()])), this.getClass().getClassLoader());

		// The classes in those libraries that can be assigned to java.sql.Driver.
		Class[] declaredDrivers = getAssignableClasses(driverClassLoader, Driver.class, entries);
		for (int i = 0; i < declaredDrivers.length; i++)
		{
			try
			{
				// Keyed by full class name, the form loadDriver receives as a server's driver.
				driverClasses.put(declaredDrivers[i].getName(), declaredDrivers[i]);
			}
			catch (Throwable e)
			{
				Debug.error(stringTable[76] + declaredDrivers[i].getName(), e);
			}
		}

		// The servers are read last, when the driver loader and the driver map already exist.
		loadServers();
	}

	/**
	 * @return String [] the server/schemas names
	 * 
	 * @param mustBeEnabledAlso true if only enabled servers should be included in the result
	 * @param mustBeValidAlso true if we need servers that are also valid; invalid servers will not be included in the result
	 * @param includeSort true if we want to have the names sorted alphabetically
	 * @param allNames FALSE normally; TRUE if we want server/schemas names for all registered servers
	 */
	public String[] getServerNames(boolean mustBeEnabledAlso, boolean mustBeValidAlso, boolean includeSort, boolean allNames)
	{
		// Returns map keys, which are lower-cased. For keys main and alias that both point at a
		// server named main, allNames false gives [main] and true gives [main, alias].
		List dss = new ArrayList();
		Iterator i = servers.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry)i.next();
			String alias = (String)entry.getKey();
			Server server = (Server)entry.getValue();
			if ((!mustBeEnabledAlso || server.isEnabled()) && (!mustBeValidAlso || server.isValid()) &&
			//leave out aliases unless all names are wanted
				(allNames || server.getName().equals(alias)))
			{
				dss.add(alias);
			}
		}
		String[] names = new String[dss.size()];
		dss.toArray(names);
		if (includeSort)
		{
			// Natural String order, which is case-sensitive.
			Arrays.sort(names);
		}
		return names;
	}

	/**
	 * Get a server that is both enabled and valid
	 * 
	 * @param server the serverName
	 * 
	 * @return the server, or null if there is no enabled and valid server with that name
	 */
	public IServer getServer(String server)
	{
		// Same as asking for a server that is both enabled and valid.
		return getServer(server, true, true);
	}

	public IServer getLogServer()
	{
		return getServer(getLogServerName(), true, true);
	}

	public IServer getServer(String serverName, boolean mustBeEnabledAlso, boolean mustBeValidAlso)
	{
		if (serverName == null)
		{
			return null;
		}

		// The in-memory name is matched exactly, before the map is consulted, and the enabled
		// check is not applied to it.
		if (stringTable[0].equals(serverName))
		{
			return getInmemoryServer(mustBeValidAlso);
		}
		// Map keys are lower case, so the lookup ignores the case of the name.
		Server s = (Server)servers.get(serverName.toLowerCase());
		if (s != null && (!mustBeEnabledAlso || s.isEnabled()) && (!mustBeValidAlso || s.isValid()))
		{
			return s;
		}
		return null;
	}

	public Server createNewServer(String serverName, String userName, String password, String serverURL, String driver, String catalog, String schemaRemoves,
		int maxConnectionsActive, int maxConnectionsIdle, int maxPreparedIdle, int conValidationType, String valQueary, boolean testEnabled,
		boolean needsStoreAfterCreation, String backupKey) throws Exception
	{
		// Pool limits are applied only inside their ranges: active above 0, idle and prepared 0 or
		// more. A value such as -1 keeps the Server's own setting, while the validation query and
		// type are always set.
		Server server = createNewServer(serverName, userName, password, serverURL, driver, catalog, schemaRemoves, testEnabled, needsStoreAfterCreation,
			backupKey);
		if (maxConnectionsActive > 0)
		{
			server.setMaxConnectionsActive(maxConnectionsActive);
		}
		if (maxConnectionsIdle >= 0)
		{
			server.setMaxConnectionsIdle(maxConnectionsIdle);
		}
		if (maxPreparedIdle >= 0)
		{
			server.setMaxPreparedStatementsIdle(maxPreparedIdle);
		}
		server.setValidationQuery(valQueary);
		server.setConnectionValidationType(conValidationType);
		return server;
	}

	public IServerEnableListener getServerEnableListener()
	{
		return serverEnableListener;
	}

	public void setServerEnableListener(IServerEnableListener listener)
	{
		serverEnableListener = listener;
	}

	/**
	 * Create a server. An enabled server with the same connection settings is reused when the new one is stored, otherwise it is an error.
	 * 
	 * @param serverName The name of the server.
	 */
	public Server createNewServer(String serverName, String userName, String password, String serverURL, String driver, String catalog, String schemaRemoves,
		boolean testEnabled, boolean needsStoreAfterCreation, String backupKey) throws Exception
	{
		// Each marker value becomes null or an empty string, the reverse of the mapping
		// saveServers writes, so null and blank catalogs or schemas survive a save and a load.
		if (catalog != null) catalog = catalog.trim();
		if (stringTable[1].equals(catalog))
		{
			catalog = null;
		}
		else if (stringTable[6].equals(catalog))
		{
			catalog = "";
		}
		if (schemaRemoves != null) schemaRemoves = schemaRemoves.trim();
		if (stringTable[1].equals(schemaRemoves))
		{
			schemaRemoves = null;
		}
		else if (stringTable[6].equals(schemaRemoves))
		{
			schemaRemoves = "";
		}

		// When testEnabled is set, looks for an enabled server with the same user, raw URL,
		// driver, catalog and schema; the password is not compared. A null value matches only a
		// null value. Entries under the new name or under backupKey are skipped.
		Server sc = null;
		Iterator i = servers.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry)i.next();
			String key = (String)entry.getKey();
			Server value = (Server)entry.getValue();
			if (!key.equalsIgnoreCase(serverName) && !key.equalsIgnoreCase(backupKey) && testEnabled && value.isEnabled() &&
			//test for duplicate entry
				(userName == null && value.getUserName() == null || userName != null && userName.equals(value.getUserName())) &&
				(serverURL == null && value.getServerRawURL() == null || serverURL != null && serverURL.equals(value.getServerRawURL())) &&
				(driver == null && value.getDriver() == null || driver != null && driver.equals(value.getDriver())) &&
				(catalog == null && value.getCatalog() == null || catalog != null && catalog.equals(value.getCatalog())) &&
				(schemaRemoves == null && value.getSchema() == null || schemaRemoves != null && schemaRemoves.equals(value.getSchema())))
			{
				// While storing, the matching server is reused, and the new name becomes another
				// key for it. The loop goes on, so the last match in map order wins.
				if (needsStoreAfterCreation)
				{
					Debug.error(stringTable[75] + serverName + '/' + key);
					sc = value;
					continue;
				}
				// Without storing, a duplicate is an error that names the existing key.
				throw new RepositoryException(stringTable[74] + key);
			}
		}
		if (sc == null)
		{
			sc = new Server(this, serverName, userName, password, serverURL, driver, catalog, schemaRemoves, testEnabled);
		}
		else if (stringTable[18].equals(serverName))
		{
			sc.setName(stringTable[18]);
		}
		// An unstored server is not in the map and no listener hears of it; template servers are
		// made this way.
		if (needsStoreAfterCreation)
		{
			addServer(serverName.toLowerCase(), sc);
		}
		return sc;
	}

	public Server getInmemoryServer(boolean mustBeValidAlso)
	{
		if (inmemoryServer == null)
		{
			// Built with testEnabled false, so it is never checked against the other servers.
			inmemoryServer = new Server(this, stringTable[0], stringTable[56], "", stringTable[78], stringTable[26], null, null, false);
			// its URL is hidden: an empty URL connects nowhere, so the server is read as not there
			if (stringTable[78].length() == 0) inmemoryServer.flagInvalid();
			inmemoryServer.setEnabled(true);
			// Only a listener already set when the server is created hears of it.
			if (serverEnableListener != null)
			{
				serverEnableListener.serverEnabled(inmemoryServer, inmemoryServer.isEnabled());
			}
		}
		// The server is kept even when invalid; only the return value depends on mustBeValidAlso.
		if (mustBeValidAlso && !inmemoryServer.isValid())
		{
			return null;
		}

		return inmemoryServer;
	}

	public void deleteServer(String serverName)
	{
		// serverName must not be null.
		Server sc = (Server)servers.get(serverName.toLowerCase());
		if (sc != null)
		{
			// Only this key is removed; other aliases of the same server stay.
			servers.remove(serverName.toLowerCase());
			//if this is main(creation) name of the server
			if (serverName.equalsIgnoreCase(sc.getName()))
			{
				Iterator i = servers.entrySet().iterator();
				boolean foundAlias = false;
				// The first remaining alias in map order becomes the server's name and so its new
				// main entry.
				while (!foundAlias && i.hasNext())
				{
					Map.Entry entry = (Map.Entry)i.next();
					String alias = (String)entry.getKey();
					Server server = (Server)entry.getValue();
					if (server == sc)
					{
						server.setName(alias);
						foundAlias = true;
					}
				}
				if (!foundAlias)
				{
					sc.close();// no alias uses this server anymore
				}
			}
			// Listeners hear of the removal even when only an alias was removed and the server
			// stays open.
			notifyServerRemoved(sc);
		}
	}

	/**
	 * Save/commit all server settings
	 * 
	 * @return true if there were servers to save
	 */
	public boolean saveServers()
	{
		// Nothing is written while loading or when the map is empty, so existing settings stay
		// untouched.
		if (servers.size() == 0 || loadingServers) return false;
		// The count includes aliases, because each key gets its own block.
		settings.put(stringTable[11], Integer.toString(servers.size()));

		int k = 0;
		Iterator i = servers.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry)i.next();
			String alias = (String)entry.getKey();
			Server server = (Server)entry.getValue();

			settings.put(stringTable[15] + k + stringTable[7], alias);
			settings.put(stringTable[15] + k + stringTable[10], server.getUserName());
			settings.put(stringTable[15] + k + stringTable[17], server.getPassword());
			settings.put(stringTable[15] + k + stringTable[3], server.getServerRawURL());
			settings.put(stringTable[15] + k + stringTable[9], server.getDriver());
			String catalog = server.getCatalog();
			// Null is written as stringTable[1] and a blank value as stringTable[6], the markers
			// that createNewServer reads back.
			if (catalog == null)
			{
				catalog = stringTable[1];
			}
			else if (catalog.trim().length() == 0)
			{
				catalog = stringTable[6];
			}
			settings.put(stringTable[15] + k + stringTable[14], catalog);
			String schema = server.getSchema();
			if (schema == null)
			{
				schema = stringTable[1];
			}
			else if (schema.trim().length() == 0)
			{
				schema = stringTable[6];
			}
			settings.put(stringTable[15] + k + stringTable[2], schema);
			settings.put(stringTable[15] + k + stringTable[8], String.valueOf(server.getMaxConnectionsActive()));
			settings.put(stringTable[15] + k + stringTable[12], String.valueOf(server.getMaxConnectionsIdle()));
			settings.put(stringTable[15] + k + stringTable[5], String.valueOf(server.getMaxPreparedStatementsIdle()));
			settings.put(stringTable[15] + k + stringTable[4], String.valueOf(server.getConnectionValidationType()));
			if (server.getValidationQuery() != null)
			{
				settings.put(stringTable[15] + k + stringTable[13], server.getValidationQuery());
			}
			else
			{
				// The key is removed rather than left from an earlier save, so a null query stays
				// null when loaded.
				settings.remove(stringTable[15] + k + stringTable[13]);
			}
			// Written as true or false.
			settings.put(stringTable[15] + k + stringTable[16], "" + server.isEnabled());
			k++;
		}
		// Removes blocks left from an earlier, larger save. With 5 blocks saved before and 3
		// servers now, k starts at 3 and blocks 3 and 4 are removed; the loop stops at the first
		// index that has no name key.
		while (settings.get(stringTable[15] + k + stringTable[7]) != null)
		{
			settings.remove(stringTable[15] + k + stringTable[7]);
			settings.remove(stringTable[15] + k + stringTable[10]);
			settings.remove(stringTable[15] + k + stringTable[17]);
			settings.remove(stringTable[15] + k + stringTable[3]);
			settings.remove(stringTable[15] + k + stringTable[9]);
			settings.remove(stringTable[15] + k + stringTable[14]);
			settings.remove(stringTable[15] + k + stringTable[2]);
			settings.remove(stringTable[15] + k + stringTable[8]);
			settings.remove(stringTable[15] + k + stringTable[12]);
			settings.remove(stringTable[15] + k + stringTable[5]);
			settings.remove(stringTable[15] + k + stringTable[4]);
			settings.remove(stringTable[15] + k + stringTable[13]);
			settings.remove(stringTable[15] + k + stringTable[16]);
			k++;
		}
		return (servers.size() != 0);
	}

	public void setRepository(CompactingRepository r)
	{
		// r must not be null. Its sequence provider replaces the global one, and its column info
		// manager is added to the global list.
		repository = r;
		setGlobalSequenceProvider(repository.getSequenceProvider());
		addGlobalColumnInfoProvider(repository.getColumnInfoManager());
	}

	public void setGlobalSequenceProvider(ISequenceProvider sequenceProvider)
	{
		this.globalSequenceProvider = sequenceProvider;
	}

	public ISequenceProvider getGlobalSequenceProvider()
	{
		return globalSequenceProvider;
	}

	/**
	 * Null for an unknown, disabled or invalid server. Otherwise the server's own provider is
	 * used, and the global one when the server has none.
	 */
	public ISequenceProvider getSequenceProvider(String serverName)
	{
		Server server = (Server)getServer(serverName);
		if (server == null) return null;
		ISequenceProvider providerx = server.getSequenceProvider();
		if (providerx != null)
		{
			return providerx;
		}
		return globalSequenceProvider;
	}

	public void addGlobalColumnInfoProvider(IColumnInfoProvider provider)
	{
		// Null is ignored and a provider already present is not added twice.
		if (provider == null) return;

		if (!globalColumnInfoProviders.contains(provider))
		{
			globalColumnInfoProviders.add(provider);
		}
	}

	public void removeGlobalColumnInfoProvider(IColumnInfoProvider provider)
	{
		globalColumnInfoProviders.remove(provider);
	}

	/**
	 * Order: the server's own provider, then the first DefaultColumnInfoProvider in the global
	 * list, then the first global provider added. The result is null when the server is not usable
	 * or the list is empty.
	 */
	public IColumnInfoProvider getColumnInfoProvider(String serverName)
	{
		Server server = (Server)getServer(serverName);
		if (server == null) return null;
		IColumnInfoProvider providerx = server.getColumnInfoProvider();
		if (providerx != null)
		{
			return providerx;
		}
		if (globalColumnInfoProviders.size() == 0)
		{
			return null;
		}

		Iterator it = globalColumnInfoProviders.iterator();
		while (it.hasNext())
		{
			Object element = it.next();
			if (element instanceof DefaultColumnInfoProvider)
			{
				return (IColumnInfoProvider)element;
			}
		}

		return globalColumnInfoProviders.get(0);
	}

	public IColumnInfoManager[] getColumnInfoManagers(String serverName)
	{
		Server server = (Server)getServer(serverName);
		if (server == null) return null;
		// Every global provider must also be an IColumnInfoManager, or toArray throws
		// ArrayStoreException. The result is null when there are no global providers.
		return globalColumnInfoProviders.size() > 0 ? globalColumnInfoProviders.toArray(new IColumnInfoManager[globalColumnInfoProviders.size()]) : null;
	}

	public ClassLoader getClassLoader()
	{
		// The driver loader from load(), or null before load() runs.
		return driverClassLoader;
	}

	public void addServer(String key, Server server) throws RepositoryException
	{
		// The key is lower-cased both for this check and for storing, so keys differing only in
		// case collide.
		if (servers.containsKey(key.toLowerCase()))
		{
			throw new RepositoryException(stringTable[67] + server.getName() + stringTable[66]);
		}
		servers.put(key.toLowerCase(), server);
		// The enable listener is told first, then the server listeners; a listener that throws
		// leaves the server already in the map.
		if (serverEnableListener != null)
		{
			serverEnableListener.serverEnabled(server, server.isEnabled());
		}
		notifyServerAdded(server);
	}

	public void replaceServer(Server server, String oldName) throws RepositoryException
	{
		// Allowed when the name is unchanged apart from case, or when the new name is free. The
		// old key is deleted first, which fires the removal notice, and then the server is added
		// under its name.
		if (server.getName().equalsIgnoreCase(oldName) || !servers.containsKey(server.getName().toLowerCase()))
		{
			if (oldName != null)
			{
				deleteServer(oldName);
			}
			addServer(server.getName(), server);
		}
		else
		{
			// A rename onto a name that is taken changes nothing.
			throw new RepositoryException(stringTable[67] + server.getName() + stringTable[66]);
		}
	}

	/**
	 * Close all servers of the profile.
	 */
	public void close()
	{
		Iterator i = servers.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry)i.next();
			String alias = (String)entry.getKey();
			Server server = (Server)entry.getValue();
			// Only main entries are closed, so a server with aliases is closed once. A failure is
			// logged and the other servers are still closed.
			if (server.getName().equals(alias))
			{
				try
				{
					server.close();
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
	}

	public Properties getSettings()
	{
		return settings;
	}

	/**
	 * Each of the types 0 to 11 uses a default name when serverName is null, plus fixed user, URL
	 * and driver values. Such a server is not stored, so one that duplicates an enabled server
	 * throws RepositoryException.
	 */
	public Server createTempleateServer(int serverType, String serverName) throws Exception
	{
		Server server;
		if (serverType == 2)
		{
			if (serverName == null) serverName = stringTable[52];
			server = createNewServer(serverName, stringTable[56], "", stringTable[51], stringTable[26], null, null, true, false, null);
		}
		else if (serverType == 0)
		{
			if (serverName == null) serverName = stringTable[45];
			server = createNewServer(serverName, stringTable[56], "", stringTable[65], stringTable[26], null, null, true, false, null);
		}
		else if (serverType == 9)
		{
			if (serverName == null) serverName = stringTable[39];
			server = createNewServer(serverName, stringTable[54], stringTable[33], stringTable[22], stringTable[25], null, null, true, false, null);
		}
		else if (serverType == 4)
		{
			if (serverName == null) serverName = stringTable[23];
			server = createNewServer(serverName, stringTable[56], "", stringTable[41], stringTable[28], null, null, true, false, null);
		}
		else if (serverType == 5)
		{
			if (serverName == null) serverName = stringTable[32];
			server = createNewServer(serverName, stringTable[56], "", stringTable[57], stringTable[61], null, null, true, false, null);
		}
		else if (serverType == 6)
		{
			if (serverName == null) serverName = stringTable[40];
			server = createNewServer(serverName, stringTable[64], "", stringTable[63], stringTable[47], null, null, true, false, null);
		}
		else if (serverType == 3)
		{
			if (serverName == null) serverName = stringTable[53];
			server = createNewServer(serverName, stringTable[56], "", stringTable[37], stringTable[49], null, null, true, false, null);
		}
		else if (serverType == 11)
		{
			if (serverName == null) serverName = stringTable[55];
			server = createNewServer(serverName, stringTable[38], "", stringTable[59], stringTable[58], null, null, true, false, null);
		}
		else if (serverType == 7)
		{
			if (serverName == null) serverName = stringTable[50];
			server = createNewServer(serverName, stringTable[56], "", stringTable[42], stringTable[62], null, null, true, false, null);
		}
		else if (serverType == 8)
		{
			if (serverName == null) serverName = stringTable[29];
			server = createNewServer(serverName, stringTable[36], "", stringTable[35], stringTable[44], null, null, true, false, null);
		}
		else if (serverType == 10)
		{
			if (serverName == null) serverName = stringTable[60];
			server = createNewServer(serverName, stringTable[30], "", stringTable[27], stringTable[46], null, null, true, false, null);
		}
		else if (serverType == 1)
		{
			if (serverName == null) serverName = stringTable[48];
			server = createNewServer(serverName, stringTable[24], stringTable[31], stringTable[34], stringTable[21], null, null, true, false, null);
		}
		else
		{
			// An unknown type gives a blank Server that skips createNewServer and its duplicate
			// check.
			server = new Server(this, stringTable[43], "", "", "", "", "", "", true);
		}
		return server;
	}

	/**
	 * Add a listener for servers
	 * 
	 * @param listener add a listener for servers
	 */
	public void addServerListener(ServerListener listener)
	{
		// Null and listeners already present are ignored.
		if (listener != null)
		{
			if (serverListeners == null)
			{
				serverListeners = new ArrayList<ServerListener>();
			}
			if (!serverListeners.contains(listener))
			{
				serverListeners.add(listener);
			}
		}
	}

	/**
	 * Remove a listener for servers
	 * 
	 * @param listener remove a listener for servers
	 */
	public void removeServerListener(ServerListener listener)
	{
		if (listener != null)
		{
			if (serverListeners == null)
			{
				serverListeners = new ArrayList<ServerListener>();
			}
			// Removing an absent listener changes nothing.
			serverListeners.remove(listener);
		}
	}

	protected void notifyServerAdded(Server server)
	{
		if (serverListeners == null) return;
		// Listeners are called in the order they were added; an exception stops the remaining ones
		// and passes to the caller.
		for (int i = 0; i < serverListeners.size(); i++)
		{
			((ServerListener)serverListeners.get(i)).serverAdded(server);
		}
	}

	protected void notifyServerRemoved(Server server)
	{
		if (serverListeners == null) return;
		for (int i = 0; i < serverListeners.size(); i++)
		{
			((ServerListener)serverListeners.get(i)).serverRemoved(server);
		}
	}

	public void updateColumnInfo(IVisitable query, String defaultServerName) throws RepositoryException
	{
		List columns = new ArrayList();
		List tables = new ArrayList();
		// The visitor puts the query's columns and tables into the two lists.
		ColumnInfoCollectingVisitor visitor = new ColumnInfoCollectingVisitor(this, columns, tables);
		query.acceptVisitor(visitor);
		// Nothing to resolve, so no server is asked.
		if (columns.size() == 0 && tables.size() == 0) return;

		// Enabled, valid main names in map order; this local array hides the servers field.
		String[] servers = getServerNames(true, true, false, false);

		// index -1 stands for the last server that resolved something, starting with the default server
		String dss = defaultServerName;
		for (Iterator iterator = columns.iterator(); iterator.hasNext();)
		{
			QueryColumn column = (QueryColumn)iterator.next();
			// Complete items are dropped and need no server.
			if (column.isComplete())
			{
				iterator.remove();
				continue;
			}
			for (int i = -1; i < servers.length; i++)
			{
				// The remembered server is skipped at i == -1 when there is none, and skipped
				// again in the list because it was already tried.
				if (((i == -1 && dss == null) || (i >= 0 && servers[i].equals(dss)))) continue;
				Server s = (Server)getServer(i == -1 ? dss : servers[i]);
				if (s != null && s.updateColumnInfo(column))
				{
					// The server that resolved this item is tried first for the next one. With
					// default a and servers [a, b, c], if b resolves column 1, column 2 tries b,
					// then a, then c.
					dss = s.getName();
					iterator.remove();
					break;
				}
			}
		}
		// dss carries over from the columns, so tables start with the last server that resolved a
		// column.
		for (Iterator iterator = tables.iterator(); iterator.hasNext();)
		{
			QueryTable table = (QueryTable)iterator.next();
			if (table.isComplete())
			{
				iterator.remove();
				continue;
			}
			for (int i = -1; i < servers.length; i++)
			{
				if (((i == -1 && dss == null) || (i >= 0 && servers[i].equals(dss)))) continue;
				Server s = (Server)getServer(i == -1 ? dss : servers[i]);
				if (s != null && s.updateTableInfo(table))
				{
					dss = s.getName();
					iterator.remove();
					break;
				}
			}
		}
		// Any item no server could resolve is an error, reported with the first such item.
		if (columns.size() > 0)
		{
			throw new IllegalStateException(stringTable[20] + columns.get(0));
		}
		if (tables.size() > 0)
		{
			throw new IllegalStateException(stringTable[19] + tables.get(0));
		}
	}

	// first step of the string table decoding
	private static char[] decodeChars(String s)
	{
		// toCharArray returns a new array, so changing it leaves s untouched.
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			// A one-char input gets an extra xor before the shared second step.
			chars[0] ^= 0x7d;
		}
		return chars;
	}

	// second step of the string table decoding: xor with a repeating five value key
	private static String decodeString(char[] chars)
	{
		// The do-while would read chars[0], so empty input returns early.
		if (chars.length == 0) return "";
		int i = 0;
		do
		{
			int key;
			// The key depends on the position modulo 5: position 7 gives 7 % 5 = 2 and so uses 47.
			// Applying the same xor twice restores the char.
			switch (i % 5)
			{
				case 0 :
					key = 3;
					break;
				case 1 :
					key = 75;
					break;
				case 2 :
					key = 47;
					break;
				case 3 :
					key = 70;
					break;
				default :
					key = 125;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		// Interned, so equal results share one String instance.
		return new String(chars).intern();
	}
}
