package com.pritalia.j2db.dataui;

/**
 * Show popup.
 */
class PopupMouseListener extends java.awt.event.MouseAdapter
{
	final CommandTarget ct;

	PopupMouseListener(CommandTarget ct)
	{
		this.ct = ct;
	}

	@Override
	public void mousePressed(java.awt.event.MouseEvent e)
	{
		// On Unix it is mousePressed that displays a popupmenu, while on windows it is mouseReleased.
		if (e.isPopupTrigger() && CommandTarget.getPopupMenu(ct) != null)
		{
			CommandTarget.getPopupMenu(ct).show(this.ct, e.getX() - this.ct.getHorizontalScrollBar().getValue(),
				e.getY() - this.ct.getVerticalScrollBar().getValue());
			return;
		}
	}

	@Override
	public void mouseReleased(java.awt.event.MouseEvent e)
	{
		// On Unix it is mousePressed that displays a popupmenu, while on windows it is mouseReleased.
		if (e.isPopupTrigger() && CommandTarget.getPopupMenu(ct) != null)
		{
			if (!ct.isDisplayable()) return;
			CommandTarget.getPopupMenu(ct).show(this.ct, e.getX() - this.ct.getHorizontalScrollBar().getValue(),
				e.getY() - this.ct.getVerticalScrollBar().getValue());
			if (!DebugFlags.enabled) return;
		}
		if (CommandTarget.getPopupMenu(ct) == null || !CommandTarget.getPopupMenu(ct).isVisible())
		{
			CommandTarget.getCommandSupport(ct).fireActionCommand(false, this.ct);
		}
	}
}
