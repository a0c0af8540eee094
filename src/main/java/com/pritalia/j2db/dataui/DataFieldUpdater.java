package com.pritalia.j2db.dataui;

/**
 * Special class used to clear the dirty flag of the DataField's edit listener.
 */
class DataFieldUpdater implements Runnable
{
	final DataField dataField;

	DataFieldUpdater(DataField dataField)
	{
		this.dataField = dataField;
	}

	public void run()
	{
		dataField.dataEditListener.clearDirty();
	}
}
