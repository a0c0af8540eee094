/*
 * Solution node for one table, identified by its server name and table name properties. It holds
 * child objects and up to six table event method ids. getTable resolves the live table through the
 * root object's repository and its server. getDataSource builds a data source string from the same
 * two properties.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.UUID;

/**
 * The part of a solution that holds calculations and aggregates of one table.
 */
public class TableNode extends AbstractBase implements ISupportChilds
{
	private static final long serialVersionUID = 1L;

	public TableNode(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.TABLENODES, parent, elementId, uuid);
	}

	public String getServerName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_SERVERNAME);
	}

	public String getTableName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_TABLENAME);
	}

	public void setServerName(String serverName)
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_SERVERNAME, serverName);
	}

	/**
	 * @return the table of the node, null when its server is not there
	 */
	public Table getTable() throws RepositoryException
	{
		IRootObject root = getRootObject();
		// The repository is found only when the root is an AbstractRootObject; otherwise getTable
		// returns null.
		IRepository repository = root instanceof AbstractRootObject ? ((AbstractRootObject)root).getRepository() : null;
		// A null repository or server name also leads to null.
		IServer server = repository == null || getServerName() == null ? null : repository.getServer(getServerName());
		try
		{
			// The table is cast to Table. A RemoteException from the server is rethrown as
			// RepositoryException.
			return server == null ? null : (Table)server.getTable(getTableName());
		}
		catch (java.rmi.RemoteException e)
		{
			throw new RepositoryException(e);
		}
	}

	/**
	 * @return true when the node has no children and no table events
	 */
	public boolean isEmpty()
	{
		// Children are checked first; any child makes the node non-empty.
		if (getAllObjects().hasNext()) return false;
		// Tests whether each event property is present, rather than reading its int value.
		return getProperty(StaticContentSpecLoader.PROPERTY_ONINSERTMETHODID.getPropertyName()) == null &&
			getProperty(StaticContentSpecLoader.PROPERTY_ONUPDATEMETHODID.getPropertyName()) == null &&
			getProperty(StaticContentSpecLoader.PROPERTY_ONDELETEMETHODID.getPropertyName()) == null &&
			getProperty(StaticContentSpecLoader.PROPERTY_ONAFTERINSERTMETHODID.getPropertyName()) == null &&
			getProperty(StaticContentSpecLoader.PROPERTY_ONAFTERUPDATEMETHODID.getPropertyName()) == null &&
			getProperty(StaticContentSpecLoader.PROPERTY_ONAFTERDELETEMETHODID.getPropertyName()) == null;
	}

	/**
	 * @return the data source of the table of this node
	 */
	public String getDataSource()
	{
		// Unlike Table.getDataSource, this uses the raw table name property.
		return DataSourceUtils.createDBTableDataSource(getServerName(), getTableName());
	}

	public int getOnInsertMethodID()
	{
		// Each event getter returns 0 when its property is not set.
		return getIntProperty(StaticContentSpecLoader.PROPERTY_ONINSERTMETHODID, 0);
	}

	public int getOnUpdateMethodID()
	{
		return getIntProperty(StaticContentSpecLoader.PROPERTY_ONUPDATEMETHODID, 0);
	}

	public int getOnDeleteMethodID()
	{
		return getIntProperty(StaticContentSpecLoader.PROPERTY_ONDELETEMETHODID, 0);
	}

	public int getOnAfterInsertMethodID()
	{
		return getIntProperty(StaticContentSpecLoader.PROPERTY_ONAFTERINSERTMETHODID, 0);
	}

	public int getOnAfterUpdateMethodID()
	{
		return getIntProperty(StaticContentSpecLoader.PROPERTY_ONAFTERUPDATEMETHODID, 0);
	}

	public int getOnAfterDeleteMethodID()
	{
		return getIntProperty(StaticContentSpecLoader.PROPERTY_ONAFTERDELETEMETHODID, 0);
	}
}
