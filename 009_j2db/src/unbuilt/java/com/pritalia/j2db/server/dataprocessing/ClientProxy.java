package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.dataprocessing.RowManager;
import com.pritalia.j2db.dataprocessing.ThinIDataSetCopy;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaTransient;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ServerIdentity;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IClientInternal;
import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This is a proxy to the actual client, with knowledge data/activity timestamps
 * 
 */
@TerracottaInstrumentedClass
public class ClientProxy implements IClientInternal
{
	final static Integer MSG_ALERT = new Integer(0);
	final static Integer MSG_CLOSE_SOLUTION = new Integer(3);
	final static Integer MSG_SHUT_DOWN = new Integer(4);
	final static Integer MSG_NOTIFY_DATA_CHANGE = new Integer(5);
	final static Integer MSG_FLUSH_CACHED_DATA = new Integer(6);
	final static Integer MSG_IS_ALIVE = new Integer(7);
	final static Integer MSG_ACTIVATE_SOLUTION = new Integer(8);

	/**
	 * Built once when the class loads; index 2 and index 0 wrap the client id in the flush trace
	 * message, and index 1 is passed to scheduleClientClose after a shutdown.
	 */
	private static final String[] STRINGS = { decode(""), decode(""), decode("") };

	@TerracottaTransient
	private final ClientManager manager;

	private final ClientMessagePreQueueHandler preQueueHandler;
	private final ServerIdentity serverInfo;
	private final ClientInfo clientInfo;
	@TerracottaTransient
	private volatile IUserClient client;
	@TerracottaTransient
	private final Object flushLock = new Object();
	/**
	 * Each entry is a message array whose element 0 is the type; only flushMessageQueue removes
	 * entries, and only after the client call for that entry has returned.
	 */
	@TerracottaTransient
	private final List<Object[]> messageQueue = Collections.synchronizedList(new ArrayList<Object[]>());
	@TerracottaTransient
	private long flushTimestamp = 0;//milliseconds
	@TerracottaTransient
	private final Object flushTimestampLock = new Object();
	@TerracottaTransient
	private long retryDelay = 0;
	@TerracottaTransient
	private final Object retryDelayLock = new Object();
	@TerracottaTransient
	private long queueTimestamp = 0;//milliseconds
	@TerracottaTransient
	private final Object queueTimestampLock = new Object();
	@TerracottaTransient
	private boolean local;
	private long activityTimestamp = 0;//milliseconds
	private final Object activityLock = new Object();

	/**
	 * Builds its own ClientInfo from the given one, so updateClientInfo and the timestamp setters
	 * write to the proxy's instance.
	 */
	ClientProxy(ClientManager cmgr, IUserClient clientImpl, ClientInfo info, ClientMessagePreQueueHandler cmpqh)
	{
		manager = cmgr;
		client = clientImpl;
		preQueueHandler = cmpqh;
		serverInfo = cmgr.getServerManager();
		clientInfo = new ClientInfo(info);
	}

