/*
 * Table cell editor for colours: getTableCellEditorComponent stores the cell's colour and returns
 * a button painted with it, and a click opens the colour chooser over the developer's main frame.
 * A chosen colour ends the edit so the table reads it through getCellEditorValue; closing the
 * chooser cancels, and the cell keeps its old value.
 */
package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.develop.IDeveloper;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a colour property: a click on the cell opens the colour chooser over the developer's window.
 */
public class ColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	private final IDeveloper developer;
	private final JButton button = new JButton();
	private Color color;

	public ColorEditor(IDeveloper developer)
	{
		this.developer = developer;
		button.setBorderPainted(false);
		button.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e)
	{
		Color chosen = JColorChooser.showDialog(developer.getMainApplicationFrame(), null, color);
		if (chosen != null)
		{
			color = chosen;
			fireEditingStopped();
		}
		else
		{
			fireEditingCanceled();
		}
	}

	public Object getCellEditorValue()
	{
		return color;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// The value must be a Color or null, else the cast throws.
		color = (Color)value;
		button.setBackground(color);
		return button;
	}
}
