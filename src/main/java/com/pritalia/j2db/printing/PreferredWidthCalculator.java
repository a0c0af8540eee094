/*
 * Measures the preview panel's preferred size after narrowing fields that run past the available
 * width. Children with flag bit 0x10 get a copy of their stored bounds shrunk to end at the
 * available width. The copy is written back when applyBounds is set, and qualifying
 * WidthAdjustable children get a temporary width override. If any override was set, the layout is
 * rerun and the panel measured, then the overrides are cleared and the layout ended; otherwise the
 * cached size is returned.
 */
package com.pritalia.j2db.printing;

import com.pritalia.j2db.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Computes the preferred size of the panel with fields that reach past the available width
 * narrowed to fit.
 */
class PreferredWidthCalculator implements Runnable
{

	public PreferredWidthCalculator(PreviewLayout previewLayout, PrintLayoutState layoutState, int xOffset, boolean applyBounds)
	{
		this.previewLayout = previewLayout;
		this.layoutState = layoutState;
		this.xOffset = xOffset;
		this.applyBounds = applyBounds;
	}

	public void run()
	{
		// Stores the result so getResult and resultOf can read it; both return null until run has
		// executed.
		preferredSize = computeSize();
	}

	public Dimension getResult()
	{
		return preferredSize;
	}

	private Dimension computeSize()
	{
		final boolean SINGLE_PASS = PrintPreview.singlePass;

		try
		{
			boolean moved_someone = false;
			ArrayList wa_components = new ArrayList(); // fields whose width was overridden, reset afterwards

			Map flags = PreviewLayout.getPanel(previewLayout).getComponentFlags();
			// With no flag map nothing can be narrowed, so the size cached by the last layout is
			// returned as is.
			if (flags == null)
			{
				return PreviewLayout.getCachedSize(previewLayout);
			}

			for (Iterator i = flags.keySet().iterator(); i.hasNext();)
			{
				Component child = (Component)i.next();
				int childFlags = ((Integer)flags.get(child)).intValue();

				if ((childFlags & 0x10) == 0x10)
				{
					Rectangle bounds = (Rectangle)PreviewLayout.getBoundsMap(previewLayout).get(child);
					if (bounds == null)
					{
						return PreviewLayout.getCachedSize(previewLayout);
					}
					// Works on a copy so the stored rectangle changes only through the explicit
					// put below.
					Rectangle r = new Rectangle(bounds);

					int padding = PreviewLayout.getPanel(previewLayout).getPadding();

					// Example: available width 500, xOffset 20, r.x 300, width 250 and padding 10
					// give 580 > 500, so the width becomes 500 - 300 - 20 - 10 = 170.
					if (xOffset + r.x + r.width + padding > PreviewLayout.getAvailableWidth(previewLayout))
					{
						// shrink the field so it ends at the available width
						r.width = PreviewLayout.getAvailableWidth(previewLayout) - r.x - xOffset - padding;
						// A field that starts at or past the limit would get zero or negative
						// width, so it is left untouched.
						if (r.width > 0)
						{
							if (applyBounds)
							{
								PreviewLayout.getBoundsMap(previewLayout).put(child, r);
							}

							if (child instanceof WidthAdjustable)
							{
								if ((childFlags & 0x40) == 0x40
									|| (childFlags & 0x80) == 0x80)
								{
									((WidthAdjustable)child).setWidth(r.width);
									wa_components.add(child);
									moved_someone = true;
								}
							}
						}
					}
				}

				if (SINGLE_PASS) break;
			}

			if (moved_someone)
			{
				Dimension prefsize = null;

				try
				{
					// The layout runs while the overrides are in place, so the preferred size
					// reflects the narrowed fields.
					previewLayout.layout(layoutState, true, true, applyBounds);
					prefsize = PreviewLayout.getPanel(previewLayout).getPreferredSize();
					if (applyBounds)
					{
						PreviewLayout.setCachedSize(previewLayout, prefsize);
					}
				}
				finally
				{
					// Runs in finally so the fields get their own width back (-1) even if the
					// layout throws, and before the layout is ended.
					for (int i = wa_components.size() - 1; i >= 0; i--)
					{
						WidthAdjustable wa_child = (WidthAdjustable)wa_components.get(i);
						wa_child.setWidth(-1);

						if (SINGLE_PASS) break;
					}

					previewLayout.endLayout(layoutState);
				}

				return prefsize;
			}
			else
			{
				return PreviewLayout.getCachedSize(previewLayout);
			}
		}
		catch (Exception e)
		{
			Debug.error(e);

			// Any failure is logged and falls back to the cached size, or 0 by 0 when nothing is
			// cached.
			return PreviewLayout.getCachedSize(previewLayout) != null ? PreviewLayout.getCachedSize(previewLayout) : new Dimension(0, 0);
		}
	}

	static Dimension resultOf(PreferredWidthCalculator calculator)
	{
		return calculator.preferredSize;
	}

	private Dimension preferredSize;

	private final int xOffset;
	private final boolean applyBounds;
	private final PrintLayoutState layoutState;
	final PreviewLayout previewLayout;
}
