package com.pritalia.j2db.util;

import com.pritalia.j2db.dataprocessing.IValueList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

/**
 * A value list as the rows of a list of check boxes: a row shows a shown value and is checked or not; the checked rows' real values are
 * the value. Listeners hear of each row checked or unchecked.
 */
public class ComboModelListModelWrapper extends AbstractListModel
{
	private final IValueList valueList;
	private final Set<Integer> selectedRows = new TreeSet<Integer>();

	public ComboModelListModelWrapper(IValueList valueList)
	{
		this.valueList = valueList;
	}

	public int getSize()
	{
		return valueList.getSize();
	}

	public Object getElementAt(int index)
	{
		return valueList.getElementAt(index);
	}

	public boolean isRowSelected(int index)
	{
		return selectedRows.contains(Integer.valueOf(index));
	}

	public void setRowSelected(int index, boolean selected)
	{
		if (selected ? selectedRows.add(Integer.valueOf(index)) : selectedRows.remove(Integer.valueOf(index))) fireContentsChanged(this, index, index);
	}

	public List<Object> getSelectedRealValues()
	{
		List<Object> values = new ArrayList<Object>();
		for (Integer row : selectedRows)
		{
			values.add(valueList.getRealElementAt(row.intValue()));
		}
		return values;
	}

	/**
	 * Checks the rows of the given real values, and only those (no event: the rows show a value that comes in).
	 */
	public void setSelectedRealValues(List<?> realValues)
	{
		selectedRows.clear();
		for (Object realValue : realValues)
		{
			int index = valueList.realValueIndexOf(realValue);
			if (index >= 0) selectedRows.add(Integer.valueOf(index));
		}
	}
}
