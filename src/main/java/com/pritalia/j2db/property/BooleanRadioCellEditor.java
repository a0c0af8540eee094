/*
 * Edits and renders an integer flag in a table cell as a pair of grouped radio buttons inside one
 * panel, which serves as both editor and renderer. A value of 1 selects the true button and any
 * other integer selects the false one. Clicking either button stops editing, and the table then
 * reads back 1 or 0 from the true button's state. The button labels come from a static table
 * filled when the class loads.
 */
package com.pritalia.j2db.property;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class BooleanRadioCellEditor extends DefaultCellEditor implements TableCellRenderer, ActionListener
{
	private final JRadioButton falseButton;
	private final JRadioButton trueButton;
	
	public BooleanRadioCellEditor()
	{
		// The check box only satisfies the superclass constructor; editorComponent is replaced by
		// a panel right after, so the cell shows the two radio buttons instead.
		super(new JCheckBox());
		editorComponent = new JPanel();

		((JPanel)editorComponent).add(falseButton = new JRadioButton(decodedStrings[1]));
		falseButton.setMargin(new Insets(0, 0, 0, 0));
		falseButton.setPreferredSize(new Dimension(50, 15));
		falseButton.addActionListener(this);
		((JPanel)editorComponent).add(trueButton = new JRadioButton(decodedStrings[0]));
		trueButton.setMargin(new Insets(0, 0, 0, 0));
		trueButton.setPreferredSize(new Dimension(50, 15));
		trueButton.addActionListener(this);

		// Grouping makes the buttons exclusive, so selecting one in the renderer method clears the
		// other and getCellEditorValue reflects the last value shown or clicked.
		ButtonGroup bg = new ButtonGroup();
		bg.add(falseButton);
		bg.add(trueButton);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// Editing and rendering return the same panel, so it keeps whichever button the latest
		// call selected.
		return getTableCellRendererComponent(table, value, isSelected, true, row, column);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (((Integer)value).intValue() == 1)
		{
			trueButton.setSelected(true);
		}
		else
		{
			falseButton.setSelected(true);
		}
		return editorComponent;
	}

	@Override
	public Object getCellEditorValue()
	{
		return new Integer(trueButton.isSelected() ? 1 : 0);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Any click, even on the button that is already selected, ends editing at once, so the
		// table commits the value with no separate confirmation step.
		fireEditingStopped();
	}

	private static final String[] decodedStrings;
	static
	{
		String[] bundles = new String[] { "", "" };
		String[] tmp = new String[2];
		for (int s = 0; s < bundles.length; s++)
		{
			char[] chars = bundles[s].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				// Each character is XORed with a key picked by its index modulo 5, cycling 105,
				// 118, 102, 113, 116; index 7, for example, uses 102.
				chars[i] ^= ((((i % 5) == 3) ? 113 : (((i % 5) == 1) ? 118 : (((i % 5) == 2) ? 102 : (((i % 5) == 0) ? 105 : 116)))));
			}
			tmp[s] = (new String(chars)).intern();
		}
		decodedStrings = tmp;
	}

}
