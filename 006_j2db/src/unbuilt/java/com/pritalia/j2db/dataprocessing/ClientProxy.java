package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.scripting.StartupArgumentsScope;
import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.terracotta.annotations.TerracottaField;
import com.pritalia.j2db.terracotta.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@TerracottaInstrumentedClass
public class ClientProxy implements IClient
{
	@TerracottaField
	private final ClientManager manager;
	/**
	 * A null value means there is no live client: flushMessages stops draining and hasClient
	 * returns false.
	 */
	@TerracottaField
	private volatile IUserClient client;
	private final ClientInfo clientInfo;
	@TerracottaField
	private final List messageQueue = Collections.synchronizedList(new ArrayList());
	/**
	 * Guarded by activityLock; in this class it is set only after a flush has delivered at least
	 * one message.
	 */
	private long activityTimestamp = 0;
	private final Object activityLock = new Object();
	@TerracottaField
	private long flushTimestamp = 0;
	@TerracottaField
	private final Object flushTimestampLock = new Object();
	@TerracottaField
	private long retryDelay = 0;
	@TerracottaField
	private final Object retryDelayLock = new Object();
	@TerracottaField
	private long queueTimestamp = 0;
	@TerracottaField
	private final Object queueTimestampLock = new Object();
	private final ClientMessagePreQueueHandler preQueueHandler;
	private final ServerIdentity serverInfo;

	/**
	 * Message type codes at index 0 of every message; flushMessages dispatches with equals, so
	 * each value must stay distinct.
	 */
	static final Integer alertType = new Integer(0);
	static final Integer closeSolutionType = new Integer(3);
	static final Integer shutDownType = new Integer(4);
	static final Integer notifyDataChangeType = new Integer(5);
	static final Integer flushCachedDataType = new Integer(6);
	static final Integer isAliveType = new Integer(7);
	static final Integer activateSolutionType = new Integer(8);

	@TerracottaField
	private final Object flushLock = new Object();

	ClientProxy(ClientManager manager, IUserClient client, ClientInfo clientInfo, ClientMessagePreQueueHandler preQueueHandler)
	{
		this.manager = manager;
		this.client = client;
		this.clientInfo = clientInfo;
		this.preQueueHandler = preQueueHandler;
		// Fetched once at construction; its server id tags every message passed to the pre-queue
		// handler.
		this.serverInfo = manager.getServerConfig();
	}

