/*
 * Computes a form panel's preferred size as a Runnable and keeps the result for getPreferredSize2.
 * Flagged elements whose stored bounds, offset by startX plus the panel gap, pass the form's
 * maximum width get a narrowed width, and qualifying WidthAdjustable elements are resized to it.
 * The form is then laid out again and its panel's preferred size is read, after which the widths
 * are reset and the layout is finished. With no adjusted element, or when flags or bounds are
 * missing, the form's cached size is returned instead.
 */
package com.pritalia.j2db.printing;

import com.pritalia.j2db.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

class PreferredSizeCalculator implements Runnable
{
	private Dimension preferredSize;
	
	private final LayoutHandler handler;
	final FormController form;
	private final int startX;
	private final boolean storeBounds;
	
	public PreferredSizeCalculator(FormController form, LayoutHandler handler, int startX, boolean storeBounds)
	{
		this.form = form;
		this.handler = handler;
		this.startX = startX;
		this.storeBounds = storeBounds;
	}
	
	public void run()
	{
		preferredSize = computePreferredSize();
	}

	/**
	 * Returns the preferred size computed by the last run.
	 */
	public Dimension getPreferredSize2()
	{
		return preferredSize;
	}
	
	private Dimension computePreferredSize()
	{
		try
		{
			boolean layoutFinishNeeded = false;
			ArrayList adjustedAdjustables = new ArrayList();
			
			Map flags = FormController.getPanel(form).getFlags();
			if (flags == null) return FormController.getCachedSize(form);

			// go over all flagged children of the panel
			Iterator it = flags.keySet().iterator();
			while (it.hasNext())
			{
				Component component = (Component)it.next();
				int elementFlag = ((Integer)flags.get(component)).intValue();
				if ((elementFlag & 0x10) == 0x10) 
				{
					Rectangle bounds = (Rectangle)FormController.getBoundsMap(form).get(component);
					if (bounds == null) return FormController.getCachedSize(form);
					Rectangle b = new Rectangle(bounds);
					// shrink the width if the element exceeds the maximum width
					int gap = FormController.getPanel(form).getGap();
					// Example: startX 10, x 50, width 300, gap 5 and max width 300 give 365 > 300,
					// so the width becomes 300 - 50 - 10 - 5 = 235.
					if (startX + b.x + b.width + gap > FormController.getMaxWidth(form))
					{
						b.width = FormController.getMaxWidth(form) - b.x - startX - gap;
						// A width of zero or less is dropped, leaving the stored bounds and the
						// component untouched.
						if (b.width > 0)
						{
							// store the new width...
							if (storeBounds) FormController.getBoundsMap(form).put(component, b);
							if (component instanceof WidthAdjustable)
							{
								if ((elementFlag & 0x40) == 0x40 || (elementFlag & 0x80) == 0x80)
								{
									((WidthAdjustable)component).setWidth(b.width);
									adjustedAdjustables.add(component);
									layoutFinishNeeded = true;
								}
							}
						}
					}
				}
			}
			
			// No element changed width, so no new layout is run.
			if (!layoutFinishNeeded)
			{
				//return cached
				return FormController.getCachedSize(form);
			}
			Dimension preferred;
			try
			{
				// Lays the form out again with the narrowed widths in place, so the preferred size
				// read next reflects them.
				form.layout(handler, true, true, storeBounds);
				// get the preferred size now
				preferred = FormController.getPanel(form).getPreferredSize();
				
				if (storeBounds)
				{
					FormController.setCachedSize(form, preferred);
				}
			}
			finally
			{
				// undo the width adjustments
				for (int i = adjustedAdjustables.size() - 1; i >= 0; i--)
				{
					((WidthAdjustable) adjustedAdjustables.get(i)).setWidth(-1);
				}
				// finish the layout
				form.finish(handler);
			}
			
			return preferred;
		}
		catch (Exception e)
		{
			Debug.error(e);
			// Falls back to the cached size, or to an empty dimension when none is cached.
			if (FormController.getCachedSize(form) != null)
			{
				//return cached
				return FormController.getCachedSize(form);
			}
			return new Dimension(0, 0);
		}
	}

}
