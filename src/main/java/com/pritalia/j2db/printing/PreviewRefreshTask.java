/*
 * Refreshes the preview panel's components for the current record. Unless revalidating, it first
 * prepares the layout. It can then load the current record into the panel's data adapters, lets
 * the layout state lay out the panel, and hides empty display fields that carry flag bits 0x80 and
 * 0x20. When revalidating, it re-validates and lays out the panel and can store the resulting
 * child bounds in the shared bounds map; otherwise it validates components already in that map.
 */
package com.pritalia.j2db.printing;

import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IRecord;
import com.pritalia.j2db.util.Debug;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.Map;

class PreviewRefreshTask implements Runnable
{
	PreviewRefreshTask(PreviewLayout previewLayout, boolean revalidate, boolean fetchRecord, PrintLayoutState layoutState, boolean restoreBounds)
	{
		this.previewLayout = previewLayout;
		this.revalidate = revalidate;
		this.fetchRecord = fetchRecord;
		this.layoutState = layoutState;
		this.restoreBounds = restoreBounds;
	}

	public void run()
	{
		final boolean SINGLE_PASS = PrintPreview.singlePass;

		try
		{
			if (!revalidate)
			{
				previewLayout.prepareLayout();
			}

			if (fetchRecord)
			{
				// The record reaches the data adapters before layout, so display values are set
				// when emptiness is checked below.
				IRecord currentRecord = previewLayout.getCurrentRecord();
				if (currentRecord != null)
				{
					PreviewLayout.getPanel(previewLayout).getDataAdapterList().setRecord(currentRecord, true);
				}
			}

			layoutState.layoutComponents(PreviewLayout.getPanel(previewLayout));

			Component[] children = PreviewLayout.getPanel(previewLayout).getComponents();

			for (int i = 0; i < children.length; i++)
			{
				int childFlags = 0;
				Map flags = PreviewLayout.getPanel(previewLayout).getComponentFlags();
				// Children missing from the flag map get flags 0 and are never hidden here.
				if (flags != null && flags.containsKey(children[i]))
				{
					childFlags = ((Integer)flags.get(children[i])).intValue();
				}
				// display fields carrying both flags are hidden when they have no value
				if ((childFlags & 0x80) == 0x80
					&& (childFlags & 0x20) == 0x20 && children[i] instanceof IDisplayData)
				{
					// Example: a value of null or "   " counts as empty, so the field is hidden
					// and sized 0 by 0.
					boolean isVisible = ((IDisplayData)children[i]).getValueObject() != null
						&& ((IDisplayData)children[i]).getValueObject().toString().trim().length() != 0;
					children[i].setVisible(isVisible);
					if (!isVisible)
					{
						// a hidden field takes no space
						children[i].setSize(0, 0);
					}
				}

				if (SINGLE_PASS) break;
			}

			if (revalidate)
			{
				PreviewLayout.getPanel(previewLayout).invalidate();
				PreviewLayout.getPanel(previewLayout).validate();
				PreviewLayout.getPanel(previewLayout).doLayout();
				PreviewLayout.getPanel(previewLayout).doLayout();

				// remember the bounds the layout just produced
				if (restoreBounds)
				{
					for (int i = 0; i < children.length; i++)
					{
						Component child = children[i];
						PreviewLayout.getBoundsMap(previewLayout).put(child, new Rectangle(child.getBounds()));

						if (SINGLE_PASS) break;
					}
				}
			}
			else
			{
				// redo the internal layout of every component with stored bounds
				Iterator i = PreviewLayout.getBoundsMap(previewLayout).keySet().iterator();

				while (i.hasNext())
				{
					((Component)i.next()).validate();

					if (SINGLE_PASS) break;
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, leaving the panel as far as the refresh got.
			Debug.error(e);
		}
	}

	final boolean revalidate;
	final boolean fetchRecord;
	final PrintLayoutState layoutState;
	final boolean restoreBounds;
	final PreviewLayout previewLayout;
}
