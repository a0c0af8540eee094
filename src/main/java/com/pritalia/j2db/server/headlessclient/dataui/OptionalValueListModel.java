/*
 * Combo list model that, while the selected value is missing from the value list, shows it as an
 * extra entry at index 0 and shifts every list index up by one. setSelectedItem recomputes that
 * state after each selection, and the size, element and index lookups apply the same offset. For a
 * three-item list with a missing selection, size is 4 and getElementAt(1) returns the list's item
 * 0.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.dataprocessing.IValueList;
import com.pritalia.j2db.util.Utils;

class OptionalValueListModel extends ComboListModel
{
	final WebComboField owner;

	OptionalValueListModel(WebComboField owner, IValueList valueList, boolean sortIsTable)
	{
		super(valueList, sortIsTable);
		this.owner = owner;
	}

	private static final long serialVersionUID = 1L;

	private boolean valueInList = true;

	@Override
	public int size()
	{
		if (!this.valueInList) return super.size() + 1;
		return super.size();
	}

	@Override
	public Object getElementAt(int index)
	{
		int comboIndex = index;
		if (!this.valueInList)
		{
			if (comboIndex == 0)
			{
				if (shouldShowEmptyValue()) return ""; //$NON-NLS-1$
				return getRealSelectedObject();
			}

			comboIndex--;
		}
		return super.getElementAt(comboIndex);
	}

	@Override
	public Object getRawElementAt(int index)
	{
		if (!this.valueInList)
		{
			if (index == 0) return getRealSelectedObject();

			return super.getRawElementAt(index - 1);
		}
		return super.getRawElementAt(index);
	}

	@Override
	public int getRawIndexOf(Object value)
	{
		if (!this.valueInList)
		{
			if (Utils.equalObjects(getRealSelectedObject(), value)) return 0;
			int index = super.getRawIndexOf(value);
			if (index != -1) index += 1;
			return index;
		}
		return super.getRawIndexOf(value);
	}

	@Override
	public int indexOf(Object value)
	{
		int index = valueList.realValueIndexOf(value);

		if (!this.valueInList) index += 1; //+1 for null item|missing modelValue
		if (hideFirstValue) index -= 1; //-1 because of empty null item

		return index;
	}

	@Override
	public void setSelectedItem(Object item)
	{
		super.setSelectedItem(item);
		// Checks the underlying list through the parent, because the overridden lookup could match
		// the prepended entry at index 0.
		this.valueInList = (super.getRawIndexOf((Object)getRealSelectedObject()) != -1);
	}
}
