package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.persistence.Column;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Types;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Chooses the type and length of a column in a panel of three sections: the data types, the length (for the types
 * that have one) and the resulting definition.
 */
public class SectionController implements ActionListener
{
	static final int[] TYPES = { Types.VARCHAR, Types.INTEGER, Types.DOUBLE, Types.TIMESTAMP, Types.LONGVARBINARY };

	private int type;
	private int length;
	private final ThreeSectionPanel panel;

	public SectionController(int type, int length)
	{
		this.type = Column.mapToDefaultType(type);
		this.length = length;
		panel = new ThreeSectionPanel(this);
		panel.refresh();
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public int getType()
	{
		return type;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
		panel.refresh();
	}

	boolean hasLength()
	{
		return type == Types.VARCHAR || type == Types.LONGVARBINARY;
	}

	JRadioButton createTypeButton(int forType, ButtonGroup group)
	{
		OwnedRadioButton button = new OwnedRadioButton(this, Column.getDisplayTypeString(forType), forType == type, group, this);
		button.setActionCommand(String.valueOf(forType));
		return button;
	}

	/**
	 * A data type was chosen.
	 */
	public void actionPerformed(ActionEvent e)
	{
		type = Integer.parseInt(e.getActionCommand());
		panel.refresh();
	}
}
