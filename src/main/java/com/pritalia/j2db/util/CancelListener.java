package com.pritalia.j2db.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that cancels the dialog it belongs to.
 */
class CancelListener implements ActionListener
{
	final JEscapeDialog dialog;

	/**
	 * Create a new instance CancelListener.
	 * @param jEscapeDialog the dialog to cancel
	 */
	CancelListener(JEscapeDialog jEscapeDialog)
	{
		dialog = jEscapeDialog;
	}

	/**
	 * @see ActionListener#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent evt)
	{
		dialog.cancel();
	}
}
