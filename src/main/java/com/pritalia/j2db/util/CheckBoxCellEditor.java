/*
 * Table cell editor that keeps DefaultCellEditor's editing logic but replaces the check box passed
 * to the superclass with an EditableLabel. Cell values are read and written through the label's
 * value. Editing starts on a double click and stops whenever the label loses focus.
 */
package com.pritalia.j2db.util;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

public class CheckBoxCellEditor extends DefaultCellEditor implements FocusListener
{

	public CheckBoxCellEditor()
	{
		super(new JCheckBox());
		EditableLabel label = new EditableLabel();
		editorComponent = label;
		// Overwrites the check-box delegate, so setValue and getCellEditorValue reach the label.
		delegate = new CellEditorDelegate(this, label);
		editorComponent.addFocusListener(this);
		setClickCountToStart(2);
	}

	public void focusGained(FocusEvent event)
	{
	}

	public void focusLost(FocusEvent event)
	{
		super.fireEditingStopped();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		component.setFont(table.getFont());
		return component;
	}

	class CellEditorDelegate extends EditorDelegate
	{
		private final EditableLabel label;

		CellEditorDelegate(CheckBoxCellEditor editor, EditableLabel label)
		{
			this.label = label;
		}

		@Override
		public void setValue(Object value)
		{
			label.setValue(value);
		}

		@Override
		public Object getCellEditorValue()
		{
			return label.getValue();
		}
	}
}
