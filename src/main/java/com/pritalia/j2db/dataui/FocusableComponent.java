package com.pritalia.j2db.dataui;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A text field that can take the focus once the events queued now are handled (after a form shows it).
 */
public class FocusableComponent extends JTextField
{
	public void requestFocusLater()
	{
		SwingUtilities.invokeLater(new FocusRequester(this));
	}
}
