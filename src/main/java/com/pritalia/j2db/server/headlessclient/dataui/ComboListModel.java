package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.dataprocessing.IValueList;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * The model of a web combo box over a value list: the display values and the real values of the list, and the selected real value.
 */
public class ComboListModel extends AbstractListModel implements ComboBoxModel
{
	private static final long serialVersionUID = 1L;

	protected final IValueList valueList;
	protected final boolean sortIsTable;
	protected boolean hideFirstValue;
	private Object realSelected;

	public ComboListModel(IValueList valueList, boolean sortIsTable)
	{
		this.valueList = valueList;
		this.sortIsTable = sortIsTable;
	}

	public int size()
	{
		return valueList.getSize() - (hideFirstValue ? 1 : 0);
	}

	public int getSize()
	{
		return size();
	}

	public Object getElementAt(int index)
	{
		return valueList.getElementAt(hideFirstValue ? index + 1 : index);
	}

	public Object getRawElementAt(int index)
	{
		return valueList.getRealElementAt(hideFirstValue ? index + 1 : index);
	}

	public int getRawIndexOf(Object value)
	{
		int index = valueList.realValueIndexOf(value);
		return hideFirstValue && index != -1 ? index - 1 : index;
	}

	public int indexOf(Object value)
	{
		return getRawIndexOf(value);
	}

	public void setSelectedItem(Object item)
	{
		realSelected = item;
		fireContentsChanged(this, -1, -1);
	}

	public Object getSelectedItem()
	{
		return realSelected;
	}

	public Object getRealSelectedObject()
	{
		return realSelected;
	}

	/**
	 * No value is selected: the combo shows an empty entry.
	 */
	protected boolean shouldShowEmptyValue()
	{
		return realSelected == null || realSelected.toString().length() == 0;
	}
}
