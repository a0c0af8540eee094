/*
 * Registry of the configured database servers inside the server process. It looks servers up by
 * name, creates and deletes them from ServerConfig objects, and validates, tests and saves
 * configs. It also hands out sequence providers, per server or global. Config-change listeners are
 * added, while the enable listener is set through a setter.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.util.IVisitable;

/**
 * The registry of database servers as seen inside the server.
 */
public interface IServerManagerInternal
{
	public void init(IServiceRegistry registry) throws Exception;

	public IServer getServer(String serverName);

	/**
	 * The two flags narrow the lookup to servers that are enabled and valid. The one-argument
	 * overload takes only the name.
	 */
	public IServer getServer(String serverName, boolean mustBeEnabled, boolean mustBeValid);

	public String[] getServerNames(boolean mustBeEnabled, boolean mustBeValid, boolean sort, boolean includeAliases);

	public IServer getRepositoryServer() throws RepositoryException;

	public ISequenceProvider getSequenceProvider(String serverName);

	public ISequenceProvider getGlobalSequenceProvider();

	public void reloadServersTables() throws RepositoryException;

	public IServer getLogServer();

	public IServer createServer(ServerConfig config);

	public void deleteServer(ServerConfig config);

	public void addServerConfigListener(IServerConfigListener listener);

	public void setServerEnableListener(IServerEnableListener listener);

	public ClassLoader getClassLoader();

	public void updateColumnInfo(IVisitable query, String defaultServerName) throws RepositoryException;

	public void close();

	public ServerConfig[] getServerConfigs();

	public ServerConfig getServerConfig(String serverName);

	public String validateServerConfig(String oldServerName, ServerConfig serverConfig);

	public void testServerConfigConnection(ServerConfig serverConfig, int retries) throws Exception;

	public void saveServerConfig(String oldServerName, ServerConfig serverConfig) throws RepositoryException;

	public String getLogServerName();

	public void setLogServerName(String serverName);
}
