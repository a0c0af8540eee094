/*
 * Value list element stored under VALUELISTS. Its name, server, table and two type codes are typed
 * properties. updateName writes the name property directly.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A value list of a solution.
 */
public class ValueList extends AbstractBase implements ISupportUpdateableName
{
	private static final long serialVersionUID = 1L;

	public ValueList(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.VALUELISTS, parent, elementId, uuid);
	}

	public String getName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_NAME);
	}

	public void updateName(IValidateName validator, String name) throws RepositoryException
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_NAME, name);
	}

	public String getServerName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_SERVERNAME);
	}

	public String getTableName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_TABLENAME);
	}

	public int getValueListType()
	{
		// Both type getters return 0 when the property is unset.
		return getIntProperty(StaticContentSpecLoader.PROPERTY_VALUELISTTYPE, 0);
	}

	public int getDatabaseValuesType()
	{
		return getIntProperty(StaticContentSpecLoader.PROPERTY_DATABASEVALUESTYPE, 0);
	}
}
