/*
 * Buffers messages for one remote user client and delivers them in order. The public calls such as
 * alert, closeSolution and notifyDataChange each build an Object[] with a type tag at index 0 and
 * send it through the pre-queue handler. queueMessage appends the message to messageQueue and
 * tells the manager. flushMessages later drains the queue under flushLock, calling the matching
 * IUserClient method for each message and merging queued table-refresh notifications. Each
 * timestamp has its own lock: ActivityComparator orders proxies by the flush timestamp,
 * LastAccessComparator by the queue timestamp, and ClientPurgeTask checks the activity timestamp.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.BufferedDataSet;
import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.ClientMessagePreQueueHandler;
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

@TerracottaInstrumentedClass
public class ClientProxy implements IClientInternal
{
	/*
	 * _____________________________________________________________ Declaration of the message types and the message arguments
	 */
	static final Integer	alertMessageType			= new Integer(0);
	/**
	 * Type tags at index 0 of each queued Object[]; flushMessages compares them with equals, so
	 * the int value counts, not the Integer instance.
	 */
	static final Integer	closeSolutionType			= new Integer(3);
	static final Integer	shutDownType				= new Integer(4);
	static final Integer	notifyDataChangeType		= new Integer(5);
	static final Integer	flushCachedDataType			= new Integer(6);
	static final Integer	isAliveType					= new Integer(7);
	static final Integer	activateSolutionType		= new Integer(8);

	/*
	 * _____________________________________________________________ Declaration of the public members
	 */

	@TerracottaAutolockRead
	public long getActivityTimestamp()
	{
		// Read under the same lock that updateActivityTimestamp writes under, so readers on other
		// threads see the latest value.
		synchronized (activityLock)
		{
			return activityTimestamp;
		}
	}

	/*
	 * _____________________________________________________________ Declaration and definition of the private instance members
	 */

	@TerracottaTransient
	private final Object									flushLock					= new Object();

	/**
	 * Time of the last flush that delivered at least one message; it stays 0 until then, so a
	 * proxy that never got a message and lost its client is older than any purge limit in
	 * ClientPurgeTask.
	 */
	private long											activityTimestamp			= 0;
	private final Object									activityLock				= new Object();

	@TerracottaTransient
	private final ClientManager								manager;

	@TerracottaTransient
	private volatile IUserClient							client;

	/**
	 * The synchronized list makes each single add, get or remove atomic; queueMessage only
	 * appends, so while flushLock serializes flushes the message at index 0 stays the one being
	 * delivered.
	 */
	@TerracottaTransient
	private final List<Object[]>							messageQueue				= Collections.synchronizedList(new ArrayList<Object[]>());
	/**
	 * Set through updateFlushTimestamp; flushMessages uses it to space flushes and
	 * ActivityComparator orders proxies by it.
	 */
	@TerracottaTransient
	private long											flushTimestamp				= 0;
	@TerracottaTransient
	private final Object									flushTimestampLock			= new Object();
	@TerracottaTransient
	private long											retryDelay					= 0;
	@TerracottaTransient
	private final Object									retryDelayLock				= new Object();
	/**
	 * Ordering key for LastAccessComparator, written through setQueueTimestamp or
	 * setNextAttemptTime.
	 */
	@TerracottaTransient
	private long											queueTimestamp				= 0;
	@TerracottaTransient
	private final Object									queueTimestampLock			= new Object();
	@TerracottaTransient
	private boolean											local;

	private final ClientInfo								clientInfo;
	private final ClientMessagePreQueueHandler				preQueueHandler;
	private final ServerIdentity							serverInfo;

	/**
	 * Holds a new ClientInfo built from ci rather than ci itself, so updateClientInfo and the
	 * timestamp setters change only this proxy's instance.
	 */
	ClientProxy(ClientManager manager, IUserClient client, ClientInfo ci, ClientMessagePreQueueHandler clientMessagePreQueueHandler)
	{
		this.manager = manager;
		this.client = client;
		this.preQueueHandler = clientMessagePreQueueHandler;

		this.serverInfo = manager.getServerManager();
		this.clientInfo = new ClientInfo(ci);
	}

	/*
	 * _____________________________________________________________ Public methods that already manage multiple-access on the instance
	 */

	public ServerIdentity getServerInfo()
	{
		return this.serverInfo;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	void setClient(IUserClient client)
	{
		this.client = client;
	}

	/**
	 * Hands the proxy to the manager only when something is queued; with an empty queue there is
	 * nothing to deliver.
	 */
	void scheduleFlush()
	{
		if (messageQueue.size() > 0)
		{
			manager.releaseClient(this);
		}
	}

	/**
	 * Sets the fields one at a time on the existing ClientInfo instead of replacing it, so callers
	 * that already hold getClientInfo() see the new values.
	 */
	void updateClientInfo(ClientInfo updateInfo)
	{
		clientInfo.setClientId(updateInfo.getClientId());
		clientInfo.setInfos(updateInfo.getInfos());
		clientInfo.setHostIdentifier(updateInfo.getHostIdentifier());
		clientInfo.setHostName(updateInfo.getHostName());
		clientInfo.setHostAddress(updateInfo.getHostAddress());
		clientInfo.setUserUid(updateInfo.getUserUid());
		clientInfo.setUserName(updateInfo.getUserName());
		clientInfo.setOpenSolutionTimestamp(updateInfo.getOpenSolutionTimestamp());
		clientInfo.setOpenSolutionId(updateInfo.getOpenSolutionId());
		try
		{
			// The release number comes from the running server's local repository; with no
			// repository or no metadata for the solution it keeps its previous value. A
			// RepositoryException is only logged, and the time zone below is still set.
			IRepository repository = ((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository();
			if (repository != null)
			{
				RootObjectMetaData rootMeta = repository.getRootObjectMetaData(updateInfo.getOpenSolutionId());
				if (rootMeta != null)
				{
					clientInfo.setSolutionReleaseNumber(rootMeta.getActiveRelease());
				}
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(e);
		}
		clientInfo.setTimeZone(updateInfo.getTimeZone());
	}

	public void setLocal(boolean local)
	{
		this.local = local;
	}

	public boolean isLocal()
	{
		return local;
	}

	/*
	 * _____________________________________________________________IClientHost MANAGMENT INTERFACE
	 */

	public void activateSolutionMethod(String method, StartupArguments argumentsArray)
	{
		dispatchMessage(new Object[] { activateSolutionType, method, argumentsArray });
	}

	public int getOpenSolutionID()
	{
		return clientInfo.getOpenSolutionId();
	}

	private static final String[] strings = { decode(""), decode(""), decode("") };

	// XOR-decodes an obfuscated message string
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 125;
					break;
				case 1 :
					key = 88;
					break;
				case 2 :
					key = 49;
					break;
				case 3 :
					key = 63;
					break;
				default :
					key = 38;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	void setOpenSolutionID(int openSolutionId)
	{
		clientInfo.setOpenSolutionId(openSolutionId);
	}

	void setSolutionReleaseNumber(int solutionReleaseNumber)
	{
		clientInfo.setSolutionReleaseNumber(solutionReleaseNumber);
	}

	public void alert(String message)
	{
		dispatchMessage(new Object[] { alertMessageType, message });
	}

	public void closeSolution()
	{
		dispatchMessage(new Object[] { closeSolutionType });
	}

	public void shutDown()
	{
		dispatchMessage(new Object[] { shutDownType });
	}

	public void notifyDataChange(String server, String table, IDataSet refresh, int action, Object[] pks)
	{
		// Index layout read by flushMessages: 1 server, 2 table, 3 data set (a ThinIDataSetCopy,
		// or null when refresh is null), 4 action, 5 pks.
		dispatchMessage(new Object[] { notifyDataChangeType, server, table, refresh instanceof IDataSet ? new ThinIDataSetCopy(refresh) : null,
				new Integer(action), pks });
	}

	public void flushCachedDatabaseData(String name)
	{
		dispatchMessage(new Object[] { flushCachedDataType, name });
	}

	void sendAliveCheck()
	{
		dispatchMessage(new Object[] { isAliveType });
	}

	/**
	 * Keeps flushes at least flushLimitTime apart: with the last flush 200 ms ago, FlushTime is
	 * 200 and the thread sleeps 300 ms. When flushTimestamp is 0 the difference is large and there
	 * is no wait. The sleep holds flushTimestampLock, so getFlushTimestamp callers wait too, and
	 * an interrupt ends the sleep early.
	 */
	void flushMessages() throws RemoteException
	{
		long flushLimitTime = 500;
		synchronized (flushTimestampLock)
		{
			long FlushTime = System.currentTimeMillis() - flushTimestamp;
			if (FlushTime > 0 && FlushTime < flushLimitTime)
			{
				if (Debug.tracing()) Debug.trace(strings[0] + this.clientInfo.getClientId() + strings[1] + FlushTime);
				try
				{
					Thread.sleep(flushLimitTime - FlushTime);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		manager.trackClient(this);

		// only allow one messageQueue flush at a time.
		boolean messageSent = false;
		synchronized (flushLock) // MUST lock so no no thread is manipulating the contents
		{
			try
			{
				// Stops when the queue is empty or the client has been cleared; any undelivered
				// messages stay queued for a later flush.
				while (!(messageQueue.size() <= 0 || client == null))
				{
					Object[] messageArgs = messageQueue.get(0);

					Integer msgType = (Integer) messageArgs[0];

					// The volatile field is read once so the calls below use one client; if
					// clearClient runs in between, the null check skips this pass and the loop
					// condition then ends it.
					IUserClient retryClient = client;
					if (retryClient != null)
					{
						if (alertMessageType.equals(msgType))
						{
							retryClient.alert((String) messageArgs[1]);
						}
						if (closeSolutionType.equals(msgType))
						{
							retryClient.closeSolution();
						}
						if (notifyDataChangeType.equals(msgType))
						{
							Object dataSet = messageArgs[3];
							// Merging applies only to action 3 notifications while other messages
							// wait behind this one; other actions go out alone.
							if (messageQueue.size() > 1 && ((Integer) messageArgs[4]).intValue() == 3)
							{
								String server = (String) messageArgs[1];
								String table = (String) messageArgs[2];
								// we have at least the current message in the messageQueue.
								// run through the list and if the server and table match those of the current message -> merge
								HashMap<String, Object[]> table_data = new HashMap<String, Object[]>(); // pkhash -> Array with values
								// Later action 3 notifications for the same server and table are
								// taken out of the queue and their rows gathered by primary-key
								// hash; i-- keeps the index on the element that shifted down after
								// remove(i).
								for (int i = 1; i < messageQueue.size(); i++)
								{
									Object[] mergeMessage = messageQueue.get(i);
									if (notifyDataChangeType.equals(mergeMessage[0]) && ((Integer) mergeMessage[4]).intValue() == 3 &&
										mergeMessage[1].equals(server) && mergeMessage[2].equals(table))
									{
										for (Object[] row : ((ThinIDataSetCopy) mergeMessage[3]).getRows())
										{
											table_data.put(RowManager.createPKHashKey(row), row);
										}
										messageQueue.remove(i);
										i--;
									}
								}
								// The head message's rows are added to the same map, so each key
								// gives one row. For example, head rows with keys A and B plus a
								// later message with keys B and C yield three rows. They come out
								// in HashMap order, not queue order.
								if (table_data.size() > 0)
								{
									// rows were merged into table_data -> create dataset
									ThinIDataSetCopy thinCopy = (ThinIDataSetCopy) messageArgs[3];
									BufferedDataSet bds = new BufferedDataSet(thinCopy.getColumnNames(), thinCopy.getColumnTypes());
									Iterator<Object[]> it = thinCopy.getRows().iterator();
									while (it.hasNext())
									{
										Object[] current = it.next();
										table_data.put(RowManager.createPKHashKey(current), current);
									}
									Iterator<Object[]> it2 = table_data.values().iterator();
									while (it2.hasNext())
									{
										Object[] current = it2.next();
										bds.addRow(current);
									}
									dataSet = bds;
								}
								else
								{
									// No other matching notification was queued, so only the head
									// message's copy is turned into a full data set.
									dataSet = ((ThinIDataSetCopy) messageArgs[3]).toBufferedDataSet();
								}
							}
							else
							{
								// A null data set stays null and is passed to the client as such.
								if (messageArgs[3] instanceof ThinIDataSetCopy)
								{
									dataSet = ((ThinIDataSetCopy) messageArgs[3]).toBufferedDataSet();
								}
							}
							retryClient.notifyDataChange((String) messageArgs[1], (String) messageArgs[2], (IDataSet) dataSet, (Integer) messageArgs[4],
								(Object[]) messageArgs[5]);
						}
						if (flushCachedDataType.equals(msgType))
						{
							retryClient.flushCachedDatabaseData((String) messageArgs[1]);
						}

						if (activateSolutionType.equals(msgType))
						{
							retryClient.activateSolutionMethod((String) messageArgs[1], (StartupArguments) messageArgs[2]);
						}

						if (isAliveType.equals(msgType))
						{
							retryClient.isAlive();
						}

						if (shutDownType.equals(msgType))
						{
							retryClient.shutDown();
							manager.scheduleDisconnect(this, strings[2], 180000); // remove the client if it didn't disconnect in time. 3 minutes
						}

						// The head is removed only after the client call returns; a
						// RemoteException leaves it at index 0 so the next flush sends it again.
						messageQueue.remove(0);
						messageSent = true;
					}
				}
			}
			finally
			{
				// Runs even when a later message threw, so activity is still recorded if earlier
				// messages reached the client.
				if (messageSent)
				{
					this.updateActivityTimestamp();
				}
			}
		} // end lock
	}

	/*
	 * _____________________________________________________________ Internal MANAGMENT methods
	 */

	void dispatchMessage(Object[] args)
	{
		// Goes through the pre-queue handler together with this server's id rather than straight
		// into messageQueue; queueMessage is the method that appends.
		preQueueHandler.enqueue(serverInfo.getServerId(), this, args);
	}

	public void queueMessage(Object[] args)
	{
		messageQueue.add(args);
		// The manager is told after the append so that the proxy it sees already has the message
		// queued.
		manager.refreshClient(this);
	}

	boolean isQueueEmpty()
	{
		return messageQueue.isEmpty();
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

	/**
	 * Each of these fields has its own lock, so reading one does not wait on another. The
	 * exception is that getFlushTimestamp blocks while flushMessages sleeps under
	 * flushTimestampLock.
	 */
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

	void setRetryDelay(long arg)
	{
		synchronized (retryDelayLock)
		{
			retryDelay = arg;
		}
	}

	long getQueueTimestamp()
	{
		synchronized (queueTimestampLock)
		{
			return queueTimestamp;
		}
	}

	void setQueueTimestamp(long arg)
	{
		synchronized (queueTimestampLock)
		{
			queueTimestamp = arg;
		}
	}

	/**
	 * After this hasClient, isAlive and isConnected return false and flushMessages delivers
	 * nothing; the queued messages are kept.
	 */
	void clearClient()
	{
		client = null;
	}

	public boolean isAlive()
	{
		return hasClient();
	}

	boolean hasClient()
	{
		return client != null;
	}

	boolean isConnected()
	{
		return hasClient();
	}

	/**
	 * Contacts the client: sends it the queued messages.
	 */
	void ping() throws RemoteException
	{
		flushMessages();
	}

	/**
	 * Sets the time the message queue of this client is due next (0 when it is not queued).
	 */
	void setNextAttemptTime(long time)
	{
		setQueueTimestamp(time);
	}

	/**
	 * @return the time of the last activity of the client
	 */
	public long getLastAccessedTime() throws RemoteException
	{
		return getActivityTimestamp();
	}

	public String getClientStatusLine() throws RemoteException
	{
		// Reads the volatile field once so that a clear between the null check and the call cannot
		// cause a NullPointerException.
		IUserClient c = client;
		return c == null ? null : c.getClientStatusLine();
	}

}
