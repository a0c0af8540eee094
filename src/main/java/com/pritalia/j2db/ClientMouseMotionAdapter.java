/*
 * Motion adapter holding its client; it overrides no handlers, so motion events cause nothing.
 */
package com.pritalia.j2db;

import java.awt.event.MouseMotionAdapter;

class ClientMouseMotionAdapter extends MouseMotionAdapter {
  final J2DBClient client;
  
  ClientMouseMotionAdapter(J2DBClient client)
  {
    this.client = client;
  }
}
