/*
 * Renders colour cells by filling the one reused label with the colour, or with the table's
 * background when the value is not a Color. Its red, green and blue go in the tool tip, e.g.
 * 255,0,0 for pure red.
 */
package com.pritalia.j2db.develop.property;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a colour property as a swatch of the colour, its red, green and blue values in the tool tip.
 */
public class ColorRenderer extends JLabel implements TableCellRenderer
{
	private final boolean isBordered;
	private Border selectedBorder;
	private Border unselectedBorder;

	public ColorRenderer(boolean isBordered)
	{
		this.isBordered = isBordered;
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Color color = value instanceof Color ? (Color)value : null;
		setBackground(color == null ? table.getBackground() : color);
		setToolTipText(color == null ? null : color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		if (isBordered)
		{
			if (isSelected)
			{
				// Both borders are made on first use from the table's colours at that moment and
				// are reused for every later cell.
				if (selectedBorder == null) selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
				setBorder(selectedBorder);
			}
			else
			{
				if (unselectedBorder == null) unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground());
				setBorder(unselectedBorder);
			}
		}
		return this;
	}
}
