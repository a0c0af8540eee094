/*
 * Holds the settings of one database server. Connection identity (user, password, URL, driver,
 * catalog, schema, properties, clone source, dialect) is final. The name, pool sizes, idle
 * timeout, validation settings and enabled flag can change after construction. Several setters are
 * package-private, so only classes of this package, such as Server, change them. A static helper
 * turns a validation type number into a validator class name.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.datasource.IsClosedConnectionValidator;
import com.pritalia.j2db.datasource.MetaDataConnectionValidator;
import com.pritalia.j2db.datasource.QueryConnectionValidator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a database server.
 */
public class ServerConfig implements Serializable
{
	/**
	 * Shared by all configs and guarded by locking the map itself, as clearTemplates does.
	 */
	private static final Map<String, ServerConfig> templates = new HashMap<String, ServerConfig>();

	private String serverName;
	private final String userName;
	private final String password;
	private final String serverUrl;
	/**
	 * Kept and returned as the very map given, so changes by the caller show here; may be null, as
	 * the shorter Server constructor passes.
	 */
	private final Map<String, String> connectionProperties;
	private final String driver;
	private final String catalog;
	private final String schema;
	private int maxActive;
	private int maxIdle;
	private int maxPreparedStatementsIdle;
	private int connectionValidationType;
	private String validationQuery;
	private final String dataModelCloneFrom;
	private boolean enabled;
	private final boolean skipSysTables;
	private final String dialectClass;
	/**
	 * -1 until setIdleTimeout is called; the constructor does not set it.
	 */
	private int idleTimeout = -1;

	public ServerConfig(String serverName, String userName, String password, String serverUrl, Map<String, String> connectionProperties, String driver,
		String catalog, String schema, int maxActive, int maxIdle, int maxPreparedStatementsIdle, int connectionValidationType, String validationQuery,
		String dataModelCloneFrom, boolean enabled, boolean skipSysTables, String dialectClass)
	{
		this.serverName = serverName;
		this.userName = userName;
		this.password = password;
		this.serverUrl = serverUrl;
		this.connectionProperties = connectionProperties;
		this.driver = driver;
		this.catalog = catalog;
		this.schema = schema;
		this.maxActive = maxActive;
		this.maxIdle = maxIdle;
		this.maxPreparedStatementsIdle = maxPreparedStatementsIdle;
		this.connectionValidationType = connectionValidationType;
		this.validationQuery = validationQuery;
		this.dataModelCloneFrom = dataModelCloneFrom;
		this.enabled = enabled;
		this.skipSysTables = skipSysTables;
		this.dialectClass = dialectClass;
	}

	/**
	 * @return the name of the connection validator that a validation type selects (0, 1 or 2, see DatabaseServer)
	 */
	public static String getConnectionValidationTypeAsString(int type)
	{
		// Maps 0, 1 and 2 to a validator's simple class name, e.g. 2 gives
		// "QueryConnectionValidator"; any other number comes back as its decimal text, so 7 gives
		// "7".
		switch (type)
		{
			case 0 :
				return IsClosedConnectionValidator.class.getSimpleName();
			case 1 :
				return MetaDataConnectionValidator.class.getSimpleName();
			case 2 :
				return QueryConnectionValidator.class.getSimpleName();
			default :
				return String.valueOf(type);
		}
	}

	public static void clearTemplates()
	{
		// HashMap has no locking of its own, so the clear runs inside a lock on the map.
		synchronized (templates)
		{
			templates.clear();
		}
	}

	public String getServerName()
	{
		return serverName;
	}

	/**
	 * Package-private; Server.setName calls it.
	 */
	void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}

	public String getServerUrl()
	{
		return serverUrl;
	}

	public Map<String, String> getConnectionProperties()
	{
		return connectionProperties;
	}

	public String getDriver()
	{
		return driver;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	public int getMaxActive()
	{
		return maxActive;
	}

	public void setMaxActive(int maxActive)
	{
		this.maxActive = maxActive;
	}

	public int getMaxIdle()
	{
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle)
	{
		this.maxIdle = maxIdle;
	}

	public int getIdleTimeout()
	{
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout)
	{
		this.idleTimeout = idleTimeout;
	}

	public int getMaxPreparedStatementsIdle()
	{
		return maxPreparedStatementsIdle;
	}

	void setMaxPreparedStatementsIdle(int maxPreparedStatementsIdle)
	{
		this.maxPreparedStatementsIdle = maxPreparedStatementsIdle;
	}

	public int getConnectionValidationType()
	{
		return connectionValidationType;
	}

	void setConnectionValidationType(int connectionValidationType)
	{
		this.connectionValidationType = connectionValidationType;
	}

	public String getValidationQuery()
	{
		return validationQuery;
	}

	void setValidationQuery(String validationQuery)
	{
		this.validationQuery = validationQuery;
	}

	public String getDataModelCloneFrom()
	{
		return dataModelCloneFrom;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Package-private; Server.setEnabled wraps it to fire a state change.
	 */
	void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean getSkipSysTables()
	{
		return skipSysTables;
	}

	public String getDialectClass()
	{
		return dialectClass;
	}

	/**
	 * The repository server is the server with the repository server name of the server manager.
	 */
	public boolean isRepositoryServer()
	{
		// Follows the current serverName, so renaming via setServerName can change the answer.
		return ServerManager.isRepositoryServerName(serverName);
	}

	/**
	 * Servers whose connections only clients make are not tested by the server; the configs of the settings file are all server side.
	 */
	public boolean isClientOnlyConnections()
	{
		return false;
	}

	/**
	 * The HXTT DBF driver needs its own handling of result sets.
	 */
	public boolean isHxttDBFDriver()
	{
		// Matches on the driver class name prefix; a null driver gives false rather than an
		// exception.
		return driver != null && driver.startsWith("com.hxtt.sql.dbf.");
	}

	@Override
	public String toString()
	{
		return serverName;
	}
}
