package com.pritalia.j2db.printing;

import com.pritalia.j2db.dataprocessing.DataAdapterList;
import com.pritalia.j2db.dataprocessing.IDisplayData;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A form's body as it is printed: its components at their places (no layout manager), each with print flags (0x10 may
 * be narrowed to the page's width, 0x40 or 0x80 narrows a {@link WidthAdjustable}, 0x80 with 0x20 hides an empty
 * field), and the data adapter list that shows the printed record in its fields.
 */
public class PrintablePanel extends JPanel
{
	private final Map<Component, Integer> componentFlags = new HashMap<Component, Integer>();
	private final DataAdapterList dataAdapterList = new DataAdapterList();
	private final int padding;

	public PrintablePanel(int padding)
	{
		super(null);
		this.padding = padding;
	}

	/**
	 * Adds the component at its bounds with its print flags; a data field shows the printed record's value.
	 */
	public void add(Component component, Rectangle bounds, int flags)
	{
		component.setBounds(bounds);
		add(component);
		componentFlags.put(component, Integer.valueOf(flags));
		if (component instanceof IDisplayData) dataAdapterList.addDisplay((IDisplayData)component);
	}

	public Map<Component, Integer> getComponentFlags()
	{
		return componentFlags;
	}

	public int getPadding()
	{
		return padding;
	}

	public DataAdapterList getDataAdapterList()
	{
		return dataAdapterList;
	}

	/**
	 * The size that holds the visible components and the padding.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		int width = 0;
		int height = 0;
		for (Component child : getComponents())
		{
			if (!child.isVisible()) continue;
			width = Math.max(width, child.getX() + child.getWidth());
			height = Math.max(height, child.getY() + child.getHeight());
		}
		return new Dimension(width + padding, height + padding);
	}
}
