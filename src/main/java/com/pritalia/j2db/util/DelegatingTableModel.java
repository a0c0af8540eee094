package com.pritalia.j2db.util;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class DelegatingTableModel extends AbstractTableModel implements TableModelListener
{

	protected TableModel model;

	/**
	 * Returns the underlying table model
	 *
	 * @return the inner table model instance
	 */
	public TableModel getModel()
	{
		return model;
	}

	/**
	 * Sets the inner table model instance.
	 *
	 * @param model the new model
	 */
	public void setModel(TableModel model)
	{
		this.model = model;

		model.addTableModelListener(this);
	}

	/**
	 * Returns the inner <code>TableModel</code>'s cell value at
	 * row <code>row</code>, column <code>col</code>
	 */
	public Object getValueAt(int row, int col)
	{
		return model.getValueAt(row, col);
	}

	/**
	 * Sets the inner <code>TableModel</code>'s cell value at
	 * row <code>row</code>, column <code>col</code>
	 *
	 * @param value the new value
	 * @param row the row whose value is to be queried
	 * @param col the column whose value is to be queried
	 */
	public void setValueAt(Object value, int row, int col)
	{
		model.setValueAt(value, row, col);
	}

	/**
	 * Returns the # of rows in the model
	 *
	 * @return the total number of rows in the model
	 */
	public int getRowCount()
	{
		return (model == null) ? 0 : model.getRowCount();
	}

	/**
	 * Returns the # of columns in the model
	 *
	 * @return the total number of columns in the model
	 */
	public int getColumnCount()
	{
		return (model == null) ? 0 : model.getColumnCount();
	}

	/**
	 * Returns the column's name as <code>String</code>
	 *
	 * @param column the column's id
	 *
	 * @return the column's name
	 */
	public String getColumnName(int column)
	{
		return model.getColumnName(column);
	}

	/**
	 * Returns the columns <code>Class</code>
	 *
	 * @param column the column's id
	 *
	 * @return the <code>Class</code> of the column
	 */
	public Class getColumnClass(int column)
	{
		return model.getColumnClass(column);
	}

	/**
	 * Returns TRUE when the cell at <code>row</code>, <code>column</code>
	 * is editable
	 *
	 * @return true, when the cell at <code>row</code>, <code>column</code>
	 *                 is editable
	 */
	public boolean isCellEditable(int row, int column)
	{
		return model.isCellEditable(row, column);
	}

	public void tableChanged(TableModelEvent e)
	{
		fireTableChanged(e);
	}
}
