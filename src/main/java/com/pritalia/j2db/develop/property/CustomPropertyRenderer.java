/*
 * Renders a property cell through the property's own PropertyEditor. Each call loads the value
 * into that shared editor and either shows its text or, for a paintable editor, marks the cell so
 * that paintComponent lets the editor paint it.
 */
package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.develop.IDeveloper;
import com.pritalia.j2db.property.IOptimizedPropertyEditor;
import com.pritalia.j2db.util.Debug;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyEditor;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a property through its editor: the editor's text, or the editor's painting when it paints its value.
 */
public class CustomPropertyRenderer extends DefaultTableCellRenderer
{
	private final PropertyEditor editor;
	private boolean paintValue;

	public CustomPropertyRenderer(IDeveloper developer, PropertyEditor editor)
	{
		this.editor = editor;
		if (editor instanceof IOptimizedPropertyEditor) ((IOptimizedPropertyEditor)editor).init((IApplication)developer);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Passing null keeps the default renderer's own text out while it still applies the
		// selection and focus colours.
		super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		try
		{
			editor.setValue(value);
			paintValue = editor.isPaintable();
			setText(paintValue ? null : editor.getAsText());
		}
		catch (Exception e)
		{
			Debug.error(e);
			// If the editor rejects the value, the error is logged and the value's plain toString
			// is shown instead.
			setText(value == null ? null : value.toString());
		}
		return this;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (paintValue) editor.paintValue(g, new Rectangle(0, 0, getWidth(), getHeight()));
	}
}
