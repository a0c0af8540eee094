/*
 * Immutable record of one transaction's identifiers and its creation and access times, which also
 * holds a process-wide handler array shared through static accessors.
 */
package com.pritalia.j2db.jmx;

import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;

public class TransactionData
{
	private final String uuid;
	private final String clientId;
	private final String serverName;
	private final long created;
	private final long accessed;

	/**
	 * Runs on first use of the class, including a getHandlers call from another class, and
	 * installs a three-slot array whose slots are null.
	 */
	static
	{
		if (getHandlers() == null)
		{
			setHandlers(new XmlTraceHandler[3]);
		}
	}

	public TransactionData(String uuid, String clientId, String serverName, long created, long accessed)
	{
		this.uuid = uuid;
		this.clientId = clientId;
		this.serverName = serverName;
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

	public long getAccessed()
	{
		return accessed;
	}

	public long getCreated()
	{
		return created;
	}

	/**
	 * Shared by all instances and callers, and setHandlers replaces it for everyone.
	 */
	static private XmlTraceHandler[] handlers;

	public static void setHandlers(XmlTraceHandler[] handlers)
	{
		TransactionData.handlers = handlers;
	}

	public static XmlTraceHandler[] getHandlers()
	{
		return handlers;
	}
}
