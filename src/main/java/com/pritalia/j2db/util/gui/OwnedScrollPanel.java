/*
 * Scroll pane that records a ScrollOwner and creates OwnedScrollBar instances, passing itself as
 * both the bar's owner and its scroll pane.
 */
package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.util.EnableScrollPanel;

import javax.swing.JScrollBar;

class OwnedScrollPanel extends EnableScrollPanel
{
	final ScrollOwner owner;

	OwnedScrollPanel(ScrollOwner owner)
	{
		this.owner = owner;
	}

	/**
	 * JScrollPane constructors call these factories, so they run before owner is assigned and must
	 * not read it.
	 */
	@Override
	public JScrollBar createHorizontalScrollBar()
	{
		return new OwnedScrollBar(this, this, JScrollBar.HORIZONTAL);
	}

	@Override
	public JScrollBar createVerticalScrollBar()
	{
		return new OwnedScrollBar(this, this, JScrollBar.VERTICAL);
	}
}
