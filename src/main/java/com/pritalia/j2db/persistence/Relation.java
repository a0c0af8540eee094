/*
 * Relation persist between a primary and a foreign table, each named by a server property and a
 * table property. It can be renamed and holds child persists. It turns each server and table name
 * pair into a data source string. It looks up the foreign table itself through the repository of
 * the root object it belongs to.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.UUID;

/**
 * A relation between two tables.
 */
public class Relation extends AbstractBase implements ISupportChilds, ISupportUpdateableName
{
	private static final long serialVersionUID = 1L;

	public Relation(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.RELATIONS, parent, elementId, uuid);
	}

	public String getName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_NAME);
	}

	public void updateName(IValidateName validator, String name) throws RepositoryException
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_NAME, name);
	}

	public String getPrimaryDataSource()
	{
		return dataSource(StaticContentSpecLoader.PROPERTY_PRIMARYSERVERNAME, StaticContentSpecLoader.PROPERTY_PRIMARYTABLENAME);
	}

	public String getForeignDataSource()
	{
		return dataSource(StaticContentSpecLoader.PROPERTY_FOREIGNSERVERNAME, StaticContentSpecLoader.PROPERTY_FOREIGNTABLENAME);
	}

	/**
	 * @return the foreign table, from the foreign server of the repository that holds this relation; null when there is none
	 */
	public Table getForeignTable() throws RepositoryException
	{
		IRootObject root = getRootObject();
		String serverName = getTypedProperty(StaticContentSpecLoader.PROPERTY_FOREIGNSERVERNAME);
		// Returns null rather than failing when the root is not an AbstractRootObject, when the
		// root has no repository, or when no foreign server name is set.
		if (!(root instanceof AbstractRootObject) || ((AbstractRootObject)root).getRepository() == null || serverName == null) return null;
		IServer server = ((AbstractRootObject)root).getRepository().getServer(serverName);
		try
		{
			// A server not found also gives null. The table name property is passed as it is, even
			// when unset.
			return server == null ? null : (Table)server.getTable(getTypedProperty(StaticContentSpecLoader.PROPERTY_FOREIGNTABLENAME));
		}
		catch (java.rmi.RemoteException e)
		{
			// Remote failures are wrapped, so callers handle only RepositoryException.
			throw new RepositoryException(e);
		}
	}

	private String dataSource(StaticContentSpecLoader.TypedProperty<String> serverProperty, StaticContentSpecLoader.TypedProperty<String> tableProperty)
	{
		String serverName = getTypedProperty(serverProperty);
		String tableName = getTypedProperty(tableProperty);
		// Both names are needed. If either is unset, the result is null rather than a partial data
		// source string.
		if (serverName == null || tableName == null) return null;
		return DataSourceUtils.createDBTableDataSource(serverName, tableName);
	}
}
