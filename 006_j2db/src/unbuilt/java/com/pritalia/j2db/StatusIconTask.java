/*
 * Runnable that sets the client's status icon: the icon from _access$800 while the checker is
 * active, else the client's default icon.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.DataStatus;

class StatusIconTask implements Runnable{
  final J2DBClient client;
  final DataStatus checker;
  
  StatusIconTask(J2DBClient client, DataStatus checker)
  {
    this.client = client;
    this.checker = checker;
  }
  
  public void run()
  {
    if (checker.isActive())
    {
      J2DBClient._access$100(client).setIcon(J2DBClient._access$800(client));
      // A zero flow flag ends here so the default icon does not replace the active one.
      if (FlattenedSolution.flowFlag == 0) return;
    }
    J2DBClient._access$100(client).setIcon(client.defaultStatusIcon);
  }
}
