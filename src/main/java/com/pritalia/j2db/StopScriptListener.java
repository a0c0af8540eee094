/*
 * Action listener that asks its client to stop the currently running script on every event.
 */
package com.pritalia.j2db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopScriptListener implements ActionListener
{
	final J2DBClient client;

	StopScriptListener(J2DBClient j2dbClient)
	{
		client = j2dbClient;
	}

	public void actionPerformed(ActionEvent e)
	{
		client.stopCurrentScript();
	}
}
