package com.pritalia.j2db.dataui;

import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IEditListener;
import com.pritalia.j2db.dataprocessing.IValueList;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.text.Document;

/**
 * A check button a value of a value list; the value is the real values of the checked buttons, a line each. The buttons turn red while the value
 * is not valid.
 */
public class ValueGroupEditor extends JPanel implements IDisplayData
{
	final IDisplayData validator = this;
	private final IValueList valueList;
	private final List<JRadioButton> buttons = new ArrayList<JRadioButton>();
	private final ButtonGroup group = new ButtonGroup();
	private DataEditListener editListener;
	private String dataProviderID;
	private boolean valueValid = true;
	private boolean readOnly;

	public ValueGroupEditor(IValueList valueList)
	{
		super(new GridLayout(0, 1));
		this.valueList = valueList;
		for (int i = 0; i < valueList.getSize(); i++)
		{
			JRadioButton button = new ValidityRadioButton(this);
			button.setText(String.valueOf(valueList.getElementAt(i)));
			buttons.add(button);
			group.add(button);
			add(button);
		}
	}

	public String getDataProviderID()
	{
		return dataProviderID;
	}

	public void setDataProviderID(String dataProviderID)
	{
		this.dataProviderID = dataProviderID;
	}

	public Object getValueObject()
	{
		for (int i = 0; i < buttons.size(); i++)
		{
			if (buttons.get(i).isSelected()) return valueList.getRealElementAt(i);
		}
		return null;
	}

	public void setValueObject(Object value)
	{
		if (editListener != null) editListener.updateSuspend(true);
		try
		{
			group.clearSelection();
			for (int i = 0; i < buttons.size(); i++)
			{
				if (value != null && String.valueOf(value).equals(String.valueOf(valueList.getRealElementAt(i)))) buttons.get(i).setSelected(true);
			}
		}
		finally
		{
			if (editListener != null) editListener.updateSuspend(false);
		}
	}

	public boolean needEditListner()
	{
		return true;
	}

	public void addEditListener(IEditListener listener)
	{
		if (editListener == null)
		{
			editListener = new DataEditListener(this);
			for (JRadioButton button : buttons)
			{
				button.addItemListener(editListener);
			}
		}
		editListener.setEditListener(listener);
	}

	public Document getDocument()
	{
		return null;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
		for (JRadioButton button : buttons)
		{
			button.setEnabled(!readOnly);
		}
	}

	public boolean isValueValid()
	{
		return valueValid;
	}

	public void setValueValid(boolean valid, Object oldValue)
	{
		valueValid = valid;
		repaint();
	}

	public String getFormat()
	{
		return null;
	}

	public void notifyLastNewValueWasChange(Object oldValue, Object newValue)
	{
		setValueValid(true, oldValue);
	}

	public boolean stopUIEditing(boolean looseFocus)
	{
		return true;
	}
}
