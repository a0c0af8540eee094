package com.pritalia.j2db.dataprocessing;

/**
 * A foundset as the Swing views show it: its records by row, and its selection model (a RecordSelectionModel) asks for them.
 */
public interface ISwingFoundSet
{
	public IRecordInternal getRecord(int row);

	public int getSize();

	/**
	 * The record the controls show while the foundset has none, which no row may select; null when there is none.
	 */
	public IRecordInternal getPrototypeState();
}
