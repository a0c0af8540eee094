/*
 * Shows the name and raw URL of the server manager's repository server, or the message of whatever
 * the lookup throws, above a button that opens the developer's repository dialog.
 */
package com.pritalia.j2db.develop.preferences;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.preference.PreferencePanel;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * The repository page: the repository server of the server manager and a button to the repository dialog.
 */
public class RepositoryPreferencePage extends PreferencePanel
{
	public RepositoryPreferencePage(final J2DBDeveloper developer)
	{
		setName("Repository");
		setLayout(new GridLayout(0, 1, 5, 5));
		try
		{
			Server server = developer.getServerManager().getRepositoryServer();
			add(new JLabel(server.getName()));
			add(new JLabel(server.getServerRawURL()));
		}
		catch (Exception e)
		{
			// String.valueOf turns a null message into the text null.
			add(new JLabel(String.valueOf(e.getMessage())));
		}
		JButton repository = new JButton("Repository");
		repository.addActionListener(e -> developer.showRespositoryDialog());
		add(repository);
	}
}
