/*
 * Mouse adapter that keeps a client reference but overrides no handler, so its mouse events do
 * nothing.
 */
package com.pritalia.j2db;

import java.awt.event.MouseAdapter;

class ClientMouseAdapter extends MouseAdapter {
    ClientMouseAdapter(J2DBClient client) {
		this.client = client;
	}

    //Members
	final J2DBClient client;
	
} //end class ClientMouseAdapter
