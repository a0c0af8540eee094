package com.pritalia.j2db.util.gui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A panel showing its view in a scroll pane whose scroll bars apply a dragged position when the mouse is released and
 * stop the editing of the view when pressed.
 */
public class ScrollOwner extends JPanel
{
	private final JScrollPane scrollPane;

	public ScrollOwner(JComponent view)
	{
		super(new BorderLayout());
		scrollPane = new OwnedScrollPanel(this);
		scrollPane.setViewportView(view);
		add(scrollPane, BorderLayout.CENTER);
	}

	public JScrollPane getScrollPane()
	{
		return scrollPane;
	}
}
