/*
 * Server-side proxy for one remote client. Each IClient call becomes an Object[] whose index 0 is
 * a MSG_ code and is handed, with the server id, to a ClientMessagePreQueueHandler; enqueue
 * appends messages to a synchronized list and tells the ClientManager. flushMessages waits out the
 * rest of a 500 ms window after the recorded flush time, calls manager.beforeFlush, then under
 * flushLock delivers queued messages head-first to the volatile IUserClient. Data sets travel as
 * ThinIDataSetCopy and become BufferedDataSet at delivery, and data-change messages with action 3
 * for one server and table are folded into one call. Timestamp, retry delay and queue time fields
 * each have their own lock, and a local flag is stored for callers.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaTransient;
import com.pritalia.j2db.server.dataprocessing.ServerInfo;
import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Proxy for a remote client
 */
@TerracottaInstrumentedClass
public class ClientProxy implements IClient
{
	/**
	 * Type codes at index 0 of each message; dispatch uses equals, so values must remain distinct.
	 */
	static final Integer MSG_ALERT = new Integer(0);
	static final Integer MSG_CLOSE_SOLUTION = new Integer(3);
	static final Integer MSG_SHUT_DOWN = new Integer(4);
	static final Integer MSG_DATA_CHANGE = new Integer(5);
	static final Integer MSG_FLUSH_CACHE = new Integer(6);
	static final Integer MSG_IS_ALIVE = new Integer(7);
	static final Integer MSG_ACTIVATE_METHOD = new Integer(8);
	
	@TerracottaTransient
	private final Object flushLock = new Object();
	@TerracottaTransient
	private final ClientManager manager;
	@TerracottaTransient
	private volatile IUserClient client;
	private final ClientInfo clientInfo;
	
    @TerracottaTransient
	private final List<Object[]> messageQueue = Collections.synchronizedList(new ArrayList<Object[]>());
	
    private long activityTimestamp = 0;
	private final Object activityLock = new Object();
	
    @TerracottaTransient
	private long flushTimestamp = 0;
    @TerracottaTransient
	private final Object flushTimestampLock = new Object();

    @TerracottaTransient
	private long retryDelay = 0;
    @TerracottaTransient
	private final Object retryDelayLock = new Object();
	
    @TerracottaTransient
	private long queueTimestamp = 0;
    @TerracottaTransient
	private final Object queueTimestampLock = new Object();
	
	private final ClientMessagePreQueueHandler preQueueHandler;
    @TerracottaTransient
	private boolean local;
	private final ServerInfo serverInfo;

	
	ClientProxy(ClientManager manager, IUserClient client, ClientInfo clientInfo, ClientMessagePreQueueHandler preQueueHandler)
	{

		this.manager = manager;
		this.client = client;
		this.clientInfo = clientInfo;
		this.preQueueHandler = preQueueHandler;
		// Read once at construction; its server id tags every pre-queued message.
		serverInfo = this.manager.getServerInfo();
	}


	public ServerInfo getServerInfo()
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
	
	void scheduleFlushIfQueued()
	{
		// Nothing is scheduled when the queue is empty.
		if (messageQueue.size() > 0)
		{
			manager.scheduleFlush(this);
		}
	}
	
	void updateClientInfo(ClientInfo newClientInfo)
	{
		// Overwrites fields of the existing final ClientInfo, so objects returned by getClientInfo
		// reflect the change.
		clientInfo.setClientId(newClientInfo.getClientId());
		clientInfo.setInfos(newClientInfo.getInfos());
		clientInfo.setHostIdentifier(newClientInfo.getHostIdentifier());
		clientInfo.setHostName(newClientInfo.getHostName());
		clientInfo.setHostAddress(newClientInfo.getHostAddress());
		clientInfo.setUserUid(newClientInfo.getUserUid());
		clientInfo.setUserName(newClientInfo.getUserName());
		clientInfo.setOpenSolutionId(newClientInfo.getOpenSolutionId());
		clientInfo.setTimeZone(newClientInfo.getTimeZone());
	}
	
	public void setLocal(boolean local)
	{
		this.local = local;
	}
	
	public boolean isLocal()
	{
		return local;
	}
		
	public void activateSolutionMethod(String methodName, StartupArguments args)
	{
		enqueueToPreQueue(new Object[] { MSG_ACTIVATE_METHOD, methodName, args});
	}
	
