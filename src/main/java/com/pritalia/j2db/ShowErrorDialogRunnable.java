/*
 * Shows an error message box over a parent component when run, with its title looked up through
 * Messages. The title key is built at class load by XOR-ing each character with a repeating
 * five-character key.
 */
package com.pritalia.j2db;

import java.awt.Component;

import javax.swing.JOptionPane;

class ShowErrorDialogRunnable implements Runnable
{
	private final static String titleKey;

	static
	{
		String str = "";
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < str.length())
		{
			sb.append((char)(str.charAt(i) ^ "n!GH>".charAt(i++ % 5)));
		}
		titleKey = sb.toString().intern();
	}
	final Component parent;
	final String message;
	final RuntimeFlags client;

	ShowErrorDialogRunnable(RuntimeFlags client, Component parent, String message)
	{
		this.client = client;
		this.parent = parent;
		this.message = message;
	}

	public void run()
	{
		// If the parent is hidden when the runnable executes, the message is dropped and no dialog
		// appears.
		if (parent.isVisible())
		{
			JOptionPane.showMessageDialog(parent, message, Messages.getString(titleKey), JOptionPane.ERROR_MESSAGE);
		}
	}
}
