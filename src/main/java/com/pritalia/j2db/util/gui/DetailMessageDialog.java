/*
 * Modal error dialog showing a message over a read-only details area that the user can show or
 * hide. showMessage fills both, turns a throwable into its stack trace and blocks until OK or
 * closing hides the dialog. Hiding rather than disposing lets one instance be shown again, and
 * getDetails still returns the last text afterwards.
 */
package com.pritalia.j2db.util.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A modal message with details (an exception's stack trace or a long text) that the user can show and hide.
 */
public class DetailMessageDialog extends JDialog
{
	private final JLabel messageLabel = new JLabel();
	private final JTextArea detailsArea = new JTextArea(12, 60);
	private final JScrollPane detailsPane = new JScrollPane(detailsArea);
	private final JButton detailsButton = new JButton("...");

	public DetailMessageDialog(Frame owner, String title)
	{
		super(owner, title, true);
		init();
	}

	public DetailMessageDialog(Dialog owner, String title)
	{
		super(owner, title, true);
		init();
	}

	private void init()
	{
		messageLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
		messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		detailsArea.setEditable(false);
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		// Hiding ends the modal setVisible(true) call in showMessage.
		ok.addActionListener(e -> setVisible(false));
		// Toggles the details by the pane's current visibility.
		detailsButton.addActionListener(e -> setDetailsVisible(!detailsPane.isVisible()));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(detailsButton);
		buttons.add(ok);
		getContentPane().add(messageLabel, BorderLayout.NORTH);
		getContentPane().add(detailsPane, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	private void setDetailsVisible(boolean visible)
	{
		detailsPane.setVisible(visible);
		// pack() refits the dialog with or without the details pane. The minimum width of 300
		// stops it from getting narrower, while the minimum height follows whatever pack gave.
		pack();
		setMinimumSize(new Dimension(300, getHeight()));
	}

	/**
	 * Shows the message (blocks until closed); a throwable detail shows its stack trace.
	 */
	public void showMessage(String message, Object details, boolean showDetails)
	{
		messageLabel.setText(message);
		String text;
		if (details instanceof Throwable)
		{
			StringWriter sw = new StringWriter();
			((Throwable)details).printStackTrace(new PrintWriter(sw));
			text = sw.toString();
		}
		else
		{
			// Null details become empty text, which disables the details button below and keeps
			// the pane hidden.
			text = details == null ? "" : details.toString();
		}
		detailsArea.setText(text);
		detailsArea.setCaretPosition(0);
		detailsButton.setEnabled(text.length() > 0);
		// Details open only when asked for and when there is text to show.
		setDetailsVisible(showDetails && text.length() > 0);
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	public String getDetails()
	{
		return detailsArea.getText();
	}
}
