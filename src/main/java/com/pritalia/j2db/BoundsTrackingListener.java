/*
 * Keeps a SelectionOverlay's stored bounds in step with the components it tracks. Resize events go
 * through the same path as move events. For a component in the overlay's bounds map, its current
 * bounds are stored and the overlay repaints.
 */
package com.pritalia.j2db;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class BoundsTrackingListener implements ComponentListener
{
	final SelectionOverlay panel;

	BoundsTrackingListener(SelectionOverlay panel)
	{
		this.panel = panel;
	}

	public void componentShown(ComponentEvent event)
	{
	}

	public void componentResized(ComponentEvent event)
	{
		componentMoved(event);
	}

	public void componentMoved(ComponentEvent event)
	{
		// Components absent from the bounds map are ignored, so moving them triggers no repaint.
		if (SelectionOverlay._access$400(panel).getBoundsMap(panel).containsKey(event.getComponent()))
		{
			SelectionOverlay._access$500(panel, event.getComponent(), event.getComponent().getBounds());
			panel.repaint();
		}
	}

	public void componentHidden(ComponentEvent event)
	{
	}
}
