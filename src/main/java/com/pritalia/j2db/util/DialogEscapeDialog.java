/*
 * Dialog attached to a Dialog parent that keeps its controller; cancelling only hides the window.
 */
package com.pritalia.j2db.util;

import java.awt.Dialog;

class DialogEscapeDialog extends JEscapeDialog
{
	final DialogController owner;

	DialogEscapeDialog(DialogController owner, Dialog parent, String title, boolean modal)
	{
		super(parent, title, modal);
		this.owner = owner;
	}

	@Override
	protected void cancel()
	{
		setVisible(false);
	}
}
