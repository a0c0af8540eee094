package com.pritalia.j2db.develop;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/**
 * Closing the disconnected dialog (while the multi-developer server is not reached) asks whether to quit the
 * developer; otherwise the dialog stays.
 */
public class DisconnectDialogListener extends WindowAdapter
{
	private final J2DBDeveloper developer;

	public DisconnectDialogListener(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	@Override
	public void windowClosing(WindowEvent e)
	{
		if (JOptionPane.showConfirmDialog(e.getWindow(), developer.getApplicationName(), developer.getApplicationName(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
		{
			e.getWindow().setVisible(false);
			developer.shutDown(true);
		}
	}
}
