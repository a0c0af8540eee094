/*
 * Runnable that sets the client's status label to the active or inactive icon, going by the data
 * status when it runs.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.DataStatus;

class IconUpdater implements Runnable
{
	final DataStatus dataStatus;
	final J2DBClient client;

	IconUpdater(J2DBClient client, DataStatus dataStatus)
	{
		this.client = client;
		this.dataStatus = dataStatus;
	}

	public void run()
	{
		if (dataStatus.isActive())
		{
			client.statusLabel.setIcon(client.activeIcon);
		}
		else
		{
			client.statusLabel.setIcon(client.inactiveIcon);
		}
	}
}
