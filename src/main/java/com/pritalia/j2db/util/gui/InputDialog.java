package com.pritalia.j2db.util.gui;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Asks for one line of text, at most a given number of characters long.
 */
public class InputDialog
{
	/**
	 * @param messageType the option pane's message type (icon)
	 * @return the text entered, or null when the dialog was cancelled
	 */
	public static String showInputDialog(Component parent, String message, String title, String initialValue, final int maxLength, int messageType)
	{
		JTextField field = new JTextField(20);
		field.setDocument(new PlainDocument()
		{
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
			{
				if (str == null) return;
				int room = maxLength - getLength();
				if (maxLength > 0 && str.length() > room) str = str.substring(0, Math.max(room, 0));
				super.insertString(offs, str, a);
			}
		});
		field.setText(initialValue);
		int result = JOptionPane.showConfirmDialog(parent, new Object[] { message, field }, title, JOptionPane.OK_CANCEL_OPTION, messageType);
		if (result != JOptionPane.OK_OPTION) return null;
		return field.getText().trim();
	}
}
