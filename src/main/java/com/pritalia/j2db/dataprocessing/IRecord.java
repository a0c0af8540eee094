package com.pritalia.j2db.dataprocessing;

/**
 * A row of a foundset: its values by data provider id.
 */
public interface IRecord
{
	public Object getValue(String dataProviderID);

	public Object setValue(String dataProviderID, Object value);

	public FoundSet getParentFoundSet();
}
