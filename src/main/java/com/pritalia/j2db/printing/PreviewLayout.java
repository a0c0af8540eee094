package com.pritalia.j2db.printing;

import com.pritalia.j2db.dataprocessing.IRecord;
import com.pritalia.j2db.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.SwingUtilities;

/**
 * Lays a form's printable panel out for one record on a page of a given width: the record shown, empty fields
 * collapsed, too wide fields narrowed to the page; the places it finds are kept for painting the page. The layout
 * steps run on the Swing thread.
 */
public class PreviewLayout
{
	private final PrintablePanel panel;
	private final Map<Component, Rectangle> boundsMap = new HashMap<Component, Rectangle>();
	private final int availableWidth;
	private Dimension cachedSize;
	private IRecord currentRecord;

	public PreviewLayout(PrintablePanel panel, int availableWidth)
	{
		this.panel = panel;
		this.availableWidth = availableWidth;
	}

	public IRecord getCurrentRecord()
	{
		return currentRecord;
	}

	/**
	 * Gives the components the places kept by the last layout.
	 */
	void prepareLayout()
	{
		for (Entry<Component, Rectangle> entry : boundsMap.entrySet())
			entry.getKey().setBounds(entry.getValue());
	}

	void layout(PrintLayoutState state, boolean revalidate, boolean fetchRecord, boolean storeBounds)
	{
		runOnSwingThread(new PreviewRefreshTask(this, revalidate, fetchRecord, state, storeBounds));
	}

	void endLayout(PrintLayoutState state)
	{
		runOnSwingThread(new LayoutFinishTask(this, state));
	}

	/**
	 * @return the size of the panel with its too wide fields narrowed to the page, starting at xOffset
	 */
	public Dimension getPreferredSize(int xOffset, boolean applyBounds)
	{
		PreferredWidthCalculator calculator = new PreferredWidthCalculator(this, new PrintLayoutState(), xOffset, applyBounds);
		runOnSwingThread(calculator);
		return calculator.getResult();
	}

	/**
	 * Paints the panel as it prints for the record; the panel is given back its screen state after.
	 */
	public BufferedImage createPageImage(IRecord record)
	{
		currentRecord = record;
		boundsMap.clear();
		cachedSize = null;
		final PrintLayoutState state = new PrintLayoutState();
		layout(state, true, true, true);
		if (cachedSize == null) cachedSize = panel.getPreferredSize();
		Dimension size = getPreferredSize(0, true);
		final BufferedImage image = new BufferedImage(Math.max(1, Math.min(size.width, availableWidth)), Math.max(1, size.height),
			BufferedImage.TYPE_INT_ARGB);
		runOnSwingThread(new Runnable()
		{
			public void run()
			{
				prepareLayout();
				Dimension screenSize = panel.getSize();
				panel.setSize(image.getWidth(), image.getHeight());
				Graphics2D g = image.createGraphics();
				panel.printAll(g);
				g.dispose();
				panel.setSize(screenSize);
			}
		});
		endLayout(state);
		return image;
	}

	private static void runOnSwingThread(Runnable task)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			task.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(task);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	static PrintablePanel getPanel(PreviewLayout layout)
	{
		return layout.panel;
	}

	static Map<Component, Rectangle> getBoundsMap(PreviewLayout layout)
	{
		return layout.boundsMap;
	}

	static Dimension getCachedSize(PreviewLayout layout)
	{
		return layout.cachedSize;
	}

	static void setCachedSize(PreviewLayout layout, Dimension size)
	{
		layout.cachedSize = size;
	}

	static int getAvailableWidth(PreviewLayout layout)
	{
		return layout.availableWidth;
	}
}
