/*
 * Declares what a database server can ask of the manager that owns it, beyond the inherited
 * internal manager interface. It covers the settings, a repository that can be read and replaced,
 * driver loading by driver name and URL, and lookups by server name of the server, its sequence
 * provider, its column info provider and its column info managers.
 */
package com.pritalia.j2db.server.transaction;

import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.IColumnInfoManager;
import com.pritalia.j2db.persistence.IColumnInfoProvider;
import com.pritalia.j2db.persistence.ISequenceProvider;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.RepositoryException;

import java.sql.Driver;
import java.util.Properties;

/**
 * The services a database server gets from the server manager that owns it.
 */
public interface ServerServices extends IServerManagerInternal
{
	public Properties getSettings();

	public CompactingRepository getRepository();

	public void setRepository(CompactingRepository repository);

	public Driver loadDriver(String driver, String url) throws Exception;

	public IServer getServer(String serverName);

	public ISequenceProvider getSequenceProvider(String serverName);

	public IColumnInfoProvider getColumnInfoProvider(String serverName);

	public IColumnInfoManager[] getColumnInfoManagers(String serverName);

	/**
	 * Looks up one column info by table, numeric id and server, and reports failure as a
	 * RepositoryException.
	 */
	public ColumnInfo findColumnInfo(String tableName, int columnInfoId, String serverName) throws RepositoryException;
}
