package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.ui.ISupportCachedLocationAndSize;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * An inner component listener for modifying cached bounds being used by the table, rather than reading out the table columns.
 *
 */
class CachedBoundsListener implements ComponentListener
{
	final CachedColumn owner;

	CachedBoundsListener(CachedColumn owner)
	{
		this.owner = owner;
	}

	/*
	 * @see java.awt.event.ComponentListener#componentShown(ComponentEvent)
	 */
	public void componentShown(ComponentEvent e)
	{
	}

	/*
	 * @see java.awt.event.ComponentListener#componentResized(ComponentEvent)
	 */
	public void componentResized(ComponentEvent e)
	{
		int cachedWidth = ((ISupportCachedLocationAndSize)e.getComponent()).getCachedSize().width;
		if (owner.cachedWidth != cachedWidth)
		{
			owner.updateBounds();
			owner.cachedWidth = cachedWidth;
		}
	}

	/*
	 * @see java.awt.event.ComponentListener#componentMoved(ComponentEvent)
	 */
	public void componentMoved(ComponentEvent e)
	{
		int cachedX = ((ISupportCachedLocationAndSize)e.getComponent()).getCachedLocation().x;
		if (owner.cachedX != cachedX)
		{
			owner.updateBounds();
			owner.cachedX = cachedX;
		}
	}

	/*
	 * @see java.awt.event.ComponentListener#componentHidden(ComponentEvent)
	 */
	public void componentHidden(ComponentEvent e)
	{
	}
}
