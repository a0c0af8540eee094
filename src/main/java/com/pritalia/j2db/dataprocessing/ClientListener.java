/*
 * Declares a single callback through which listeners receive ServerEvent objects.
 */
package com.pritalia.j2db.dataprocessing;

import java.util.EventListener;

public interface ClientListener extends EventListener
{
	void onClientEvent(ServerEvent event);
}
