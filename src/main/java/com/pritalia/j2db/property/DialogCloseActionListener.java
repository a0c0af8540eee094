/*
 * Button action that first marks the owning media import dialog as closed and then hides its
 * dialog window.
 */
package com.pritalia.j2db.property;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogCloseActionListener implements ActionListener
{
	final MediaImportDialog owner;

	DialogCloseActionListener(MediaImportDialog mediaImportDialog)
	{
		owner = mediaImportDialog;
	}


	public void actionPerformed(ActionEvent e)
	{
		MediaImportDialog.setClosed(owner, true);
		MediaImportDialog.getDialog(owner).setVisible(false);
	}
}