	public int getOpenSolutionID()
	{
		return clientInfo.getOpenSolutionId();
	}

	void setOpenSolutionId(int openSolutionId)
	{
		clientInfo.setOpenSolutionId(openSolutionId);		
	}
	
	public void alert(String message)
	{
		enqueueToPreQueue(new Object[] { MSG_ALERT, message });
	}

	public void closeSolution()
	{
		enqueueToPreQueue(new Object[] { MSG_CLOSE_SOLUTION });
	}

	public void shutDown()
	{
		enqueueToPreQueue(new Object[] { MSG_SHUT_DOWN });
	}

	public void notifyDataChange(String serverName, String tableName, IDataSet pks, int action, Object[] columns)
	{
		// Layout: [code, server, table, ThinIDataSetCopy or null, action as Integer, columns];
		// flushMessages reads these positions.
		enqueueToPreQueue(new Object[] { MSG_DATA_CHANGE, serverName, tableName, pks != null ? new ThinIDataSetCopy(pks) : null, new Integer(action), columns});
	}

	public void flushCachedDatabaseData(String servername)
	{
		enqueueToPreQueue(new Object[] { MSG_FLUSH_CACHE, servername });
	}

	void sendPing()
	{
		enqueueToPreQueue(new Object[] { MSG_IS_ALIVE });
	}

	void flushMessages() throws RemoteException
	{		
		synchronized (flushTimestampLock)
		{
			// Example: a flush recorded 120 ms ago gives t = 120 and a sleep of 380 ms while
			// holding flushTimestampLock; t of 0 or 500 and above skips the wait.
			long t = System.currentTimeMillis() - flushTimestamp;
			if (t > 0 && t < 500)
			{
				if (Debug.tracing())
				{
					Debug.trace(new StringBuilder(decodedStrings[2]).append(clientInfo.getClientId()).append(decodedStrings[1]).append(t).toString());
				}
				try
				{
					Thread.sleep(500 - t);
				}
				catch (InterruptedException ex)
				{
				}
			}
		}
		
		manager.beforeFlush(this);
		
		synchronized (flushLock)
		{
			boolean activity = false;
			try
			{
				// Checked before each message, so clearing the client leaves the remaining
				// messages queued.
				while (messageQueue.size() > 0 && client != null)
				{
					Object[] args = messageQueue.get(0);
					Integer msgId = (Integer)args[0];
					
					// small race condition, when client would be nulled
					IUserClient tmpClient = client;
					// If the client was cleared after the loop check, nothing is removed and the
					// loop condition then ends the drain.
					if (tmpClient != null) 
					{
						if (MSG_ALERT.equals(msgId))
						{
							tmpClient.alert((String)args[1]);
						}
						else if (MSG_CLOSE_SOLUTION.equals(msgId))
						{
							tmpClient.closeSolution();
						}
						else if (MSG_DATA_CHANGE.equals(msgId))
						{
							Object ds = args[3]; // args[3] is of type ThinIDataSetCopy
		
		
							// action 3: reloaded rows, merged with later queued reloads of the same table
                            if (messageQueue.size() > 1 && ((Integer) args[4]).intValue() == 3)
							{
								String server_name = (String)args[1];
								String table_name = (String)args[2];
								// Rows keyed by RowManager.createPKHashKey; e.g. head keys {5,6}
								// and a later matching message with {6,7} give three rows, and the
								// later message leaves the queue.
								HashMap<Object, Object[]> map = new HashMap<Object, Object[]>();
	
								for (int i = 1; i < messageQueue.size(); i++)
								{
									Object[] nextArgs = (Object[]) messageQueue.get(i);
									if (MSG_DATA_CHANGE.equals(nextArgs[0]) && ((Integer) nextArgs[4]).intValue() == 3 &&
										nextArgs[1].equals(server_name) && nextArgs[2].equals(table_name))
									{
										ThinIDataSetCopy pksCopy = ((ThinIDataSetCopy) nextArgs[3]);
										for (Object[] rowData : pksCopy.getRows())
										{
											Object pkHash = RowManager.createPKHashKey(rowData);
											map.put(pkHash, rowData);
										}
										messageQueue.remove(i);
										// Steps back so the element shifted into slot i is
										// examined next instead of skipped.
										i--;
									}
								}
	
								if (map.size() > 0)
								{
									// The head's rows go in last, replacing equal keys from later
									// messages; output rows follow HashMap order and the head's
									// column names and types.
									ThinIDataSetCopy last = (ThinIDataSetCopy) args[3];
									for (Object[] rowData : last.getRows())
									{
										map.put(RowManager.createPKHashKey(rowData), rowData);
									}
									BufferedDataSet newObsolelet = new BufferedDataSet(last.getColumnNames(), last.getColumnTypes());
									for (Object[] rowData : map.values())
									{
										newObsolelet.addRow(rowData);
									}
									ds = newObsolelet;
								}
								else
								{
									// No later message matched, so only the head's copy is
									// converted.
									ds = ((ThinIDataSetCopy) args[3]).toBufferedDataSet();
								}
							}
							else if (ds instanceof ThinIDataSetCopy)
							{
								// Without merging the copy is still converted; a null data set is
								// passed on as null.
								ds = ((ThinIDataSetCopy)ds).toBufferedDataSet();
							}
							tmpClient.notifyDataChange((String)args[1], (String)args[2], (IDataSet)ds, (Integer)args[4], (Object[])args[5]);
						}
						else if (MSG_FLUSH_CACHE.equals(msgId))
						{
							tmpClient.flushCachedDatabaseData((String)args[1]);
						}
						else if (MSG_ACTIVATE_METHOD.equals(msgId))
						{
							tmpClient.activateSolutionMethod((String)args[1], (StartupArguments)args[2]);
						}
						else if (MSG_IS_ALIVE.equals(msgId))
						{
							tmpClient.isAlive();						
						}
						else if (MSG_SHUT_DOWN.equals(msgId))
						{
							tmpClient.shutDown();
							// Scheduled only after shutDown returns without an exception.
							manager.scheduleRemoval(this, decodedStrings[0], 180000);
						}
						
						// Skipped when a remote call throws RemoteException, so that message stays
						// at the head for a later flush.
						messageQueue.remove(0);
	
						activity = true;
					}
				}
			}
			finally
			{
				if (activity)
				{
					// In finally so messages delivered before a failure still update the activity
					// time.
					updateActivityTimestamp();
				}
			}
		}
	}
	
