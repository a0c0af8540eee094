/*
 * Shows one component at a time in a card panel, chosen through a combo box. Combo item i and the
 * card named by the string of i are added together, so the selected index picks the matching card.
 */
package com.pritalia.j2db.util.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A panel showing one of its components at a time, chosen by name in a combo box (the items are 006 NamedComponents).
 */
public class ComponentOwner extends JPanel
{
	private final JComboBox chooser = new JComboBox();
	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);

	public ComponentOwner()
	{
		super(new BorderLayout());
		chooser.addActionListener(e -> {
			if (chooser.getSelectedIndex() >= 0) cards.show(cardPanel, String.valueOf(chooser.getSelectedIndex()));
		});
		add(chooser, BorderLayout.NORTH);
		add(cardPanel, BorderLayout.CENTER);
	}

	public void addComponent(String text, Component component)
	{
		// The card's name is the item count before the item is added, so it equals the new item's
		// index. Adding the card first means it already exists if adding the item fires the
		// chooser's listener.
		cardPanel.add(component, String.valueOf(chooser.getItemCount()));
		chooser.addItem(new NamedComponent(this, text, component));
	}

	public JComboBox getChooser()
	{
		return chooser;
	}

	public Component getShownComponent()
	{
		// CardLayout leaves only the shown card visible, so the first visible card is the shown
		// one. The method returns null when there are no cards.
		for (Component c : cardPanel.getComponents())
		{
			if (c.isVisible()) return c;
		}
		return null;
	}
}
