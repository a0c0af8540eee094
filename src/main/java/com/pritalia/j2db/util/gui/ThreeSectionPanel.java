/*
 * Panel with a 10-pixel empty margin that lays out three section panels, all built for the same
 * SectionController, in a BorderLayout. The second panel reads from the first panel's
 * m_dataTypesSection, and the first is linked to the third through setNext. refresh updates all
 * three in the order they were created.
 */
package com.pritalia.j2db.util.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

class ThreeSectionPanel extends JPanel
{
	private final static String[] names = {
		decrypt(""),
		decrypt(""),
		decrypt("") };

	private final FirstPanel firstPanel;

	private final SecondPanel secondPanel;

	private final ThirdPanel thirdPanel;

	final SectionController controller;

	public ThreeSectionPanel(SectionController controller)
	{
		super();
		this.controller = controller;

		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Layout the pages in sequence
		setLayout(new BorderLayout());

		firstPanel = new FirstPanel(controller);
		// An empty name is passed as a null constraint, which BorderLayout places in its center.
		// If two names are equal, only the panel added last in that region is laid out.
		add(firstPanel, names[1].length() == 0 ? null : names[1]);

		secondPanel = new SecondPanel(controller);
		add(secondPanel, names[2].length() == 0 ? null : names[2]);

		thirdPanel = new ThirdPanel(controller);

		// Connect the panels in sequence
		secondPanel.setSource(firstPanel.m_dataTypesSection);
		firstPanel.setNext(thirdPanel);

		add(thirdPanel, names[0].length() == 0 ? null : names[0]);
	}

	public void refresh()
	{
		firstPanel.refresh();
		secondPanel.refresh();
		thirdPanel.refresh();
	}

	// XOR-decodes an encoded string literal
	private static String decrypt(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key depends on the position modulo 5, so index 5 uses the same key as index 0.
			switch (i % 5)
			{
				case 0 :
					key = 60;
					break;
				case 1 :
					key = 67;
					break;
				case 2 :
					key = 117;
					break;
				case 3 :
					key = 123;
					break;
				default :
					key = 56;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
