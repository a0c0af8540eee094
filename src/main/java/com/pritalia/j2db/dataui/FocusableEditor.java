package com.pritalia.j2db.dataui;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A text editor that can take the focus once the events queued now are handled.
 */
public class FocusableEditor extends JTextArea
{
	public void requestFocusLater()
	{
		SwingUtilities.invokeLater(new RequestFocusRunnable(this));
	}
}
