/*
 * Fires the right-click command, with the event's modifier flags, for a popup-trigger event on
 * press or on release, since platforms report the trigger at different moments. Nothing fires
 * while the target is disabled.
 */
package com.pritalia.j2db.dataui;

/**
 * Fires the right-click command.
 */
class RightClickMouseListener extends java.awt.event.MouseAdapter
{
	final CommandTarget ct;

	RightClickMouseListener(CommandTarget ct)
	{
		this.ct = ct;
	}

	@Override
	public void mousePressed(java.awt.event.MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			handleRightClick(e);
		}
	}

	@Override
	public void mouseReleased(java.awt.event.MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			handleRightClick(e);
		}
	}

	private void handleRightClick(java.awt.event.MouseEvent e)
	{
		if (ct.isEnabled())
		{
			CommandTarget.getCommandSupport(ct).fireRightclickCommand(true, this.ct, e.getModifiers());
		}
	}
}
