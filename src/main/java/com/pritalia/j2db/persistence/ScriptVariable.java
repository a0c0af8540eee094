/*
 * Persist of the SCRIPTVARIABLES type that acts as a data provider: its name doubles as the data
 * provider id, and its variable type, read as an int property, doubles as the data provider type.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A global or form variable.
 */
public class ScriptVariable extends AbstractBase implements ISupportUpdateableName, IDataProvider
{
	private static final long serialVersionUID = 1L;

	public ScriptVariable(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.SCRIPTVARIABLES, parent, elementId, uuid);
	}

	public String getName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_NAME);
	}

	public void updateName(IValidateName validator, String name) throws RepositoryException
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_NAME, name);
	}

	/**
	 * A variable is found under its name.
	 */
	public String getDataProviderID()
	{
		return getName();
	}

	/**
	 * @return the type of the variable's value (a column type)
	 */
	public int getDataProviderType()
	{
		return getVariableType();
	}

	public int getVariableType()
	{
		// The 0 passed here is the same as the "0" default that the content spec gives this
		// property.
		return getIntProperty(StaticContentSpecLoader.PROPERTY_VARIABLETYPE, 0);
	}

	public String getDefaultValue()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_DEFAULTVALUE);
	}

	public void setDefaultValue(String defaultValue)
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_DEFAULTVALUE, defaultValue);
	}
}
