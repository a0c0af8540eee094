/*
 * Action listener whose handler ignores every event; the stored client is never read.
 */
package com.pritalia.j2db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NoOpActionListener implements ActionListener
{
	final J2DBClient client;

	NoOpActionListener(J2DBClient j2dbClient)
	{
		client = j2dbClient;
	}

	public void actionPerformed(ActionEvent e)
	{
	}
}
