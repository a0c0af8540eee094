/*
 * Section of radio buttons, one for each type in SectionController.TYPES, all in one button group.
 * refresh() selects the button whose type equals the controller's current type, then refreshes the
 * section set with setNext, if any.
 */
package com.pritalia.j2db.util.gui;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The first section: a radio button for each data type; the chosen one is passed on to the next section.
 */
class FirstPanel extends JPanel
{
	final JPanel m_dataTypesSection = new JPanel(new GridLayout(0, 1));

	private final SectionController controller;
	private final ButtonGroup group = new ButtonGroup();
	private ThirdPanel next;

	FirstPanel(SectionController controller)
	{
		this.controller = controller;
		m_dataTypesSection.setBorder(BorderFactory.createEtchedBorder());
		for (int type : SectionController.TYPES)
			m_dataTypesSection.add(controller.createTypeButton(type, group));
		add(m_dataTypesSection);
	}

	void setNext(ThirdPanel next)
	{
		this.next = next;
	}

	void refresh()
	{
		for (int i = 0; i < m_dataTypesSection.getComponentCount(); i++)
		{
			// This cast requires every component of the section to be a JRadioButton. Each
			// button's action command must be its type as a decimal integer, or parseInt throws
			// NumberFormatException.
			JRadioButton button = (JRadioButton)m_dataTypesSection.getComponent(i);
			button.setSelected(Integer.parseInt(button.getActionCommand()) == controller.getType());
		}
		if (next != null) next.refresh();
	}
}
