/*
 * Stands in for one remote client. Each client call is packed into an Object[] whose first element
 * is an Integer message code, and the array is handed to the pre-queue handler tagged with this
 * server's id. Separately, queueMessage appends such arrays to the local messageQueue and notifies
 * the manager. flushMessageQueue later drains that queue in order and calls the matching
 * IUserClient method, first waiting until 500 ms have passed since the recorded flush timestamp
 * and merging queued data-change messages for the same table. The client reference is volatile and
 * can be replaced or cleared at any time; draining stops as soon as it is null, and the remaining
 * messages stay queued.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.scripting.StartupArgumentsScope;
import com.pritalia.j2db.server.dataprocessing.ServerIdentity;
import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.terracotta.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.terracotta.annotations.TerracottaTransient;
import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a client connection. Calls made on it are handed off to the pre queue handler, queued as messages and later flushed to the actual client.
 */
@TerracottaInstrumentedClass
public class ClientProxy implements IClient
{
	/**
	 * Supplies the server identity at construction, and receives this proxy's flush scheduling,
	 * prepare-flush, queued-message and removal requests.
	 */
	@TerracottaTransient
	private final ClientManager manager;
	/**
	 * Target of every delivery. It is volatile because setClient replaces it and clearClient nulls
	 * it while flushes may run on other threads; hasClient and isAlive only test it for null.
	 */
	@TerracottaTransient
	private volatile IUserClient client;

	// client info
	private final ClientInfo clientInfo;

	/**
	 * Collections.synchronizedList makes each single add, get, remove and size call atomic. Index
	 * 0 is the oldest message, and it is removed only after its delivery call returned.
	 */
	@TerracottaTransient
	private final List messageQueue = Collections.synchronizedList(new ArrayList());//contains Object[] messages, the first element is the message type

	// activity and flush
	private long activityTimestamp = 0;
	/**
	 * Guards activityTimestamp, which changes only after a flush delivered at least one message
	 * and is read through getActivityTimestamp.
	 */
	private final Object activityTimestampLock = new Object();
	/**
	 * Time of the last recorded flush. flushMessageQueue holds flushTimestampLock while it sleeps,
	 * so getFlushTimestamp and updateFlushTimestamp block during that wait.
	 */
	@TerracottaTransient
	private long flushTimestamp = 0;
	@TerracottaTransient
	private final Object flushTimestampLock = new Object();
	/**
	 * Held only for callers through getRetryDelay and setRetryDelay; this class never reads it
	 * itself.
	 */
	@TerracottaTransient
	private long retryDelay = 0;
	@TerracottaTransient
	private final Object retryDelayLock = new Object();
	/**
	 * Like retryDelay, set and read only through its accessors under its own lock.
	 */
	@TerracottaTransient
	private long queueTimestamp = 0;
	@TerracottaTransient
	private final Object queueTimestampLock = new Object();

	/**
	 * Serializes the drain loops, so two threads never deliver or merge the same head message at
	 * the same time.
	 */
	@TerracottaTransient
	private final Object flushLock = new Object();

	// pre queuing
	private final ClientMessagePreQueueHandler preQueueHandler;

	// server identity used when handing off messages
	private final ServerIdentity serverInfo;

	/**
	 * Create a new client proxy for a client.
	 */
	ClientProxy(ClientManager manager, IUserClient client, ClientInfo clientInfo, ClientMessagePreQueueHandler preQueueHandler)
	{
		this.manager = manager;
		this.client = client;
		this.clientInfo = clientInfo;
		this.preQueueHandler = preQueueHandler;
		// Read once here, so every handOffMessage tags its messages with the same server id.
		this.serverInfo = manager.getServerIdentity();
	}

	public ServerIdentity getServerInfo()
	{
		return serverInfo;
	}


	/*
	 * ################### CLIENT INFO #################################
	 */

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	void setClient(IUserClient client)
	{
		this.client = client;
	}

	/**
	 * An empty queue schedules nothing; the manager is asked for a flush only when at least one
	 * message is waiting.
	 */
	void requestFlush()
	{
		if (messageQueue.size() > 0)
		{
			manager.scheduleFlush(this);
		}
	}

