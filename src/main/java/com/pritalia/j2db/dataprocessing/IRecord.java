package com.pritalia.j2db.dataprocessing;

import java.util.List;

/**
 * A row of a foundset: its values by data provider id.
 */
public interface IRecord
{
	public Object getValue(String dataProviderID);

	public Object setValue(String dataProviderID, Object value);

	public FoundSet getParentFoundSet();

	/**
	 * The records related to this one through the relation, loaded the first time in the order of the sort columns (null: as they come);
	 * null when there is no such relation.
	 */
	public IFoundSet getRelatedFoundSet(String relationName, List sortColumns);
}
