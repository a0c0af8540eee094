package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.IApplication;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for a user name and password. When it is to exit on cancel, cancelling closes the main window (the
 * application's exit path).
 */
public class LoginDialog
{
	private final Frame owner;
	private final IApplication application;
	private final String title;
	private final boolean exitOnCancel;
	private final JTextField nameField = new JTextField(20);
	private final JPasswordField passwordField = new JPasswordField(20);

	public LoginDialog(Frame owner, IApplication application, String title, boolean exitOnCancel)
	{
		this.owner = owner;
		this.application = application;
		this.title = title;
		this.exitOnCancel = exitOnCancel;
	}

	/**
	 * Shows the dialog (modal) with the name filled in.
	 *
	 * @return {name, password}, or null when it was cancelled
	 */
	public Object[] showDialog(String name)
	{
		nameField.setText(name == null ? "" : name);
		passwordField.setText("");
		JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
		panel.add(new JLabel("User"));
		panel.add(nameField);
		panel.add(new JLabel("Password"));
		panel.add(passwordField);
		int result = JOptionPane.showConfirmDialog(owner, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result != JOptionPane.OK_OPTION)
		{
			if (exitOnCancel && application != null) application.getMainApplicationFrame().dispatchEvent(
				new WindowEvent(application.getMainApplicationFrame(), WindowEvent.WINDOW_CLOSING));
			return null;
		}
		return new Object[] { nameField.getText().trim(), new String(passwordField.getPassword()) };
	}
}
