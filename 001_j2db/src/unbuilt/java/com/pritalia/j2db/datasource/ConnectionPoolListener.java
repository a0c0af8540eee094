/*
 * Declares callbacks a pool can fire at each stage of a connection's life, each receiving a
 * ConnectionEvent; the error callback also gets the SQLException that was raised.
 */
package com.pritalia.j2db.datasource;

import java.sql.SQLException;

/**
 * Pool listener that can be used to track pool activity.
 *
 */
public interface ConnectionPoolListener
{
	public void onBorrow(ConnectionEvent event);

	public void onReturn(ConnectionEvent event);

	public void onInvalidate(ConnectionEvent event);

	public void onEvict(ConnectionEvent event);

	public void onCreate(ConnectionEvent event);

	public void onDestroy(ConnectionEvent event);

	public void onPassivate(ConnectionEvent event);

	public void onError(ConnectionEvent event, SQLException exception);
}
