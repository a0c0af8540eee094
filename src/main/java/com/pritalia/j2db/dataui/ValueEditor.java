/*
 * Lays out one button per value-list entry in a single column and maps between the checked buttons
 * and a record value made of the checked entries' real values joined by newlines. The display text
 * of each button comes from the list's display element, while reading and writing the value use
 * the real element at the same index. The edit listener is created once by addEditListener and
 * shared by all buttons; it is suspended while setValueObject sets the buttons from a record. The
 * constructor calls createBox, so a subclass override runs before that subclass's own fields are
 * initialised.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IEditListener;
import com.pritalia.j2db.dataprocessing.IValueList;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.text.Document;

/**
 * A check box a value of a value list; the value is the real values of the checked boxes, a line each. The boxes turn red while the value
 * is not valid.
 */
public class ValueEditor extends JPanel implements IDisplayData
{
	final IDisplayData validator = this;
	final IValueList valueList;
	/**
	 * Index i here matches index i of the value list, which getRealElementAt relies on; the list
	 * is only read at construction.
	 */
	final List<AbstractButton> boxes = new ArrayList<AbstractButton>();
	DataEditListener editListener;
	private String dataProviderID;
	private boolean valueValid = true;
	private boolean readOnly;

	public ValueEditor(IValueList valueList)
	{
		// Zero rows with one column lets the grid grow to any number of buttons.
		super(new GridLayout(0, 1));
		this.valueList = valueList;
		for (int i = 0; i < valueList.getSize(); i++)
		{
			AbstractButton box = createBox();
			box.setText(String.valueOf(valueList.getElementAt(i)));
			boxes.add(box);
			add(box);
		}
	}

	/**
	 * The button of one value: a check box here, a radio button in the group editor.
	 */
	AbstractButton createBox()
	{
		return new ValidityCheckBox(this);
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
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < boxes.size(); i++)
		{
			// With boxes 0 and 2 checked and real values A and C, the result is "A\nC"; with none
			// checked it is null, not an empty string.
			if (boxes.get(i).isSelected()) value.append(value.length() == 0 ? "" : "\n").append(valueList.getRealElementAt(i));
		}
		return value.length() == 0 ? null : value.toString();
	}

	public void setValueObject(Object value)
	{
		// Suspending keeps the item events from setSelected from being reported as user edits; the
		// finally block resumes them even if a lookup throws.
		if (editListener != null) editListener.updateSuspend(true);
		try
		{
			List<String> values = new ArrayList<String>();
			if (value != null)
			{
				for (String v : value.toString().split("\n"))
				{
					values.add(v);
				}
			}
			for (int i = 0; i < boxes.size(); i++)
			{
				// Matching goes through String.valueOf, so a real value 5 is checked by the text
				// "5".
				boxes.get(i).setSelected(values.contains(String.valueOf(valueList.getRealElementAt(i))));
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
			// Built only on the first call, so later calls swap the target listener without adding
			// duplicate item listeners to the boxes.
			editListener = new DataEditListener(this);
			for (AbstractButton box : boxes)
			{
				box.addItemListener(editListener);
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
		for (AbstractButton box : boxes)
		{
			box.setEnabled(!readOnly);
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
		// A click changes a box's selection at once, so no edit is ever pending here.
		return true;
	}
}
