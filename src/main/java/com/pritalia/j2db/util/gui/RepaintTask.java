package com.pritalia.j2db.util.gui;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * Adds a dirty region asked for off the Swing thread, on the Swing thread.
 */
class RepaintTask implements Runnable
{
	private final RepaintManager manager;
	private final JComponent component;
	private final int x, y, w, h;

	RepaintTask(RepaintManager manager, JComponent component, int x, int y, int w, int h)
	{
		this.manager = manager;
		this.component = component;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public void run()
	{
		manager.addDirtyRegion(component, x, y, w, h);
	}
}
