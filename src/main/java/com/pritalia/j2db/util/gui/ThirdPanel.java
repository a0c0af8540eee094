package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.persistence.Column;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The third section: the column definition that the choices make, such as TEXT(50).
 */
class ThirdPanel extends JPanel
{
	private final SectionController controller;
	final JLabel definition = new JLabel();

	ThirdPanel(SectionController controller)
	{
		this.controller = controller;
		add(definition);
	}

	void refresh()
	{
		String text = Column.getDisplayTypeString(controller.getType());
		if (controller.hasLength()) text += "(" + controller.getLength() + ")";
		definition.setText(text);
	}
}