	/**
	 * Decodes a string stored XOR-ed with a rotating five-character key.
	 */
	private static String decode(String encoded)
	{
		// Each char is XOR-ed with a key chosen by its position mod 5; for example the char at
		// index 7 uses case 2 and is XOR-ed with 32, and an empty input gives an empty string.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 117;
					break;
				case 1 :
					key = 46;
					break;
				case 2 :
					key = 32;
					break;
				case 3 :
					key = 69;
					break;
				default :
					key = 114;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ServerIdentity getServerInfo()
	{
		return serverInfo;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	void setClient(IUserClient aclient)
	{
		client = aclient;
	}

	void scheduleFlush()
	{
		// The manager is only asked to refresh when there is something to deliver.
		if (messageQueue.size() > 0)
		{
			manager.refreshClient(this);
		}
	}

	void updateClientInfo(ClientInfo info)
	{
		clientInfo.setClientId(info.getClientId());
		clientInfo.setInfos(info.getInfos());
		clientInfo.setHostIdentifier(info.getHostIdentifier());
		clientInfo.setHostName(info.getHostName());
		clientInfo.setHostAddress(info.getHostAddress());

		clientInfo.setUserUid(info.getUserUid());
		clientInfo.setUserName(info.getUserName());

		clientInfo.setOpenSolutionTimestamp(info.getOpenSolutionTimestamp());
		clientInfo.setOpenSolutionId(info.getOpenSolutionId());
		// The release number comes from the local repository; if the lookup fails, the error is
		// logged and the time zone below is still copied.
		try
		{
			IRepository repo = ((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository();
			if (repo != null)
			{
				RootObjectMetaData solutionMetaData = repo.getRootObjectMetaData(info.getOpenSolutionId());
				if (solutionMetaData != null) clientInfo.setSolutionReleaseNumber(solutionMetaData.getActiveRelease());
			}
		}
		catch (RemoteException e)
		{
			Debug.error(e);
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}

		clientInfo.setTimeZone(info.getTimeZone());
	}

	public void setLocal(boolean b)
	{
		local = b;
	}

	public boolean isLocal()
	{
		return local;
	}

	public void activateSolutionMethod(String method, StartupArguments arguments)
	{
		preQueueMessage(new Object[] { MSG_ACTIVATE_SOLUTION, method, arguments });
	}

	public int getOpenSolutionID()
	{
		return clientInfo.getOpenSolutionId();
	}

	void setOpenSolutionId(int openSolutionId)
	{
		clientInfo.setOpenSolutionId(openSolutionId);
	}

	void setSolutionReleaseNumber(int releaseNumber)
	{
		clientInfo.setSolutionReleaseNumber(releaseNumber);
	}

	public void alert(String message)
	{
		preQueueMessage(new Object[] { MSG_ALERT, message });
	}

	public void closeSolution()
	{
		preQueueMessage(new Object[] { MSG_CLOSE_SOLUTION });
	}

	public void shutDown()
	{
		preQueueMessage(new Object[] { MSG_SHUT_DOWN });
	}

	public void notifyDataChange(String serverName, String tableName, IDataSet dataSet, int eventtype, Object[] pks)
	{
		// The data set is wrapped in a ThinIDataSetCopy when queued; the layout is [type, server,
		// table, data set or null, event type, pks], and flushMessageQueue reads it by these
		// indexes.
		preQueueMessage(new Object[] { MSG_NOTIFY_DATA_CHANGE, serverName, tableName, (dataSet == null ? null : new ThinIDataSetCopy(dataSet)),
			new Integer(eventtype), pks });
	}

	public void flushCachedDatabaseData(String oldrowManagerGUID)
	{
		preQueueMessage(new Object[] { MSG_FLUSH_CACHED_DATA, oldrowManagerGUID });
	}

	void queueIsAlive()
	{
		preQueueMessage(new Object[] { MSG_IS_ALIVE });
	}

	void flushMessageQueue() throws RemoteException
	{
		synchronized (flushTimestampLock)
		{
			// Spaces flushes at least 500 ms apart: if the last flush was 200 ms ago, diff is 200
			// and the thread sleeps 300 ms. While it sleeps it holds flushTimestampLock, so
			// getFlushTimestamp and updateFlushTimestamp wait too.
			long diff = System.currentTimeMillis() - flushTimestamp;
			if (diff > 0 && diff < 500)
			{
				if (Debug.tracing()) Debug.trace(STRINGS[2] + clientInfo.getClientId() + STRINGS[0] + diff);
				try
				{
					Thread.sleep(500 - diff);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		manager.queueExpiringClient(this);

		synchronized (flushLock)
		{
			boolean flushed = false;
			try
			{
				// Messages go out in queue order, one at a time from the head; if a client call
				// throws, the head stays in the queue and the exception leaves the loop.
				while (messageQueue.size() > 0 && client != null)
				{
					Object[] message = messageQueue.get(0);
					Integer msgType = (Integer)message[0];

					// If clearClient ran after the while test, cl is null, nothing is removed, and
					// the loop ends on its next check of client.
					IUserClient cl = client; //keeps a copy in the stack, so no null
					if (cl != null)
					{
						if (MSG_ALERT.equals(msgType))
						{
							cl.alert((String)message[1]);
						}
						if (MSG_CLOSE_SOLUTION.equals(msgType))
						{
							cl.closeSolution();
						}
						if (MSG_NOTIFY_DATA_CHANGE.equals(msgType))
						{
							// merge the rows of later queued notifyDataChange calls for the same table into this call
							Object dataset = message[3];
							// Merging is only done for event type 3 when more messages are
							// waiting; later type-3 notices for the same data source and table are
							// removed from the queue and their rows are folded into this one call.
							if (messageQueue.size() > 1 && ((Integer)message[4]).intValue() == 3)
							{
								String dataSource = (String)message[1];
								String tableName = (String)message[2];
								HashMap<Object, Object[]> pks = new HashMap<Object, Object[]>();
								for (int i = 1; i < messageQueue.size(); i++)
								{
									Object[] nextMessage = messageQueue.get(i);
									if (MSG_NOTIFY_DATA_CHANGE.equals(nextMessage[0]) && ((Integer)nextMessage[4]).intValue() == 3)
									{
										if (nextMessage[1].equals(dataSource) && nextMessage[2].equals(tableName))
										{
											Iterator<Object[]> it = ((ThinIDataSetCopy)nextMessage[3]).getRows().iterator();
											while (it.hasNext())
											{
												Object[] row = it.next();
												pks.put(RowManager.createPKHashKey(row), row);
											}
											messageQueue.remove(i);
											// Moving i back keeps the loop on the element that
											// shifted into the removed slot.
											i--;
										}
									}
								}
								if (pks.size() > 0)
								{
									ThinIDataSetCopy inDs = (ThinIDataSetCopy)message[3];
									Iterator<Object[]> it = inDs.getRows().iterator();
									while (it.hasNext())
									{
										Object[] row = it.next();
										// The head message's rows are put last, so where a later
										// notice has a row with the same primary-key hash, the
										// head message's row wins.
										pks.put(RowManager.createPKHashKey(row), row);
									}
									BufferedDataSet outDs = new BufferedDataSet(inDs.getColumnNames(), inDs.getColumnTypes());
									// Rows come out in HashMap order, not in their queued order.
									Iterator<Object[]> rows = pks.values().iterator();
									while (rows.hasNext())
									{
										outDs.addRow(rows.next());
									}
									dataset = outDs;
								}
								else
								{
									dataset = ((ThinIDataSetCopy)message[3]).toBufferedDataSet();
								}
							}
							else
							{
								// Also covers a null data set, which is passed on as null.
								if (message[3] instanceof ThinIDataSetCopy)
								{
									dataset = ((ThinIDataSetCopy)message[3]).toBufferedDataSet();
								}
							}
							cl.notifyDataChange((String)message[1], (String)message[2], (IDataSet)dataset, ((Integer)message[4]).intValue(),
								(Object[])message[5]);
						}
						if (MSG_FLUSH_CACHED_DATA.equals(msgType))
						{
							cl.flushCachedDatabaseData((String)message[1]);
						}
						if (MSG_ACTIVATE_SOLUTION.equals(msgType))
						{
							cl.activateSolutionMethod((String)message[1], (StartupArguments)message[2]);
						}
						if (MSG_IS_ALIVE.equals(msgType))
						{
							cl.isAlive();
						}
						if (MSG_SHUT_DOWN.equals(msgType))
						{
							cl.shutDown();
							// After telling the client to shut down, the manager is asked to close
							// this proxy, with the second STRINGS entry and the value 180000 as
							// arguments.
							manager.scheduleClientClose(this, STRINGS[1], 180000);
						}

						messageQueue.remove(0);
						flushed = true;
					}
				}
			}
			finally
			{
				// The activity time only moves forward when at least one message was actually
				// delivered, even if a later one failed.
				if (flushed)
				{
					updateActivityTimestamp();
				}
			}
		}
	}

	void preQueueMessage(Object[] message)
	{
		// Tags the message with this server's id; the handler decides how the message reaches
		// queueMessage.
		preQueueHandler.preQueueMessage(serverInfo.getServerId(), this, message);
	}

	void queueMessage(Object[] message)
	{
		messageQueue.add(message);
		// Each queued message lets the manager re-check this client's activity.
		manager.checkClientActivity(this);
	}

	boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	@TerracottaAutolockRead
	public long getActivityTimestamp()
	{
		// activityTimestamp is written after flushes from another thread, so reads and writes
		// share activityLock.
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

	void setQueueTimestamp(long timestamp)
	{
		synchronized (queueTimestampLock)
		{
			queueTimestamp = timestamp;
		}
	}

	void clearClient()
	{
		client = null;
	}

	/**
	 * Reports only whether a client reference is attached; no remote call is made.
	 */
	public boolean isAlive()
	{
		return hasClient();
	}

	boolean hasClient()
	{
		return (client != null);
	}

	public String getClientStatusLine() throws RemoteException
	{
		// Returns null without a remote call when no client is attached.
		return (client == null ? null : client.getClientStatusLine());
	}
}
