package com.pritalia.j2db.dataprocessing;

/**
 * A record as the data layer handles it: its raw row and its edit state.
 */
public interface IRecordInternal extends IRecord
{
	public Object[] getRawData();

	public boolean startEditing();

	public boolean isEditing();

	/**
	 * The row as it was when the editing started, or null when not editing.
	 */
	public Object[] getOldData();

	/**
	 * Ends the editing, keeping the values (after a save) or going back to the old ones.
	 */
	public void stopEditing(boolean keepValues);

	/**
	 * Whether the related records of the relation were loaded (or found to be none).
	 */
	public boolean isRelatedFoundSetLoaded(String relationName);
}
