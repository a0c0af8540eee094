package com.pritalia.j2db.dataprocessing;

/**
 * The scripts' database manager: the script object over the client's data layer (the developer's debugger lists its members).
 */
public class JSDatabaseManager
{
	private FoundSetManager fsm;

	public JSDatabaseManager()
	{
	}

	public JSDatabaseManager(FoundSetManager fsm)
	{
		this.fsm = fsm;
	}

	/**
	 * Saves the records being edited through the data server; false when one could not be saved (or there is no data layer).
	 */
	public boolean js_saveData()
	{
		return fsm != null && fsm.getEditRecordList().stopEditing(true);
	}

	/**
	 * Whether records are being edited, not saved yet.
	 */
	public boolean js_hasRecordsEdited()
	{
		return fsm != null && fsm.getEditRecordList().isEditing();
	}
}
