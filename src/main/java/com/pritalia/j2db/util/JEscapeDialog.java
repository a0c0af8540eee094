/*
 * Dialog base whose three constructors each bind escape, through the root pane, to a
 * CancelListener made for this dialog. Subclasses decide in cancel what escape does.
 */
package com.pritalia.j2db.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A dialog that the escape key cancels.
 */
public abstract class JEscapeDialog extends JDialog
{
	public JEscapeDialog(Dialog owner, boolean modal)
	{
		super(owner, modal);
		installEscape();
	}

	public JEscapeDialog(Dialog owner, String title, boolean modal)
	{
		super(owner, title, modal);
		installEscape();
	}

	public JEscapeDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
		installEscape();
	}

	private void installEscape()
	{
		// WHEN_IN_FOCUSED_WINDOW makes escape work whichever component in the dialog holds focus.
		getRootPane().registerKeyboardAction(new CancelListener(this), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Called when the user presses escape.
	 */
	protected abstract void cancel();
}
