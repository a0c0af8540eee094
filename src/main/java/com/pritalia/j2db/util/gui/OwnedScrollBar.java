/*
 * Scroll bar for an OwnedScrollPanel that enlarges small unit increments, holds back value changes
 * while its thumb is dragged, and stops cell editing in the viewed component when pressed. A drag
 * starts pendingValue at the current value, and setValue then only records new values. The mouse
 * release applies the last recorded value and resets the marker.
 */
package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.util.EnableScrollPanel;
import com.pritalia.j2db.util.UiComponent;

import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.event.CellEditorListener;
import javax.swing.plaf.ComponentUI;

public class OwnedScrollBar extends EnableScrollPanel.ScrollBar implements UiComponent
{
	private static final long serialVersionUID = 1L;

	protected JScrollPane scrollPane;

	/**
	 * -1 means no drag is in progress, so setValue applies at once.
	 */
	protected int pendingValue = -1;

	private final boolean dragging = false;

	final OwnedScrollPanel owner;

	/**
	 * @param type HORIZONTAL or VERTICAL
	 */
	public OwnedScrollBar(OwnedScrollPanel owner, JScrollPane scrollPane, int type)
	{
		// The base class is an inner class of EnableScrollPanel, so owner serves as its enclosing
		// instance.
		owner.super(type);
		this.owner = owner;
		this.scrollPane = scrollPane;
	}

	@Override
	public int getUnitIncrement(int direction)
	{
		int increment = super.getUnitIncrement(direction);
		// Increments of 5 or less become 20; for example, 1 turns into 20 while 16 stays 16.
		if (increment <= 5)
		{
			increment = 20;
		}
		return increment;
	}

	@Override
	public void setUI(ComponentUI x)
	{
		super.setUI(x);

	}

	@Override
	public void setValue(int newValue)
	{
		// while dragging, the value is only remembered until the mouse is released
		if (pendingValue == -1)
		{
			super.setValue(newValue);
		}
		else
		{
			pendingValue = newValue;
		}
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent me)
	{
		if (pendingValue == -1 && me.getID() == MouseEvent.MOUSE_DRAGGED)
		{
			pendingValue = getValue();
		}
		super.processMouseMotionEvent(me);
	}

	@Override
	protected void processMouseEvent(MouseEvent me)
	{
		// On a press, a view that is a CellEditorListener is told to stop editing, and then this
		// bar requests focus.
		if (me.getID() == MouseEvent.MOUSE_PRESSED)
		{
			// stop any editing in the viewed component
			if (scrollPane.getViewport().getView() instanceof CellEditorListener)
			{
				((CellEditorListener)scrollPane.getViewport().getView()).editingStopped(null);
				super.requestFocus();
			}
		}
		// The held value is applied before the release reaches the base class, so the last value
		// recorded during the drag takes effect.
		if (pendingValue != -1 && me.getID() == MouseEvent.MOUSE_RELEASED)
		{
			super.setValue(pendingValue);
			pendingValue = -1;
		}
		super.processMouseEvent(me);
	}

}
