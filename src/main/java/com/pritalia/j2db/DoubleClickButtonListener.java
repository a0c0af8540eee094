/*
 * Turns a double click into a programmatic click on the SelectSolutionDialog button returned by
 * _access$000, so double-clicking acts like pressing it.
 */
package com.pritalia.j2db;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickButtonListener extends MouseAdapter
{
	final SelectSolutionDialog dialog;

	DoubleClickButtonListener(SelectSolutionDialog dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		// Only a count of exactly 2 fires, so single and triple clicks do nothing.
		if (e.getClickCount() == 2)
		{
			SelectSolutionDialog._access$000(dialog).doClick();
		}
	}
}
