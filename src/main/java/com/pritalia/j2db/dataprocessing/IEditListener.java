package com.pritalia.j2db.dataprocessing;

/**
 * Told by a data-bound control's edit listener when the user starts editing it and when its value is to go to the record.
 */
public interface IEditListener
{
	public void startEdit(IDisplayData display);

	public void commitEdit(IDisplayData display);
}
