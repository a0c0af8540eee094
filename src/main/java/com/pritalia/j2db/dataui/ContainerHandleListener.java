/*
 * Container listener that gives every JComponent added to its container the one shared drag-select
 * handler for mouse and motion events and clears its transfer handler. Other components are left
 * untouched, and removal does nothing.
 */
package com.pritalia.j2db.dataui;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JComponent;

class ContainerHandleListener implements ContainerListener
{
	final ContainerHost owner;
	DragSelectHandler mouseHandler;

	ContainerHandleListener(ContainerHost owner)
	{
		this.owner = owner;
		mouseHandler = new DragSelectHandler(this.owner);
	}

	public void componentAdded(ContainerEvent e)
	{
		Component c = e.getChild();

		if (c instanceof javax.swing.JComponent)
		{
			c.addMouseMotionListener(mouseHandler);
			c.addMouseListener(mouseHandler);
			((JComponent)c).setTransferHandler(null);
		}
	}

	public void componentRemoved(ContainerEvent e)
	{
	}
}
