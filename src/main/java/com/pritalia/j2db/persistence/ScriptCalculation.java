package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * A calculation of a table.
 */
public class ScriptCalculation extends AbstractBase implements IScriptProvider, ISupportUpdateableName
{
	private static final long serialVersionUID = 1L;

	public ScriptCalculation(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.SCRIPTCALCULATIONS, parent, elementId, uuid);
	}

	public String getName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_NAME);
	}

	/**
	 * A calculation is found under its name, as a column of its table.
	 */
	public String getDataProviderID()
	{
		return getName();
	}

	public void updateName(IValidateName validator, String name) throws RepositoryException
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_NAME, name);
	}
}
