/*
 * Tracks connected client sessions: login checks a cap derived from the licensed user count, then
 * registers a ClientSession under a generated id and tells the client store. Sessions also sit in
 * two sorted queues, one by idle order and one by expiry order, each guarded by its own monitor;
 * notifyAll after each change wakes the cleanup and monitor threads that the constructor starts.
 * Closing a client goes through ClientCloseTask, run at once on the task pool or later on a
 * one-thread scheduler. The clients map is guarded by locking the map itself.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.LicenseManager;
import com.pritalia.j2db.util.TaskThreadPool;
import com.pritalia.j2db.util.UUID;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientManager
{
	private static final Log log = LogFactory.getLog(decodeString(decodeChars("")));

	/**
	 * Keys are the ids that login assigns, not the ids that clients send; every access here locks
	 * this map.
	 */
	private final HashMap<String, ClientSession> clients; // id -> session
	/**
	 * TreeSet ordering comes from the comparator, so a session whose idle time changes must be
	 * removed and re-added, as updateIdleState does.
	 */
	private final SortedSet<ClientSession> waitingClients;
	private final SortedSet<ClientSession> expiringClients;

	private final long maxSessionTime;
	/**
	 * Compared against session start plus this value in updateIdleState to decide when an idle
	 * session is closed.
	 */
	private final long idleTimeout;
	private final long graceTime;

	private final TaskThreadPool taskPool;
	private final ScheduledThreadPoolExecutor scheduler;

	private final ClientEventListener clientListener;
	private final ClientStore clientStore;

	private int pendingCount;

	/**
	 * Compared in login against two, one and a half and 1.1 times the licensed count, for web
	 * clients only.
	 */
	private int factor2Limit = 0;
	private int factor15Limit = 0;
	private int factor11Limit = 0;
	/**
	 * Web clients get a cap of 100 times the licensed count in login, as long as none of the
	 * factor checks rejects them.
	 */
	private static final int WEB_CLIENT = 5;

	public ClientManager(SQLEngine engine, int pendingTasks, long idleTimeout, long graceTime, long maxSessionTime, ClientEventListener listener,
		boolean clustered)
	{
		// The store gets this manager before all fields are set, so it must not call back into the
		// manager while it is being built.
		ClientStore tmpStore;
		if (clustered)
		{
			tmpStore = new ClientStore(this, engine);
		}
		else
		{
			tmpStore = new LocalClientStore(this);
		}
		clientStore = tmpStore;
		clients = new HashMap<String, ClientSession>();
		expiringClients = new TreeSet<ClientSession>(new ExpiryOrderComparator());
		waitingClients = new TreeSet<ClientSession>(new IdleOrderComparator());
		this.idleTimeout = idleTimeout;
		this.graceTime = graceTime;
		this.maxSessionTime = maxSessionTime;
		this.clientListener = listener;
		taskPool = new TaskThreadPool(pendingTasks);
		scheduler = new ScheduledThreadPoolExecutor(1);

		// Both threads are daemons, so they don't keep the JVM alive after shutdown.
		Thread cleanup = new Thread(new ClientCleanupTask(), encodedStrings[4]);
		cleanup.setDaemon(true);
		cleanup.start();
		Thread monitor = new Thread(new ClientMonitorTask(), encodedStrings[5]);
		monitor.setDaemon(true);
		monitor.start();

		// Calling run directly executes these tasks inline, during construction, rather than on a
		// thread or the scheduler.
		new QueueSizeSampler().run();
		new HourlyAverageUpdater().run();
		new StaleCheckTask().run();
		new ResetCheckTask().run();
	}

	// result: null -> login failed, [null, FALSE] -> rejected because of the user limit, [clientId, within license] -> OK
	Object[] login(IClient iclient)
	{
		ClientInfo info;
		try
		{
			info = iclient.getClientInfo();
			if (info == null)
			{
				return null;
			}
		}
		catch (RemoteException e)
		{
			log.error(encodedStrings[2] + iclient, e);
			return null;
		}

		String uid = info.getClientId();

		// Cap is the licensed count plus about ten percent, rounded up.
		int max = (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.1));

		// Read before the lock is taken; the cap check inside the synchronized block uses this
		// value, not a fresh size.
		int clientCount = clients.size();

		if (info.getApplicationType() == WEB_CLIENT)
		{
			if (clientCount > max && factor2Limit > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 2.0)))
			{
				return new Object[] { null, Boolean.FALSE };
			}
			else if (clientCount > max && factor15Limit > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.5)))
			{
				return new Object[] { null, Boolean.FALSE };
			}
			else if (clientCount > max && factor11Limit > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.1)))
			{
				return new Object[] { null, Boolean.FALSE };
			}
			// For example, 10 licensed users give web clients a cap of 1000.
			max = (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 100.0));
		}

		ClientSession session = null;
		boolean existing = false;
		boolean registered = false;
		Object[] result;
		try
		{
			synchronized (clients)
			{
				// A known id may always log in again, even above the cap; a new one needs the
				// count below max.
				if (!clients.containsKey(uid) && clientCount >= max)
				{
					return new Object[] { null, Boolean.FALSE };
				}
				// Reconnect: the existing session keeps its id and gets the new info and remote
				// reference; existing makes the finally block call release.
				if ((session = clients.get(uid)) != null)
				{
					session.setClientInfo(info);
					session.setClient(iclient);
					existing = true;
				}
				else
				{
					// while to prevent conflicts of uids... they'll probably aren't any
					while (clients.containsKey(uid = UUID.randomUUID().toString()))
						;

					info.setClientId(uid); // keep the client info id equal to the registered id
					// For a new session the id the client sent is discarded and replaced by a
					// random UUID that is not yet a key; start and init run before the session is
					// put in the map.
					session = new ClientSession(this, iclient, info);
					session.start();
					session.init();
				}

				session.updateLastAccess();
				session.markActive();
				clients.put(uid, session);
				registered = true;
				// The flag compares with the plain licensed count, not the cap: with 10 licensed
				// and 11 sessions, login succeeds but reports FALSE.
				result = new Object[] { uid, new Boolean(clients.size() <= LicenseManager.getMaxUserCount()) };
			}
		}
		finally
		{
			// An early reject return leaves registered false and session null, so nothing below
			// runs; store failures are logged and don't undo the login.
			if (registered)
			{
				try
				{
					clientStore.login(uid);
				}
				catch (Exception e)
				{
					log.error(encodedStrings[3], e);
				}
			}
			if (session != null)
			{
				releaseExpired(session);
				if (existing) session.release();
			}
		}
		return result;
	}

	void scheduleRemoval(String clientID, String reason, int delay)
	{
		ClientCloseTask task = new ClientCloseTask(clientID, reason);

		// A delay of zero or less queues the close on the task pool; otherwise the single
		// scheduler thread runs it after delay milliseconds.
		if (delay <= 0)
		{
			taskPool.addTask(task);
			return;
		}

		scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
	}

	Map<String, ClientSession> getClients()
	{
		synchronized (clients)
		{
			// Shallow copy taken under the lock, so callers can iterate without holding it; the
			// sessions themselves are shared.
			return (Map<String, ClientSession>)clients.clone();
		}
	}

	IClient getClient(String id)
	{
		synchronized (clients)
		{
			return clients.get(id);
		}
	}

	boolean hasClient(String id)
	{
		synchronized (clients)
		{
			return clients.containsKey(id);
		}
	}

	public int getClientCount()
	{
		synchronized (clients)
		{
			return clients.size();
		}
	}

	void broadcast(Object[] args)
	{
		synchronized (clients)
		{
			// Messages are sent while the map lock is held, so a slow send delays every other
			// lookup.
			for (ClientSession client : clients.values())
			{
				client.sendMessage(args);
			}
		}
	}

	protected void deactivateClient(ClientSession clientSession)
	{
		synchronized (waitingClients)
		{
			// An expiry of Long.MAX_VALUE means the session never expires: queued time becomes -1
			// and it is not queued. The nested lock in updateIdleState is reentrant.
			if (clientSession.getExpiry() < Long.MAX_VALUE)
			{
				clientSession.setQueuedTime(0);
				updateIdleState(clientSession);
			}
			else
			{
				clientSession.setQueuedTime(-1);
			}
		}
	}

	protected void updateIdleState(ClientSession clientSession)
	{
		String id = clientSession.getClientInfo().getClientId();
		if (log.isTraceEnabled()) log.trace(encodedStrings[12] + id);
		synchronized (waitingClients)
		{
			// A session not yet queued is added with the current time as its idle time, but only
			// if canBeIdle.
			if (!waitingClients.contains(clientSession))
			{
				if (clientSession.canBeIdle())
				{
					if (log.isTraceEnabled()) log.trace(encodedStrings[8] + id + encodedStrings[9]);
					clientSession.setIdleTime(System.currentTimeMillis());
					clientSession.setQueuedTime(0);
					waitingClients.add(clientSession);
					waitingClients.notifyAll();
				}
				else
				{
					if (log.isTraceEnabled()) log.trace(encodedStrings[8] + id + encodedStrings[7]);
				}
			}
			else
			{
				if (log.isTraceEnabled())
				{
					log.trace(encodedStrings[8] + id + encodedStrings[11] + clientSession.getExpiry() + "");
				}
				if (clientSession.getExpiry() < Long.MAX_VALUE)
				{
					// For example, with expiry 5000, now 7000, last access 4000 and keep-alive
					// 2000, this gives max(5000, 6000) = 6000.
					long expiry = Math.max(Math.min(clientSession.getExpiry(), System.currentTimeMillis()), clientSession.getLastAccess() +
						clientSession.getKeepAlive());
					// Continuing the example, with session start 0 and idleTimeout 5000, 6000 is
					// past the limit and the client is closed at once.
					if (expiry > clientSession.getSessionStart() + idleTimeout || !clientSession.canBeIdle())
					{
						// past the idle limit: take it out of the queue and close the client
						waitingClients.remove(clientSession);
						scheduleRemoval(clientSession.getClientInfo().getClientId(), encodedStrings[10], 0);
					}
					else if (expiry != clientSession.getExpiry())
					{
						waitingClients.remove(clientSession);
						clientSession.setIdleTime(expiry);
						waitingClients.add(clientSession);
						waitingClients.notifyAll();
					}
				}
			}
		}
	}

	public void setClientTimeout(String id, int seconds)
	{
		ClientSession session;
		synchronized (clients)
		{
			session = clients.get(id);
		}
		if (session != null)
		{
			// The session is only looked up under the lock; setTimeout and init run outside it.
			session.setTimeout(seconds);
			session.init();
			session.markActive();
			session.updateLastAccess();
		}
	}

	public void updateClientInfo(String uuid, ClientInfo info)
	{
		ClientSession session;
		synchronized (clients)
		{
			session = clients.get(uuid);
		}
		if (session != null)
		{
			session.setClientInfo(info);
			session.markActive();
			session.updateLastAccess();
		}
	}

	public void touchClient(String id)
	{
		ClientSession session;
		synchronized (clients)
		{
			session = clients.get(id);
		}

		if (session != null)
		{
			session.markActive();
			session.updateLastAccess();
		}
	}

	/**
	 * Unlike touchClient, this refreshes only the last access and does not mark the session
	 * active.
	 */
	public void keepClientAlive(String id)
	{
		ClientSession session;
		synchronized (clients)
		{
			session = clients.get(id);
		}

		if (session != null)
		{
			session.updateLastAccess();
		}
	}

	void releaseExpired(ClientSession clientSession)
	{
		synchronized (expiringClients)
		{
			// If more than 10 seconds have passed since the last access, the session leaves the
			// expiry queue and releases its session; it can then be re-added just below if
			// canBeIdle.
			if (System.currentTimeMillis() - clientSession.getLastAccess() > 10 * 1000)
			{
				expiringClients.remove(clientSession);
				clientSession.releaseSession();
			}
			if (!expiringClients.contains(clientSession) && clientSession.canBeIdle())
			{
				expiringClients.add(clientSession);
				expiringClients.notifyAll();
			}
		}
	}

	public void forEachClient(ClientVisitor visitor)
	{
		synchronized (clients)
		{
			for (ClientSession session : clients.values())
			{
				try
				{
					// Each visitor error is logged for that session and iteration goes on; the
					// visitor runs under the map lock.
					visitor.visit(session);
				}
				catch (Throwable t)
				{
					log.error(encodedStrings[6] + visitor, t);
				}
			}
		}
	}

	public int countClientsByType(int type)
	{
		// A type of zero or less counts every session, read without the lock.
		if (type <= 0) return clients.size();

		int count = 0;
		synchronized (clients)
		{
			for (ClientSession session : clients.values())
			{
				try
				{
					if (session.getType() == type) count++;
				}
				catch (Throwable t)
				{
					log.error(encodedStrings[1] + type, t);
				}
			}
		}

		return count;
	}

	public int countClientsWithInfo(String info)
	{
		// A null info matches nothing and gives 0.
		if (info == null) return 0;

		int count = 0;
		synchronized (clients)
		{
			for (ClientSession session : clients.values())
			{
				try
				{
					if (session.getClientInfo().getInfos().contains(info))
					{
						count++;
					}
				}
				catch (Throwable t)
				{
					log.error(encodedStrings[0] + info, t);
				}
			}
		}
		return count;
	}

	public TimeZone getClientTimeZone(String clientID)
	{
		synchronized (clients)
		{
			ClientSession session = clients.get(clientID);
			if (session != null)
			{
				return session.getClientInfo().getTimeZone();
			}
		}
		return null;
	}

	public boolean activateSolution(String clientIdentifier, int applicationType, String solutionName, String compatScriptID)
	{
		ClientSession clientSession = null;
		synchronized (clients)
		{
			for (ClientSession session : clients.values())
			{
				try
				{
					// Only the first live session with matching type and identifier whose info
					// application type is 2 is chosen. A null identifier throws here, is logged
					// for each session and leads to false.
					if (session.getType() == applicationType && session.isAlive() &&
						clientIdentifier.equals(session.getClientInfo().getSpecialClientIndentifier()))
					{
						if (session.getClientInfo().getApplicationType() == 2)
						{
							clientSession = session;
							break;
						}
					}
				}
				catch (Throwable t)
				{
					log.error(encodedStrings[14] + applicationType + encodedStrings[13] + clientIdentifier, t);
				}
			}
		}

		if (clientSession != null)
		{
			// Activation runs after the map lock is released.
			clientSession.activateSolutionMethod(solutionName, compatScriptID);
			return true;
		}
		return false;
	}

	public void shutdown()
	{
		// Cancels delayed removals still pending on the scheduler; the task pool and the two
		// threads are not touched here.
		scheduler.shutdownNow();
	}

	/**
	 * Built once at class load; used by index for log text and thread names.
	 */
	private static final String[] encodedStrings = new String[] {
		(decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))), (decodeString(decodeChars(""))),
			(decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))) };

	// single-character strings get an extra XOR before decodeString
	private static char[] decodeChars(String s)
	{
		// toCharArray returns a fresh array, so the in-place change does not affect the argument.
		char[] chars = s.toCharArray();
		if (chars.length == 1) chars[0] ^= 0x5c;
		return chars;
	}

	// XORs every character with a repeating five-value key
	private static String decodeString(char[] cs)
	{
		char[] string = cs;
		boolean run = string.length > 1;
		// b holds the same length, so each index is visited once whichever branch of the condition
		// applies.
		for (int a = 0, b = string.length; run ? a < string.length : a < b; a++)
		{
			run = false;
			char current = string[a];
			switch (a % 5)
			{
				case 0 : current ^= 78;
					break;
				case 1 : current ^= 98;
					break;
				case 2 : current ^= 27;
					break;
				case 3 : current ^= 9;
					break;
				default : current ^= 92;
			}
			string[a] = current;
		}
		// Interning returns the canonical instance of the resulting text.
		return new String(string).intern();
	}
}