	/**
	 * Copies nine fields into the existing ClientInfo instead of replacing it, so the final
	 * clientInfo field keeps its instance. The idle, open-solution and login timestamps set by the
	 * mark methods are not among the copied fields.
	 */
	void updateClientInfo(ClientInfo info)
	{
		clientInfo.setClientId(info.getClientId());
		clientInfo.setInfos(info.getInfos());
		clientInfo.setHostIdentifier(info.getHostIdentifier());
		clientInfo.setHostName(info.getHostName());
		clientInfo.setHostAddress(info.getHostAddress());
		clientInfo.setUserUid(info.getUserUid());
		clientInfo.setUserName(info.getUserName());
		clientInfo.setOpenSolutionId(info.getOpenSolutionId());
		clientInfo.setTimeZone(info.getTimeZone());
	}

	/*
	 * ################### CLIENT METHODES #################################
	 */

	static final Integer alertMessage = new Integer(0);
	/**
	 * These codes are the first element of each message. flushMessageQueue compares them with
	 * equals, so only their numeric values matter.
	 */
	static final Integer closeSolutionMessage = new Integer(3);
	static final Integer shutDownMessage = new Integer(4);
	static final Integer dataChangeMessage = new Integer(5);
	static final Integer flushCacheMessage = new Integer(6);
	static final Integer isAliveMessage = new Integer(7);
	static final Integer activateSolutionMessage = new Integer(8);

	public void activateSolutionMethod(String methodName, StartupArgumentsScope startupArgs)
	{
		// Layout: code, method name, startup arguments; flushMessageQueue reads index 1 as a
		// String and index 2 as a StartupArgumentsScope.
		handOffMessage(new Object[] { activateSolutionMessage, methodName, startupArgs });
	}

	public int getOpenSolutionID()
	{
		return clientInfo.getOpenSolutionId();
	}

	void setOpenSolutionId(int id)
	{
		clientInfo.setOpenSolutionId(id);
	}

	public void alert(String txt)
	{
		handOffMessage(new Object[] { alertMessage, txt });
	}

	public void closeSolution()
	{
		handOffMessage(new Object[] { closeSolutionMessage });
	}

	public void shutDown()
	{
		handOffMessage(new Object[] { shutDownMessage });
	}

	public void notifyDataChange(String serverURL, String tableName, IDataSet pks, int action, Object[] values)
	{
		// Layout: code, server URL, table name, pks wrapped in ThinIDataSetCopy or null, boxed
		// action, values. flushMessageQueue reads these positions by index, so the order must not
		// change.
		handOffMessage(new Object[] { dataChangeMessage, serverURL, tableName, pks != null ? new ThinIDataSetCopy(pks) : null, new Integer(action), values });
	}

	public void flushCachedDatabaseData(String dataSource)
	{
		handOffMessage(new Object[] { flushCacheMessage, dataSource });
	}

	void sendIsAliveCheck()
	{
		// The probe reaches the client only on the next flush, like every other message.
		handOffMessage(new Object[] { isAliveMessage });
	}

