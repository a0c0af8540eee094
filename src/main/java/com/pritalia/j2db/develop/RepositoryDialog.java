package com.pritalia.j2db.develop;

import com.pritalia.j2db.persistence.Server;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The repository dialog of the developer: shows the repository server of the server manager (or that there is none)
 * and connects to the repository, or creates its tables when they are missing.
 */
public class RepositoryDialog extends JDialog
{
	private final J2DBDeveloper developer;
	private final JLabel serverLabel = new JLabel();
	private final JLabel urlLabel = new JLabel();
	private final JButton connectButton = new JButton("Connect");
	private final JButton createButton = new JButton("Create");

	public RepositoryDialog(J2DBDeveloper developer)
	{
		super(developer.getMainApplicationFrame(), developer.getApplicationName(), true);
		this.developer = developer;
		JPanel info = new JPanel(new GridLayout(2, 1));
		info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		info.add(serverLabel);
		info.add(urlLabel);
		JButton close = new JButton("Close");
		connectButton.addActionListener(e -> connect(false));
		createButton.addActionListener(e -> connect(true));
		close.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(connectButton);
		buttons.add(createButton);
		buttons.add(close);
		getContentPane().add(info, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	/**
	 * Connects to the repository; with create, missing repository tables are created (after asking).
	 */
	private void connect(boolean create)
	{
		setVisible(false);
		if (!developer.startOrCreateRepository(create)) showDialog();
	}

	private void update()
	{
		try
		{
			Server server = developer.getServerManager().getRepositoryServer();
			serverLabel.setText(server.getName());
			urlLabel.setText(server.getServerRawURL());
			connectButton.setEnabled(true);
			createButton.setEnabled(true);
		}
		catch (Exception e)
		{
			serverLabel.setText(String.valueOf(e.getMessage()));
			urlLabel.setText("");
			connectButton.setEnabled(false);
			createButton.setEnabled(false);
		}
	}

	public void showDialog()
	{
		update();
		getRootPane().setDefaultButton(connectButton);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/**
	 * Shows the dialog with creating the repository as its default (the repository tables are missing or old).
	 */
	public void showCreateDialog(boolean create)
	{
		update();
		getRootPane().setDefaultButton(create ? createButton : connectButton);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
