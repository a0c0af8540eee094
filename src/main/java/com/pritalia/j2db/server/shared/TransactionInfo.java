/*
 * Describes one client transaction on a named server: a uuid, the server-side transaction id, its
 * creation time, and an access time that setAccessedToNow can refresh.
 */
package com.pritalia.j2db.server.shared;

import java.io.Serializable;

/**
 * A transaction a client opened on a database server: its id for the client, the id in the server and its times.
 */
public class TransactionInfo implements Serializable
{
	private final String uuid;
	private final String clientId;
	private final String serverName;
	private final int transactionId;
	private final long created;
	/**
	 * This is the only mutable field, and it is volatile so the time written by setAccessedToNow
	 * is visible to other threads.
	 */
	private volatile long accessed;

	public TransactionInfo(String uuid, String clientId, String serverName, int transactionId, long created, long accessed)
	{
		this.uuid = uuid;
		this.clientId = clientId;
		this.serverName = serverName;
		this.transactionId = transactionId;
		this.created = created;
		this.accessed = accessed;
	}

	public String getUuid()
	{
		return uuid;
	}

	public String getClientId()
	{
		return clientId;
	}

	public String getServerName()
	{
		return serverName;
	}

	public int getTransactionId()
	{
		return transactionId;
	}

	public long getCreated()
	{
		return created;
	}

	public long getAccessed()
	{
		return accessed;
	}

	public void setAccessedToNow()
	{
		accessed = System.currentTimeMillis();
	}

	@Override
	public String toString()
	{
		// The text leaves out the client id and both times.
		return uuid + ' ' + serverName + ' ' + transactionId;
	}
}
