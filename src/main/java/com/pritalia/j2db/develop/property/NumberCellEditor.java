package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.util.NumberField;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

/**
 * Edits an int property of the model in a number field; the value handed to the model is an Integer.
 */
public class NumberCellEditor extends DefaultCellEditor
{
	private final NumberField valueField;

	public NumberCellEditor(PropertyModel model, NumberField editorField, NumberField valueField)
	{
		super(editorField);
		this.valueField = valueField;
	}

	@Override
	public Object getCellEditorValue()
	{
		return valueField.getValue();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		valueField.setValue(value instanceof Number ? (Number)value : Integer.valueOf(0));
		return c;
	}
}
