package com.pritalia.j2db.dataui;

import com.pritalia.j2db.util.gui.FocusScrollListener;

import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel of data-bound controls shown in a scroll pane: while it is in a window, a control that gets the focus is
 * scrolled into view (006 FocusScrollListener, on the keyboard focus manager).
 */
public class ScrollableDataPanel extends JPanel
{
	private final FocusScrollListener focusScrollListener = new FocusScrollListener();

	public ScrollableDataPanel(LayoutManager layout)
	{
		super(layout);
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(focusScrollListener);
	}

	@Override
	public void removeNotify()
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(focusScrollListener);
		super.removeNotify();
	}
}
