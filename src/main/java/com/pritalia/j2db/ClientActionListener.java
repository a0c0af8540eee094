/*
 * ActionListener that calls the client's onExit for every action event, whatever its source or
 * command.
 */
package com.pritalia.j2db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClientActionListener implements ActionListener
{
	final J2DBClient client;

	ClientActionListener(J2DBClient client)
	{
		this.client = client;
	}

	public void actionPerformed(ActionEvent e)
	{
		client.onExit();
	}
}
