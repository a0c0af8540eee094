/*
 * Runnable that clears the client's pending-dialog flag, places its dialog relative to the main
 * application frame and shows it.
 */
package com.pritalia.j2db;

class ShowMainFrameTask implements Runnable
{
	final J2DBClient client;

	ShowMainFrameTask(J2DBClient client)
	{
		this.client = client;
	}

	public void run()
	{
		client.dialogPending = false;
		client.dialog.setLocationRelativeTo(client.getMainApplicationFrame());
		client.dialog.setVisible(true);
	}
}