	/**
	 * Sends all queued messages to the client while it is set.
	 * @throws RemoteException
	 */
	void flushMessageQueue() throws RemoteException
	{
		// Enforces a 500 ms gap since flushTimestamp. Example: if the last flush was 200 ms ago,
		// the thread sleeps 300 ms. At 500 ms or more, or with a timestamp in the future, there is
		// no wait. An interrupt only shortens the sleep.
		synchronized (flushTimestampLock)
		{
			long delay = System.currentTimeMillis() - flushTimestamp;
			if (delay > 0) // only if in the past
			{
				if (delay < 500) // max 500ms delay
				{
					if (Debug.tracing()) Debug.trace(ClientProxy.lookupStrings[0] + clientInfo.getClientId() + ClientProxy.lookupStrings[1] + delay);
					try
					{
						Thread.sleep(500 - delay);
					}
					catch (InterruptedException e)
					{
						// ignore if sleep broke
					}
				}
			}
		}

		// Called after the wait and before flushLock is taken, so it runs even if another flush
		// currently holds the lock.
		manager.prepareFlush(this);

		synchronized (flushLock)
		{
			boolean doneAny = false;
			try
			{
				// Ends when the queue is empty or the client has been cleared; undelivered
				// messages stay queued for a later flush.
				while (messageQueue.size() > 0 && client != null)
				{
					// The head is read but not removed, so if a client call throws RemoteException
					// the message stays first and the exception leaves the method.
					Object[] message = (Object[])messageQueue.get(0);
					Integer action = (Integer)message[0];

					IUserClient selectedClient = client; // the client field is volatile, work on a local copy
					if (selectedClient != null)
					{
						if (alertMessage.equals(action))
							selectedClient.alert((String)message[1]);
						else if (closeSolutionMessage.equals(action))
							selectedClient.closeSolution();
						else if (dataChangeMessage.equals(action))
						{
							Object pks = message[3];
							// Merging is tried only when the head carries action 3 and more
							// messages follow. Example: the head has rows for keys A and B, and a
							// later matching message has rows B2 and C. The later message is
							// removed, and the result holds A, the head's B, and C.
							if (messageQueue.size() > 1 && ((Integer)message[4]).intValue() == 3)
							{
								String serverName = (String)message[1];
								String tableName = (String)message[2];

								// multiple updates on the same table can be merged, remove older ones
								Map<String, Object[]> hashedLastRows = new HashMap<String, Object[]>();

								// Matches need the data-change code, action 3 and the same server
								// and table. Each match adds its rows keyed by
								// RowManager.createPKHashKey, with later matches overwriting
								// earlier ones for a key, and is then removed; i is decremented so
								// the message that shifts into slot i is not skipped.
								for (int i = 1; i < messageQueue.size(); i++)
								{
									Object[] otherMsg = (Object[])messageQueue.get(i);
									if (dataChangeMessage.equals(otherMsg[0]) && ((Integer)otherMsg[4]).intValue() == 3 &&
										otherMsg[1].equals(serverName) && otherMsg[2].equals(tableName))
									{
										// same table update
										ThinIDataSetCopy otherSet = ((ThinIDataSetCopy)otherMsg[3]);
										for (Object[] olderRow : otherSet.getRows())
										{
											// remember the last row per pk
											hashedLastRows.put(RowManager.createPKHashKey(olderRow), olderRow);
										}
										messageQueue.remove(i); // remove older
										i--;
									}
								}
								if (hashedLastRows.size() > 0)
								{
									ThinIDataSetCopy pksSet = (ThinIDataSetCopy)message[3];

									List<Object[]> pksSetRows = pksSet.getRows();
									// The head's rows are put last, so for a key present in both
									// places the head's row replaces the merged-in one.
									for (Object[] pkrow : pksSetRows)
									{
										hashedLastRows.put(RowManager.createPKHashKey(pkrow), pkrow);
									}

									// recreate the dataset from the merged rows
									BufferedDataSet mergedSet = new BufferedDataSet(pksSet.getColumnNames(), pksSet.getColumnTypes());
									// HashMap values come back in no defined order, so the merged
									// set need not keep the original row order.
									for (Object[] pkrow : hashedLastRows.values())
									{
										mergedSet.addRow(pkrow);
									}
									pks = mergedSet;
								}

								// pks is still the original wrapper when no later message matched,
								// so it is converted the same way as in the non-merging branch.
								if (pks == message[3]) // no other updates were merged
								{
									pks = ((ThinIDataSetCopy)pks).toBufferedDataSet(); // send a fresh copy of the dataset
								}
							}
							else if (message[3] instanceof ThinIDataSetCopy)
							{
								pks = ((ThinIDataSetCopy)message[3]).toBufferedDataSet(); // send a fresh copy of the dataset
							}
							// Every data-change message passes through here, merged or not, with
							// the action unboxed from index 4.
							selectedClient.notifyDataChange((String)message[1], (String)message[2], (IDataSet)pks, (Integer)message[4], (Object[])message[5]);
						}
						else if (flushCacheMessage.equals(action))
							selectedClient.flushCachedDatabaseData((String)message[1]);
						else if (activateSolutionMessage.equals(action))
							selectedClient.activateSolutionMethod((String)message[1], (StartupArgumentsScope)message[2]);
						else if (isAliveMessage.equals(action))
							selectedClient.isAlive();
						else if (shutDownMessage.equals(action))
						{
							selectedClient.shutDown();
							// After the shutdown call returned, the proxy is passed to the manager
							// for removal with lookupStrings[2] as the reason and 180000 as the
							// last argument.
							manager.scheduleRemoval(this, ClientProxy.lookupStrings[2], 180000);
						}
						// Reached for any code, including one matching no branch, so an unknown
						// message is dropped without any delivery.
						messageQueue.remove(0);
						doneAny = true;
					}
				}
			}
			finally
			{
				// Runs even when a delivery threw, so deliveries that succeeded earlier in this
				// pass still refresh the activity timestamp.
				if (doneAny) updateActivityTimestamp();
			}
		}
	}

