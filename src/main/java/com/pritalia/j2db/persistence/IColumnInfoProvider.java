package com.pritalia.j2db.persistence;

/**
 * Gives column info of tables.
 */
public interface IColumnInfoProvider
{
	public void loadAllColumnInfo(Table table) throws RepositoryException;

	/**
	 * The sequence type of the column was changed from what the column info said (to a database identity).
	 */
	public void columInfoSequenceOverriden(Column column);

	public boolean isHiddenInDeveloper(IServerInternal server, String tableName);
}
