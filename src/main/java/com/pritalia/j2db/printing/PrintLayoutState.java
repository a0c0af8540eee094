package com.pritalia.j2db.printing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * One print layout pass of a panel: before the first layout it keeps the places and visibility the components have
 * on screen, and finishing the pass gives them back.
 */
public class PrintLayoutState
{
	private final Map<Component, Rectangle> screenBounds = new HashMap<Component, Rectangle>();
	private final Map<Component, Boolean> screenVisible = new HashMap<Component, Boolean>();
	private Container panel;

	public void setPanel(Container panel)
	{
		this.panel = panel;
	}

	/**
	 * Keeps the screen state of the panel's components (once per pass) and lays the panel out.
	 */
	public void layoutComponents(Container container)
	{
		panel = container;
		for (Component child : container.getComponents())
		{
			if (!screenBounds.containsKey(child))
			{
				screenBounds.put(child, child.getBounds());
				screenVisible.put(child, Boolean.valueOf(child.isVisible()));
			}
		}
		container.doLayout();
	}

	/**
	 * Gives the panel's components their screen places and visibility back.
	 */
	public void finish()
	{
		if (panel == null) return;
		for (Component child : panel.getComponents())
		{
			Rectangle bounds = screenBounds.get(child);
			if (bounds != null) child.setBounds(bounds);
			Boolean visible = screenVisible.get(child);
			if (visible != null) child.setVisible(visible.booleanValue());
		}
		screenBounds.clear();
		screenVisible.clear();
	}
}
