/*
 * Overrides the base dialog's cancel hook to set the owning import dialog's userCanceled flag
 * before hiding that owner's dialog, so later code can tell a cancel from a normal close.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.util.JEscapeDialog;

import java.awt.Dialog;

class CancellableEscapeDialog extends JEscapeDialog
{
	final MediaImportDialog owner;

	CancellableEscapeDialog(MediaImportDialog owner, Dialog owner2, boolean b)
	{
		super(owner2, b);
		this.owner = owner;
	}

	@Override
	protected void cancel()
	{
		owner.userCanceled = true;
		owner.dialog.setVisible(false);
	}
}
