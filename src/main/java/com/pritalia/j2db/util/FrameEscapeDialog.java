/*
 * Dialog attached to a Frame parent that keeps its controller; cancelling only hides the window.
 */
package com.pritalia.j2db.util;

import java.awt.Frame;

class FrameEscapeDialog extends JEscapeDialog
{
	final DialogController owner;

	FrameEscapeDialog(DialogController owner, Frame parent, String title, boolean modal)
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
