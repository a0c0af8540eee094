/*
 * Mouse-motion adapter that keeps a client reference but overrides no handler, so motion events do
 * nothing.
 */
package com.pritalia.j2db;

import java.awt.event.MouseMotionAdapter;

class ClientMouseMotionListener extends MouseMotionAdapter
	{
		final J2DBClient client;

		ClientMouseMotionListener(J2DBClient client)
		{
			this.client = client;
		}
	}
