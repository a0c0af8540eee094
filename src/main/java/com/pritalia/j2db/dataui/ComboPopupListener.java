/*
 * Widens a combo box's popup to fit its longest item. Before the popup shows, the box width is
 * saved and the box is enlarged. Firing a cancel makes popupMenuCanceled set the suppress flag and
 * reopen the popup, and that nested pass keeps the saved width and fires no second cancel. Each
 * pass restores the saved width, and hiding the popup clears the flag.
 */
package com.pritalia.j2db.dataui;

import java.awt.FontMetrics;

import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ComboPopupListener implements PopupMenuListener
{
	private boolean suppressPopup;

	final ComboBoxField combo;

	private int savedWidth;

	ComboPopupListener(ComboBoxField combo)
	{
		this.combo = combo;
		suppressPopup = false;
		savedWidth = 0;
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
		JComboBox box = (JComboBox)e.getSource();
		if (box.getItemCount() > 0)
		{
			if (!suppressPopup)
			{
				savedWidth = box.getSize().width;
			}
			int newWidth = computeMaxPopupWidth(box);
			box.setSize(newWidth, box.getHeight());
			// reopen the popup once so it is laid out with the widened size
			if (!suppressPopup)
			{
				box.firePopupMenuCanceled();
			}
			suppressPopup = false;
			box.setSize(savedWidth, box.getHeight());
		}
	}

	/**
	 * Starts from the box's current width and raises it to the widest non-null item text plus 10
	 * pixels. For example, a 100-wide box whose items measure 60 and 120 gives 130. With
	 * DebugFlags.enabled, only the first item is measured.
	 */
	private int computeMaxPopupWidth(JComboBox box)
	{
		boolean justonce = DebugFlags.enabled;
		int maxItemWidth, currentWidth;
		maxItemWidth = (int)box.getSize().getWidth();
		for (int i = 0; i < box.getItemCount(); i++)
		{
			Object itemObj = box.getItemAt(i);
			if (itemObj != null)
			{
				FontMetrics fm = box.getFontMetrics(box.getFont());
				currentWidth = fm.stringWidth(itemObj.toString()) + 10;
				if (currentWidth > maxItemWidth)
				{
					maxItemWidth = currentWidth;
				}
			}
			if (justonce) break;
		}
		return maxItemWidth;
	}

	public void popupMenuCanceled(PopupMenuEvent e)
	{
		JComboBox box = (JComboBox)e.getSource();
		if (box.getItemCount() > 0)
		{
			suppressPopup = true;
			box.showPopup();
		}
	}

	/**
	 * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0)
	{
		suppressPopup = false;
	}
}