	/**
	 * Three text constants: the first two frame the delay trace message, and the third is the
	 * removal reason used on shutdown.
	 */
	private static final String[] lookupStrings;

	static
	{
		// Each constant comes from the same loop, which XORs every character with one of five
		// values chosen by its index modulo 5 and then interns the result.
		int lookupIndex = 0;
		final String[] lookups = new String[3];
		String tmp;
		tmp = "".intern();
		char[] chars = tmp.toCharArray();
		for (int index = 0, len = chars.length; index < len; index++)
		{
			switch (index % 5)
			{
				case 0 :
					chars[index] ^= 81;
					break;
				case 1 :
					chars[index] ^= 119;
					break;
				case 2 :
					chars[index] ^= 76;
					break;
				case 3 :
					chars[index] ^= 76;
					break;
				default :
					chars[index] ^= 115;
					break;
			}
		}
		lookups[lookupIndex++] = new String(chars).intern();
		tmp = "".intern();
		chars = tmp.toCharArray();
		for (int index = 0, len = chars.length; index < len; index++)
		{
			switch (index % 5)
			{
				case 0 :
					chars[index] ^= 81;
					break;
				case 1 :
					chars[index] ^= 119;
					break;
				case 2 :
					chars[index] ^= 76;
					break;
				case 3 :
					chars[index] ^= 76;
					break;
				default :
					chars[index] ^= 115;
					break;
			}
		}
		lookups[lookupIndex++] = new String(chars).intern();
		tmp = "".intern();
		chars = tmp.toCharArray();
		for (int index = 0, len = chars.length; index < len; index++)
		{
			switch (index % 5)
			{
				case 0 :
					chars[index] ^= 81;
					break;
				case 1 :
					chars[index] ^= 119;
					break;
				case 2 :
					chars[index] ^= 76;
					break;
				case 3 :
					chars[index] ^= 76;
					break;
				default :
					chars[index] ^= 115;
					break;
			}
		}
		lookups[lookupIndex++] = new String(chars).intern();
		lookupStrings = lookups;
	}

	/*
	 * ################### HANDLING #################################
	 */

	void handOffMessage(Object[] message)
	{
		// Leaves messageQueue untouched; the message goes to the pre-queue handler together with
		// the server id and this proxy.
		preQueueHandler.enqueue(serverInfo.getServerId(), this, message);
	}

	void queueMessage(Object[] message)
	{
		// Appending at the tail keeps flush order equal to arrival order. The manager is notified
		// after the add, so the message is already visible to it.
		messageQueue.add(message);
		manager.messageQueued(this);
	}

	boolean isMessageQueueEmpty()
	{
		// Only a snapshot: other threads may add or remove messages right after this returns.
		return messageQueue.isEmpty();
	}


	/*
	 * ################## TIMESTAMPS #################################
	 */

	@TerracottaAutolockRead
	public long getActivityTimestamp()
	{
		synchronized (activityTimestampLock)
		{
			return activityTimestamp;
		}
	}

	@TerracottaAutolockWrite
	void updateActivityTimestamp()
	{
		// Uses the same lock as getActivityTimestamp, so readers never see a partly written long
		// value.
		synchronized (activityTimestampLock)
		{
			this.activityTimestamp = System.currentTimeMillis();
		}
	}

	void markIdle()
	{
		// The mark methods stamp the current time into ClientInfo, not into this proxy's own
		// timestamp fields.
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
			this.flushTimestamp = System.currentTimeMillis();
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
			this.retryDelay = delay;
		}
	}

	long getQueueTimestamp()
	{
		synchronized (queueTimestampLock)
		{
			return queueTimestamp;
		}
	}

	void setQueueTimestamp(long ts)
	{
		synchronized (queueTimestampLock)
		{
			this.queueTimestamp = ts;
		}
	}


	/*
	 * ############### LIFECYCLE ################################
	 */

	void clearClient()
	{
		// A running flush loop stops at its next null check; queued messages are kept.
		client = null;
	}

	public boolean isAlive()
	{
		// Only reports whether a client reference is set; it does not contact the client.
		return hasClient();
	}

	boolean hasClient()
	{
		if (client != null) return true;
		return false;
	}
}
