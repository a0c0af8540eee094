package com.pritalia.j2db.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Shows a component in a dialog that escape closes, owned by the window of its parent component: a frame or a dialog.
 */
public class DialogController
{
	private final JDialog dialog;

	public DialogController(Component parent, String title, boolean modal, JComponent content)
	{
		Window window = parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent);
		if (window instanceof Dialog)
		{
			dialog = new DialogEscapeDialog(this, (Dialog)window, title, modal);
		}
		else
		{
			dialog = new FrameEscapeDialog(this, (Frame)window, title, modal);
		}
		dialog.getContentPane().add(content, BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocationRelativeTo(window);
	}

	public JDialog getDialog()
	{
		return dialog;
	}

	public void showDialog()
	{
		dialog.setVisible(true);
	}
}