	void enqueueToPreQueue(Object[] args)
	{
		// Goes through the pre-queue handler; enqueue is the method that actually appends to
		// messageQueue.
		preQueueHandler.enqueue(serverInfo.getServerId(), this, args);
	}
	
	void enqueue(Object[] args)
	{
		// Appends before notifying the manager, so the manager always finds the message already
		// queued.
		messageQueue.add(args);
		manager.messageQueued(this);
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
    

	void updateIdleTimestamp()
	{
		clientInfo.setIdleTimestamp(System.currentTimeMillis());
	}

	void updateOpenSolutionTimestamp()
	{
		clientInfo.setOpenSolutionTimestamp(System.currentTimeMillis());
	}
	
	void updateLoginTimestamp()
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

	void setRetryDelay(long retryDelay)
	{
		synchronized (retryDelayLock)
		{
			this.retryDelay = retryDelay;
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
		client = null;
	}

	public boolean isAlive()
	{
		// True whenever a client reference is held; it does not contact the client.
		return hasClient();
	}

	boolean hasClient()
	{
		if (client != null)
		{
			return true;
		}
		return false;
	}



	public static int _flag;
	
	private static final String[] decodedStrings;

	static
	{
		// Fills the strings used in the flush trace text and as an argument to scheduleRemoval.
		String[] decodedStrings0 = new String[3];
		decodedStrings0[0] = decode("");
		decodedStrings0[1] = decode("");
		decodedStrings0[2] = decode("");
		decodedStrings = decodedStrings0;
	}

	// the string constants are stored XOR-ed with a repeating five-value key
	private static String decode(String encoded)
	{
		char[] r0 = encoded.toCharArray();
		for (int k = 0; k < r0.length; ++k)
		{
			int key;
			switch (k % 5)
			{
				case 0:
					key = 3;
					break;
				case 1:
					key = 62;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 73;
					break;
			}
			// The key follows position modulo 5, so every fifth char shares a key; the same XOR
			// undoes the change.
			r0[k] = (char) (r0[k] ^ key);
		}
		// Interned so every equal decoded value is one shared String instance.
		return new String(r0).intern();
	}
}
