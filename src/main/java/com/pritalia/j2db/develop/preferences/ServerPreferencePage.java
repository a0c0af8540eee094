/*
 * Lists the server manager's configured servers by name and lets the user test the connection of
 * the selected one with the Test button. The list is filled once, when the page is made. Each test
 * looks its config up again by name and reports success, or the exception's message, in the
 * preference dialog's title rather than on the page.
 */
package com.pritalia.j2db.develop.preferences;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.preference.PreferenceDialog;
import com.pritalia.j2db.preference.PreferencePanel;
import com.pritalia.j2db.persistence.ServerConfig;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * The database servers page: the servers of the server manager; the one selected can be tested for a connection
 * (the result shows in the dialog's title).
 */
public class ServerPreferencePage extends PreferencePanel
{
	private final PreferenceDialog dialog;
	private final J2DBDeveloper developer;
	private final JList<String> servers;

	public ServerPreferencePage(PreferenceDialog dialog, J2DBDeveloper developer)
	{
		this.dialog = dialog;
		this.developer = developer;
		setName("Servers");
		setLayout(new BorderLayout());
		DefaultListModel<String> model = new DefaultListModel<String>();
		for (ServerConfig config : developer.getServerManager().getServerConfigs())
			model.addElement(config.getServerName());
		servers = new JList<String>(model);
		JButton test = new JButton("Test");
		test.addActionListener(e -> testSelected());
		add(new JScrollPane(servers), BorderLayout.CENTER);
		add(test, BorderLayout.SOUTH);
	}

	private void testSelected()
	{
		String name = servers.getSelectedValue();
		// With nothing selected the button does nothing.
		if (name == null) return;
		try
		{
			// Any Exception from the lookup or from the test ends up in the title below.
			developer.getServerManager().testServerConfigConnection(developer.getServerManager().getServerConfig(name), 0);
			dialog.setTitle(name + ": OK");
		}
		catch (Exception ex)
		{
			dialog.setTitle(name + ": " + ex.getMessage());
		}
	}
}
