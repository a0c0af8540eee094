/*
 * Mouse handler that forwards only the first drag event after each press to the owner's popup item
 * selection, converted to the owner's coordinates.
 */
package com.pritalia.j2db.dataui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

class DragSelectHandler extends MouseAdapter implements MouseMotionListener
{
	final ContainerHost owner;

	DragSelectHandler(ContainerHost owner)
	{
		this.owner = owner;
	}

	boolean dragging = false;
	/*
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	/*
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (dragging)
			owner.selectPopupItem(SwingUtilities.convertMouseEvent((Component)e.getSource(),e,owner));

		// The flag is reset after the first drag, so further drag events in the same gesture are
		// ignored until the next press.
		dragging = false;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		dragging = true;
	}
}
