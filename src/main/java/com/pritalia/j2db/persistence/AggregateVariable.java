package com.pritalia.j2db.persistence;

import com.pritalia.j2db.query.QueryAggregate;

import com.pritalia.j2db.util.UUID;

/**
 * An aggregate of a table.
 */
public class AggregateVariable extends AbstractBase implements ISupportUpdateableName
{
	private static final long serialVersionUID = 1L;

	public AggregateVariable(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.AGGREGATEVARIABLES, parent, elementId, uuid);
	}

	public String getName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_NAME);
	}

	/**
	 * An aggregate is found under its name, as a column of its table.
	 */
	public String getDataProviderID()
	{
		return getName();
	}

	/**
	 * @return the name of the aggregation (count, max, min, avg, sum) of the aggregate's type
	 */
	public String getTypeAsString()
	{
		int type = getIntProperty(StaticContentSpecLoader.PROPERTY_TYPE, QueryAggregate.COUNT);
		return type >= 0 && type < QueryAggregate.AGGREGATE_TYPE_HIBERNATE.length ? QueryAggregate.AGGREGATE_TYPE_HIBERNATE[type] : String.valueOf(type);
	}

	public void updateName(IValidateName validator, String name) throws RepositoryException
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_NAME, name);
	}
}
