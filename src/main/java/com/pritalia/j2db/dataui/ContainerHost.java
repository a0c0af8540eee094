package com.pritalia.j2db.dataui;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * A popup menu whose items are selected by dragging over them: each item added gets the drag handler.
 */
public class ContainerHost extends JPopupMenu
{
	public ContainerHost()
	{
		addContainerListener(new ContainerHandleListener(this));
	}

	/**
	 * Selects the item under the (dragged) mouse, in this popup's coordinates.
	 */
	void selectPopupItem(MouseEvent e)
	{
		Component item = getComponentAt(e.getPoint());
		if (item != null && item != this) setSelected(item);
	}
}
