/*
 * Pushes a black status message onto the client's status stack and shows it. When busyCount is
 * exactly 1 it also turns on the wait cursor, indeterminate progress and a visible, enabled glass
 * pane that covers the frame.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.Pair;

import java.awt.Color;
import java.awt.Cursor;

class ShowStatusTask implements Runnable
	{
		final String text;
		final J2DBClient client;

		ShowStatusTask(J2DBClient client, String text)
		{
			this.client = client;
			this.text = text;
		}

		public void run()
		{
			client.statusStack.push(new Pair<Color, String>(Color.black, text));
			client.statusLabel.setForeground(Color.black);
			client.statusLabel.setText(text);
			// Testing for 1, not above 0, sets up the busy visuals only at the first busy level;
			// deeper levels change just the text.
			if (client.busyCount == 1)
			{
				client.contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				client.progressBar.setIndeterminate(true);
				client.mainFrame.getGlassPane().setVisible(true);
				client.mainFrame.getGlassPane().setEnabled(true);
			}
		}
	}
