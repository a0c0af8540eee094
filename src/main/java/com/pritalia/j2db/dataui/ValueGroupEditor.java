package com.pritalia.j2db.dataui;

import com.pritalia.j2db.dataprocessing.IValueList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * A radio button a value of a value list, in one group; the value is the real value of the selected button. The buttons turn red while the
 * value is not valid.
 */
public class ValueGroupEditor extends ValueEditor
{
	private final ButtonGroup group = new ButtonGroup();

	public ValueGroupEditor(IValueList valueList)
	{
		super(valueList);
		for (AbstractButton button : boxes)
		{
			group.add(button);
		}
	}

	@Override
	AbstractButton createBox()
	{
		return new ValidityRadioButton(this);
	}

	@Override
	public Object getValueObject()
	{
		for (int i = 0; i < boxes.size(); i++)
		{
			if (boxes.get(i).isSelected()) return valueList.getRealElementAt(i);
		}
		return null;
	}

	@Override
	public void setValueObject(Object value)
	{
		if (editListener != null) editListener.updateSuspend(true);
		try
		{
			group.clearSelection();
			for (int i = 0; i < boxes.size(); i++)
			{
				if (value != null && String.valueOf(value).equals(String.valueOf(valueList.getRealElementAt(i)))) boxes.get(i).setSelected(true);
			}
		}
		finally
		{
			if (editListener != null) editListener.updateSuspend(false);
		}
	}
}
