/*
 * Shows the rows of a wrapped TableModel in sorted order without moving them: the indexes array
 * maps each shown row to a row of the wrapped model, and every read, editability check and edit
 * goes through it. A header click reorders only that array and fires a data change. A change of
 * the wrapped model comes in through tableChanged, which may reset the order before passing the
 * event on.
 */
package com.pritalia.j2db.util;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Table model that shows the rows of another model sorted on a column; a click on a column header of the table sorts on that
 * column (with shift: descending). Edits go to the row of the underlying model.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
	private static final long serialVersionUID = 1L;

	private final TableModel model;
	/**
	 * Position is the shown row and value the wrapped model row; its length is the row count the
	 * table sees.
	 */
	private Integer[] indexes;
	private boolean reallocateIndexesOnUpdate = true;

	public TableSorter(TableModel model)
	{
		this.model = model;
		model.addTableModelListener(this);
		reallocateIndexes();
	}

	private void reallocateIndexes()
	{
		indexes = new Integer[model.getRowCount()];
		for (int i = 0; i < indexes.length; i++)
		{
			indexes[i] = Integer.valueOf(i);
		}
	}

	/**
	 * @param b when false, a change of the underlying model keeps the current order (as long as the row count stays)
	 */
	public void setReallocateIndexesOnUpdate(boolean b)
	{
		reallocateIndexesOnUpdate = b;
	}

	private void sortByColumn(final int column, final boolean ascending)
	{
		if (indexes.length != model.getRowCount()) reallocateIndexes();
		// Arrays.sort on objects is stable, so rows with equal values keep the order of the
		// previous sort, and sorting column B and then column A leaves ties in A ordered by B.
		Arrays.sort(indexes, new Comparator<Integer>()
		{
			public int compare(Integer row1, Integer row2)
			{
				int result = compareValues(model.getValueAt(row1.intValue(), column), model.getValueAt(row2.intValue(), column));
				return ascending ? result : -result;
			}
		});
		fireTableDataChanged();
	}

	@SuppressWarnings("unchecked")
	private static int compareValues(Object o1, Object o2)
	{
		if (o1 == null) return o2 == null ? 0 : -1;
		if (o2 == null) return 1;
		// Natural ordering applies only when o2 is of o1's class; otherwise both are compared as
		// text, so Integer 10 against String "9" compares "10" with "9" and puts 10 first.
		if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) return ((Comparable<Object>)o1).compareTo(o2);
		return o1.toString().compareTo(o2.toString());
	}

	public void addMouseListenerToHeaderInTable(final JTable table)
	{
		table.setColumnSelectionAllowed(false);
		final JTableHeader header = table.getTableHeader();
		header.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
				if (e.getClickCount() == 1 && viewColumn != -1)
				{
					// The view index is converted because dragged columns change the view order;
					// no shift held means ascending.
					sortByColumn(table.convertColumnIndexToModel(viewColumn), (e.getModifiers() & InputEvent.SHIFT_MASK) == 0);
				}
			}
		});
	}

	public void tableChanged(TableModelEvent e)
	{
		// With reallocation on, every model change resets the identity order; with it off the sort
		// stays unless the row count changed.
		if (reallocateIndexesOnUpdate || indexes.length != model.getRowCount()) reallocateIndexes();
		// Rows 0 to Integer.MAX_VALUE mark every row as changed, since any shown row may map to a
		// changed model row.
		fireTableChanged(new TableModelEvent(this, 0, Integer.MAX_VALUE, e.getColumn()));
	}

	public int getRowCount()
	{
		return indexes.length;
	}

	public int getColumnCount()
	{
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column)
	{
		return model.getColumnName(column);
	}

	@Override
	public Class< ? > getColumnClass(int column)
	{
		return model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column)
	{
		return model.getValueAt(indexes[row].intValue(), column);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return model.isCellEditable(indexes[row].intValue(), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		model.setValueAt(value, indexes[row].intValue(), column);
	}
}
