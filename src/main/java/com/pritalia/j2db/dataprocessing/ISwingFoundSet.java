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

	/**
	 * Tells the views that the rows (a column of them, or TableModelEvent.ALL_COLUMNS) were inserted, deleted or updated (the event's type).
	 */
	public void fireTableModelEvent(int firstRow, int lastRow, int column, int type);
}