	public ServerIdentity getServerInfo()
	{
		return serverInfo;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	void setClient(IUserClient client)
	{
		this.client = client;
	}

	void scheduleFlush()
	{
		// Asks the manager to process this proxy only when messages are waiting; an empty queue
		// schedules nothing.
		if (messageQueue.size() > 0)
		{
			manager.enqueueActivity(this);
		}
	}

	void updateClientInfo(ClientInfo anotherClientInfo)
	{
		// Copies into the existing final ClientInfo instead of replacing it, so callers holding
		// getClientInfo's object see the new values.
		clientInfo.setClientId(anotherClientInfo.getClientId());
		clientInfo.setInfos(anotherClientInfo.getInfos());
		clientInfo.setHostIdentifier(anotherClientInfo.getHostIdentifier());
		clientInfo.setHostName(anotherClientInfo.getHostName());
		clientInfo.setHostAddress(anotherClientInfo.getHostAddress());
		clientInfo.setUserUid(anotherClientInfo.getUserUid());
		clientInfo.setUserName(anotherClientInfo.getUserName());
		clientInfo.setOpenSolutionId(anotherClientInfo.getOpenSolutionId());
		clientInfo.setTimeZone(anotherClientInfo.getTimeZone());
	}

	public void activateSolutionMethod(String method, StartupArgumentsScope argumentsScope)
	{
		handlePreQueue(new Object[] { activateSolutionType, method, argumentsScope });
	}

	public int getOpenSolutionID()
	{
		return clientInfo.getOpenSolutionId();
	}

	void setOpenSolutionID(int openSolutionID)
	{
		clientInfo.setOpenSolutionId(openSolutionID);
	}

	public void alert(String message)
	{
		handlePreQueue(new Object[] { alertType, message });
	}

	public void closeSolution()
	{
		handlePreQueue(new Object[] { closeSolutionType });
	}

	public void shutDown()
	{
		handlePreQueue(new Object[] { shutDownType });
	}

	public void notifyDataChange(String server, String table, IDataSet pks, int action, Object[] recordsAffected)
	{
		// Layout: [type, server, table, pks wrapped in ResultSetData or null, action as Integer,
		// records]; flushMessages relies on these indexes.
		handlePreQueue(new Object[] { notifyDataChangeType, server, table, (pks != null ? new ResultSetData(pks) : null), new Integer(action), recordsAffected });
	}

	public void flushCachedDatabaseData(String server_name)
	{
		handlePreQueue(new Object[] { flushCachedDataType, server_name });
	}

	void queueIsAliveMessage()
	{
		handlePreQueue(new Object[] { isAliveType });
	}

	void flushMessages() throws RemoteException
	{
		synchronized (flushTimestampLock)
		{
			// Example: a flush recorded 200 ms ago gives 200, so the thread sleeps 300 ms while
			// holding flushTimestampLock; a never-set timestamp of 0 gives a huge value and no
			// wait, and 0 (same millisecond) also skips the wait.
			long timeSinceLastFlush = System.currentTimeMillis() - flushTimestamp;
			if (timeSinceLastFlush > 0 && timeSinceLastFlush < 500)
			{
				if (Debug.tracing()) Debug.trace(strings[1] + clientInfo.getClientId() + strings[2] + timeSinceLastFlush);

				try
				{
					Thread.sleep(500 - timeSinceLastFlush);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		// Called after the wait and before flushLock is taken, so it runs even when the queue
		// turns out to be empty.
		manager.expireClient(this);

		synchronized (flushLock)
		{

			boolean needsUpdate = false;
			try
			{
				// Both conditions are rechecked for every message, so clearing the client stops
				// delivery with the rest still queued.
				while (messageQueue.size() > 0 && client != null)
				{
					Object[] message = (Object[])messageQueue.get(0);

					Integer type = (Integer)message[0];

					// The local copy keeps one reference for the call below even if clearClient
					// runs between the loop check and the call.
					IUserClient client = this.client;
					if (client == null)
					{
						break;
					}

					if (alertType.equals(type))
					{
						client.alert((String)message[1]);
					}
					else if (closeSolutionType.equals(type))
					{
						client.closeSolution();
					}
					else if (notifyDataChangeType.equals(type))
					{
						// Unwraps the ResultSetData made at enqueue time; an IDataSet that is not
						// a ResultSetData, including null, is passed through unchanged.
						IDataSet pks = ((message[3] instanceof ResultSetData) ? ((ResultSetData)message[3]).getDataSet() : (IDataSet)message[3]);

						// merge the pks of all queued delete notifications (action 3) for the same table into one
						if (messageQueue.size() > 1 && ((Integer)message[4]).intValue() == 3)
						{
							String dsServerName = (String)message[1];
							String dsTableName = (String)message[2];

							// Rows are keyed by CacheEntry.createPKHashKey, so equal keys collapse
							// to one row; e.g. head rows with keys {1,2} and a later matching
							// message with {2,3} yield three rows, and that later message is
							// removed from the queue.
							HashMap<Object, Object[]> pkMap = new HashMap();
							for (int i = 1; i < messageQueue.size(); i++)
							{
								Object[] message2 = (Object[])messageQueue.get(i);
								if (notifyDataChangeType.equals(message2[0]) && ((Integer)message2[4]).intValue() == 3 &&
									message2[1].equals(dsServerName) && message2[2].equals(dsTableName))
								{
									ResultSetData dataSet = (ResultSetData)message2[3];
									for (Object[] row : dataSet.getRows())
									{
										pkMap.put(CacheEntry.createPKHashKey(row), row);
									}
									// The post-decrement keeps i on the element that shifted into
									// the removed slot, so no queued message is skipped.
									messageQueue.remove(i--);
								}
							}

							if (pkMap.size() > 0)
							{
								// Head rows are put last and overwrite equal keys from later
								// messages; the merged set keeps the head's column names and
								// types, and rows come out in HashMap order, not queue order.
								ResultSetData dataSet = (ResultSetData)message[3];
								for (Object[] row : dataSet.getRows())
								{
									pkMap.put(CacheEntry.createPKHashKey(row), row);
								}
								BufferedDataSet allDeletedPks = new BufferedDataSet(dataSet.getColumnNames(), dataSet.getColumnTypes());
								for (Object[] row : pkMap.values())
								{
									allDeletedPks.addRow(row);
								}
								pks = allDeletedPks;
							}
							else
							{
								// No later message matched, so the head's own data set is sent
								// unchanged.
								pks = ((ResultSetData)message[3]).getDataSet();
							}
						}

						client.notifyDataChange((String)message[1], (String)message[2], pks, (Integer)message[4], (Object[])message[5]);
					}
					else if (flushCachedDataType.equals(type))
					{
						client.flushCachedDatabaseData((String)message[1]);
					}
					else if (activateSolutionType.equals(type))
					{
						client.activateSolutionMethod((String)message[1], (StartupArgumentsScope)message[2]);
					}
					else if (isAliveType.equals(type))
					{
						client.isAlive();
					}
					else if (shutDownType.equals(type))
					{
						client.shutDown();
						// The disconnect is scheduled only after shutDown returns; if it throws,
						// nothing is scheduled and the message stays queued.
						manager.scheduleDisconnect(this, strings[0], 180000);
					}
					// Reached only when the remote call returned; on a RemoteException the head
					// stays queued and the exception leaves the method.
					messageQueue.remove(0);
					needsUpdate = true;
				}
			}
			finally
			{
				// Runs even if a later call throws, so the activity time reflects any message
				// already delivered in this pass.
				if (needsUpdate)
				{
					updateActivityTimestamp();
				}
			}
		}
	}

	void handlePreQueue(Object[] message)
	{
		// Passes the message through the pre-queue handler instead of appending it directly;
		// queueMessage is the method that appends.
		preQueueHandler.handleMessage(serverInfo.getServerId(), this, message);
	}

	void queueMessage(Object[] message)
	{
		// Appends first, then notifies the manager, so the manager always sees a non-empty queue.
		messageQueue.add(message);
		manager.updateActivity(this);
	}

	boolean isQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	@TerracottaAutolockRead
	public long getActivityTimestamp()
	{
		synchronized (activityLock)
		{
			return activityTimestamp;
		}
	}

	@TerracottaAutolockWrite
	void updateActivityTimestamp()
	{
		synchronized (activityLock)
		{
			activityTimestamp = System.currentTimeMillis();
		}
	}

	void markIdle()
	{
		clientInfo.setIdleTimestamp(System.currentTimeMillis());
	}

	void markOpenSolution()
	{
		clientInfo.setOpenSolutionTimestamp(System.currentTimeMillis());
	}

	void markLogin()
	{
		clientInfo.setLoginTimestamp(System.currentTimeMillis());
	}

	long getFlushTimestamp()
	{
		synchronized (flushTimestampLock)
		{
			return flushTimestamp;
		}
	}

	void updateFlushTimestamp()
	{
		synchronized (flushTimestampLock)
		{
			flushTimestamp = System.currentTimeMillis();
		}
	}

	long getRetryDelay()
	{
		synchronized (retryDelayLock)
		{
			return retryDelay;
		}
	}

	void setRetryDelay(long delay)
	{
		synchronized (retryDelayLock)
		{
			retryDelay = delay;
		}
	}

	long getQueueTimestamp()
	{
		synchronized (queueTimestampLock)
		{
			return queueTimestamp;
		}
	}

	void setQueueTimestamp(long queueTimestamp)
	{
		synchronized (queueTimestampLock)
		{
			this.queueTimestamp = queueTimestamp;
		}
	}

	void clearClient()
	{
		this.client = null;
	}

	public boolean isAlive()
	{
		// Reports only whether a client reference is held; no remote call is made.
		return hasClient();
	}

	boolean hasClient()
	{
		return client != null;
	}

	private static final String strings[];

	static
	{
		// Fills the strings used in the flush trace message and as the disconnect argument.
		String tmp[] = new String[3];
		tmp[0] = decode("");
		tmp[1] = decode("");
		tmp[2] = decode("");
		strings = tmp;
	}

	// the string constants are stored XOR-scrambled with a five-value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 83;
					break;
				case 1 :
					key = 53;
					break;
				case 2 :
					key = 83;
					break;
				case 3 :
					key = 89;
					break;
				default :
					key = 60;
					break;
			}
			// The key is picked by position modulo 5, so positions 0, 5, 10 share one key; XOR-ing
			// again with the same keys restores the input.
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interned so equal decoded values share one String instance.
		return new String(chars).intern();
	}

}
