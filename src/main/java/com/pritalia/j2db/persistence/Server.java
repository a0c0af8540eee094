/*
 * Adapts the generic DatabaseServer to the server manager's server API: each setting is read from
 * or written to the ServerConfig the base class holds, and the remaining methods forward to
 * base-class operations under the names RepositoryServer uses. setEnabled is the one setter that
 * also notifies, comparing the server state before and after the change. The sequence provider is
 * handed to the base class and also kept here for reading.
 */
package com.pritalia.j2db.persistence;

import java.util.List;

import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.dblayer.DbLayer;
import com.pritalia.j2db.server.repository.RepositoryServer;
import com.pritalia.j2db.server.transaction.DatabaseServer;

import java.sql.SQLException;

/**
 * A database server of the server manager: a DatabaseServer on a config built from the settings of one server.
 */
public class Server extends DatabaseServer implements RepositoryServer
{
	private volatile ISequenceProvider sequenceProvider;

	public Server(ServerManager serverManager, String serverName, String userName, String password, String serverURL, String driver, String catalog,
		String schema, boolean enabled)
	{
		// Fixed pool defaults: max 10 active, 5 idle and 100 idle prepared statements, and
		// validation type 0 (the IsClosedConnectionValidator name in ServerConfig). There are no
		// connection properties, validation query, clone source or dialect, and system tables are
		// not skipped. Null is cast to ITableLoader so the call binds to the super constructor
		// taking that type.
		super(serverManager, new ServerConfig(serverName, userName, password, serverURL, null, driver, catalog, schema, 10, 5, 100, 0, null, null, enabled,
			false, null), (ITableLoader)null);
	}

	public Server(ServerManager serverManager, ServerConfig config)
	{
		super(serverManager, config, (ITableLoader)null);
	}

	public void setName(String name)
	{
		// Renames through the package-private config setter; ServerConfig.isRepositoryServer and
		// toString go by this name.
		getConfig().setServerName(name);
	}

	public String getUserName()
	{
		return getConfig().getUserName();
	}

	public String getPassword()
	{
		return getConfig().getPassword();
	}

	public String getServerRawURL()
	{
		return getConfig().getServerUrl();
	}

	public String getDriver()
	{
		return getConfig().getDriver();
	}

	public String getCatalog()
	{
		return getConfig().getCatalog();
	}

	public String getSchema()
	{
		return getConfig().getSchema();
	}

	public boolean isEnabled()
	{
		return getConfig().isEnabled();
	}

	public void setEnabled(boolean enabled)
	{
		// The state is captured before the flag changes so listeners are told only when it really
		// changed.
		int oldState = getState();
		getConfig().setEnabled(enabled);
		if (oldState != getState())
		{
			fireStateChanged(oldState, getState());
		}
	}

	public int getMaxConnectionsActive()
	{
		return getConfig().getMaxActive();
	}

	public void setMaxConnectionsActive(int maxActive)
	{
		getConfig().setMaxActive(maxActive);
	}

	public int getMaxConnectionsIdle()
	{
		return getConfig().getMaxIdle();
	}

	public void setMaxConnectionsIdle(int maxIdle)
	{
		getConfig().setMaxIdle(maxIdle);
	}

	public int getMaxPreparedStatementsIdle()
	{
		return getConfig().getMaxPreparedStatementsIdle();
	}

	public void setMaxPreparedStatementsIdle(int maxPreparedStatementsIdle)
	{
		getConfig().setMaxPreparedStatementsIdle(maxPreparedStatementsIdle);
	}

	public int getConnectionValidationType()
	{
		return getConfig().getConnectionValidationType();
	}

	public void setConnectionValidationType(int type)
	{
		getConfig().setConnectionValidationType(type);
	}

	public String getValidationQuery()
	{
		return getConfig().getValidationQuery();
	}

	public void setValidationQuery(String query)
	{
		getConfig().setValidationQuery(query);
	}

	public List<String> getTableAndViewNames() throws RepositoryException
	{
		return getTableAndViewNames(false);
	}

	@Override
	public void setSequenceProvider(ISequenceProvider provider)
	{
		super.setSequenceProvider(provider);
		// Kept in a volatile field so a reader on another thread sees the latest provider set.
		this.sequenceProvider = provider;
	}

	public ISequenceProvider getSequenceProvider()
	{
		return sequenceProvider;
	}

	/**
	 * No column info provider of its own: the server manager falls back on its global ones.
	 */
	public IColumnInfoProvider getColumnInfoProvider()
	{
		return null;
	}

	public boolean updateTableInfo(QueryTable table) throws RepositoryException
	{
		return updateQueryTable(table);
	}

	public void close()
	{
		shutdown();
	}

	public TransactionConnection openConnection() throws SQLException, RepositoryException
	{
		return createConnection();
	}

	public DbLayer getSqlGenerator() throws SQLException, RepositoryException
	{
		return getDbLayer();
	}
}
