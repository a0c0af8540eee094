package com.pritalia.j2db.develop.property;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyEditor;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A property editor that picks one of a list of values, shown by their names; editable, it takes a typed value too.
 */
public class ComboBoxEditor extends JComboBox implements PropertyEditor
{
	private Object[] values = new Object[0];

	public ComboBoxEditor()
	{
		setBorder(null);
	}

	/**
	 * @param items what the list shows for each value: its name, or an object a renderer shows
	 */
	public void setData(Object[] values, Object[] items)
	{
		this.values = values;
		setModel(new DefaultComboBoxModel(items));
		setSelectedIndex(-1);
	}

	public Object getValue()
	{
		int i = getSelectedIndex();
		if (i >= 0 && i < values.length) return values[i];
		return isEditable() ? getSelectedItem() : null;
	}

	public void setValue(Object value)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (value == null ? values[i] == null : value.equals(values[i]))
			{
				setSelectedIndex(i);
				return;
			}
		}
		if (isEditable()) setSelectedItem(value);
		else setSelectedIndex(-1);
	}

	public String getAsText()
	{
		Object value = getValue();
		return value == null ? null : value.toString();
	}

	public void setAsText(String text)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null && values[i].toString().equals(text))
			{
				setSelectedIndex(i);
				return;
			}
		}
		setValue(text);
	}

	public String getJavaInitializationString()
	{
		return null;
	}

	public String[] getTags()
	{
		return null;
	}

	public boolean isPaintable()
	{
		return false;
	}

	public void paintValue(Graphics gfx, Rectangle box)
	{
		// not paintable
	}

	public boolean supportsCustomEditor()
	{
		return true;
	}

	public Component getCustomEditor()
	{
		return this;
	}
}
