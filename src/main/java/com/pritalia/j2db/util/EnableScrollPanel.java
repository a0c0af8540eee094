package com.pritalia.j2db.util;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane whose enabled state is passed on to its view and its scroll bars.
 */
public class EnableScrollPanel extends JScrollPane
{
	public EnableScrollPanel()
	{
		super();
	}

	public EnableScrollPanel(Component view)
	{
		super(view);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (getViewport().getView() != null) getViewport().getView().setEnabled(enabled);
		if (getHorizontalScrollBar() != null) getHorizontalScrollBar().setEnabled(enabled);
		if (getVerticalScrollBar() != null) getVerticalScrollBar().setEnabled(enabled);
	}

	/**
	 * The scroll bar of this scroll pane, open to subclasses in other packages.
	 */
	public class ScrollBar extends JScrollPane.ScrollBar
	{
		public ScrollBar(int orientation)
		{
			super(orientation);
		}
	}
}
