/*
 * Declares the operations on a result table that callers read, edit by row or column index and
 * sort. It is Serializable, so it can be passed through remote calls such as
 * IUserClient.notifyDataChange.
 */
package com.pritalia.j2db.dataprocessing;

import java.io.Serializable;

/**
 * A table of rows with named columns, as queries return it.
 */
public interface IDataSet extends Serializable
{
	public int getColumnCount();

	public String[] getColumnNames();

	public int[] getColumnTypes();

	public int getRowCount();

	public Object[] getRow(int index);

	public void setRow(int index, Object[] row);

	public void addRow(Object[] row);

	public void addRow(int index, Object[] row);

	public void removeRow(int index);

	/**
	 * JSDataSet passes index -1 here to add the column at the end.
	 */
	public boolean addColumn(int index, String columnName);

	public boolean removeColumn(int index);

	public boolean hadMoreRows();

	public void clearHadMoreRows();

	public void sort(int column, boolean ascending);
}
