/*
 * Undoes one ShowStatusTask. It pops the top status entry and shows the entry below it, or the
 * client's default when the stack is empty, and once busyCount is zero it clears the wait cursor,
 * glass pane and indeterminate progress. busyCount is only read here.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.Pair;

import java.awt.Color;
import java.awt.Cursor;

class PopStatusTask implements Runnable
	{
		final J2DBClient client;

		PopStatusTask(J2DBClient client)
		{
			this.client = client;
		}

		public void run()
		{
			client.statusStack.pop();
			Pair<Color, String> pair = null;
			if (client.statusStack.size() == 0)
			{
				pair = client.defaultStatus;
			}
			else
			{
				pair = client.statusStack.peek();
			}
			client.statusLabel.setForeground(pair.getLeft());
			client.statusLabel.setText(pair.getRight());
			// Nested busy periods keep the glass pane up until the count reaches zero.
			if (client.busyCount == 0)
			{
				client.contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				client.mainFrame.getGlassPane().setEnabled(false);
				client.mainFrame.getGlassPane().setVisible(false);
				client.progressBar.setIndeterminate(false);
			}
		}
	}
