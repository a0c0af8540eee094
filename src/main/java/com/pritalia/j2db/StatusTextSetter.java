/*
 * Shows a message in red on the client's status label, first pushing the red colour and the text
 * as a Pair onto the client's statusMessages.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.Pair;

import java.awt.Color;

class StatusTextSetter implements Runnable
{
	final String message;
	final J2DBClient client;

	StatusTextSetter(J2DBClient client, String message)
	{
		this.client = client;
		this.message = message;
	}

	public void run()
	{
		client.statusMessages.push(new Pair<Color, String>(Color.RED, message));
		client.statusLabel.setForeground(Color.RED);
		client.statusLabel.setText(message);
	}
}
