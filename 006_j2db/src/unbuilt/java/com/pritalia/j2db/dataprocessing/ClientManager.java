/*
 * Keeps the connected clients in a map keyed by client id, admits or refuses new registrations
 * against a limit derived from the licensed user count and the shutdown and maintenance flags, and
 * tears clients down again. registerClient stores a proxy and then puts it on the expiry queue,
 * while activity updates place proxies on a second sorted queue that updateActivity either
 * reorders or drains into scheduled disconnects. A disconnect runs at once on the task pool or
 * later through the single-thread scheduler. disconnectClient then removes the proxy from the map,
 * both queues, the registry and the message queue. The class's own methods guard each shared
 * collection by synchronizing on that collection; the static accessors at the end give helper
 * tasks access to queues, pools and counters.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.LicenseManager;
import com.pritalia.j2db.scripting.StartupArgumentsScope;
import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.terracotta.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.terracotta.annotations.TerracottaRoot;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.TaskThreadPool;
import com.pritalia.j2db.util.UUID;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Central thread safe structure to hold informations for attached clients
 */

@TerracottaInstrumentedClass
@ThreadSafe
public class ClientManager
{

	/**
	 * Result codes returned in the second slot of the array from registerClient.
	 */
	public static final int REGISTER_OK = 0;
	public static final int REGISTER_FAILED_NO_MORE_LICENCES = 1;
	public static final int REGISTER_FAILED_MAINTENANCE_MODE = 2;
	public static final int REGISTER_FAILED_SELF_UNREGISTER = 3;

	private static final Log log = LogFactory.getLog(decodeString(toCharArray("")));

	//active clients
	@TerracottaRoot
	private final HashMap<String, ClientProxy> clients; // shared with terracotta and protected using the clients monitor
	/**
	 * Built with this server's id, so serverConfig must exist before it is created.
	 */
	private final ClientMessagePreQueueHandler messageQueue;

	// identifies this in a multi server setup
	private final ServerIdentity serverConfig;

	/**
	 * Sorted by TimestampComparator; updateActivity adds, reorders and removes proxies here while
	 * holding its monitor.
	 */
	private final SortedSet<ClientProxy> activityQueue;
	/**
	 * Sorted by ActivityComparator; filled by expireClient and emptied per proxy by
	 * disconnectClient.
	 */
	private final SortedSet<ClientProxy> expiryQueue;
	private final long poolTimeout;
	/**
	 * Grace period in milliseconds added to a proxy's activity timestamp in updateActivity before
	 * that proxy is disconnected.
	 */
	private final long activityTimeout;
	/**
	 * Not read by this class's own methods; helper tasks reach it through getQueueTimeout.
	 */
	private final long queueTimeout;
	/**
	 * Runs disconnect tasks that are scheduled with no delay.
	 */
	private final TaskThreadPool taskPool;
	/**
	 * One thread, used for disconnects delayed by a positive flush time; shutdown stops it.
	 */
	private final ScheduledThreadPoolExecutor scheduler;
	private final ClientRegistry clientRegistry;
	private final ClientActivityLog clientStore;

	/**
	 * Volatile, so isShuttingDown sees the latest value without taking the clients lock.
	 */
	private @TerracottaRoot
	volatile boolean shuttingDown;

	/**
	 * While true, registerClient turns away new client ids unless the client is flagged not to
	 * block and has application type 4.
	 */
	private boolean maintenanceMode = false;

	/**
	 * Held here, but only written and read by helper tasks through the static accessors.
	 */
	private int pendingLimitHits;

	/**
	 * Set by helper tasks; for application type 5, registerClient refuses once this exceeds twice
	 * the licensed count while the client count is over the limit.
	 */
	private int doubleLimitHits;

	private int oneAndHalfLimitHits;

	private int tenthLimitHits;

	public ClientManager(SQLEngine engine, int threadCount, long activityTimeout, long queueTimeout, long poolTimeout, ClientRegistry clientRegistry,
		boolean clientStoreEnabled)
	{
		if (clientStoreEnabled)
		{
			clientStore = new ClientActivityLog(this, engine);
		}
		else
		{
			clientStore = new NoOpClientStore(this);
		}
		serverConfig = new ServerIdentity();
		clients = new HashMap<String, ClientProxy>();

		expiryQueue = new TreeSet<ClientProxy>(new ActivityComparator(null));
		activityQueue = new TreeSet<ClientProxy>(new TimestampComparator(null));
		// Needs the server id, which is why serverConfig is assigned first.
		messageQueue = new ClientMessagePreQueueHandler(serverConfig.getServerId(), this);
		this.activityTimeout = activityTimeout;
		this.queueTimeout = queueTimeout;
		this.poolTimeout = poolTimeout;
		this.clientRegistry = clientRegistry;
		taskPool = new TaskThreadPool(threadCount);
		scheduler = new ScheduledThreadPoolExecutor(1);

		Thread disconnectThread = new Thread(new CleanupTask(this, null), encodedStrings[23]);
		// Daemon threads, so these background loops do not keep the JVM alive.
		disconnectThread.setDaemon(true);
		disconnectThread.start();

		Thread flushThread = new Thread(new ActivityMonitor(this, null), encodedStrings[22]);
		flushThread.setDaemon(true);
		flushThread.start();
		// These four tasks are run synchronously on the constructing thread, after both background
		// threads have started.
		new LicenseCheckTask(this).run();
		new IdleCheckTask(this).run();
		new SessionPruneTask(this).run();
		new StatsTask(this).run();
	}

	@TerracottaAutolockWrite
	Object[] registerClient(IUserClient client)
	{
		boolean registrered = false;
		boolean reconnect = false;
		ClientProxy proxy = null;
		ClientInfo clientInfo;
		try
		{
			clientInfo = client.getClientInfo();
			if (clientInfo == null)
			{
				return null;
			}
		}
		catch (RemoteException e)
		{
			log.error(encodedStrings[0] + client, e);
			return null;
		}
		String clientId = clientInfo.getClientId(); // from the client
		int numClients = getClientCount();

		// Limit for new ids is the licensed count plus ten percent, rounded up; for example, 20
		// licences give ceil(22.0) = 22.
		int count = (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.1));// go 10% over

		// Application type 5 is first checked against three hit counters, each compared to its own
		// multiple of the licensed count, and is then given a limit of 100 times that count, which
		// is 2000 for 20 licences.
		if (clientInfo.getApplicationType() == 5)
		{
			if (numClients > count && doubleLimitHits > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 2.0)))
			{
				return new Object[] { null, Integer.valueOf(REGISTER_FAILED_NO_MORE_LICENCES) };
			}

			if (numClients > count && oneAndHalfLimitHits > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.5)))
			{
				return new Object[] { null, Integer.valueOf(REGISTER_FAILED_NO_MORE_LICENCES) };
			}

			if (numClients > count && tenthLimitHits > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.1)))
			{
				return new Object[] { null, Integer.valueOf(REGISTER_FAILED_NO_MORE_LICENCES) };
			}

			count = (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 100.0));
		}

		try
		{

			synchronized (clients)
			{
				// The limit is checked only for ids not already in the map, so a known client
				// reconnecting is never refused here for count.
				if (!clients.containsKey(clientId))
				{
					if (numClients >= count)
					{
						return new Object[] { null, Integer.valueOf(REGISTER_FAILED_NO_MORE_LICENCES) };
					}
				}

				proxy = clients.get(clientId);
				// Reconnect path: the existing proxy keeps its id and receives the new info and
				// client reference.
				if (proxy != null)
				{
					proxy.updateClientInfo(clientInfo);
					proxy.setClient(client);
					reconnect = true;
				}
				else
				{
					// Shutdown and maintenance block only new ids; the condition lets through just
					// clients of type 4 that set the do-not-block flag.
					if (isShuttingDown() || isMaintenanceMode())
					{
						// solution is shut down/running in maintenance mode;
						if (!clientInfo.isDontBlockDuringMaintenance() || clientInfo.getApplicationType() != 4)
						{
							// only smart clients flagged to not block during maintenance are let in
							return new Object[] { null, Integer.valueOf(REGISTER_FAILED_MAINTENANCE_MODE) };
						}
					}

					// A fresh random id is drawn regardless of the id the client sent, and drawn
					// again while it collides with an existing key.
					do
					{
						clientId = UUID.randomUUID().toString();
					}
					while (clients.containsKey(clientId));

					// The new id is written back into the client info before the proxy is built
					// from it.
					clientInfo.setClientId(clientId);
					proxy = new ClientProxy(this, client, clientInfo, messageQueue);

					proxy.markLogin();
					proxy.markOpenSolution();
				}

				// Both the new and the reconnect path refresh the activity timestamp and idle
				// state before storing the proxy.
				proxy.updateActivityTimestamp();
				proxy.markIdle();
				clients.put(clientId, proxy);

				registrered = true;

				// The client stays registered even when the returned code is a refusal: with 20
				// licences, a 21st client is stored (limit 22) but gets
				// REGISTER_FAILED_NO_MORE_LICENCES because 21 > 20.
				return new Object[] { clientId, Integer.valueOf(clients.size() <= LicenseManager.getMaxUserCount() ? REGISTER_OK : REGISTER_FAILED_NO_MORE_LICENCES) };
			}
		}
		finally
		{
			// Runs after every return above; start logging happens only for a completed
			// registration, and its failures are logged rather than thrown.
			if (registrered)
			{
				try
				{
					clientStore.logStart(clientId);
				}
				catch (Exception e)
				{
					log.error(encodedStrings[1], e);
				}
			}
			if (proxy != null)
			{
				// Called outside the clients lock; this proxy is non-null only for a new or
				// reconnecting client that reached the map lookup.
				expireClient(proxy);
				if (reconnect)
				{
					proxy.scheduleFlush();
				}
			}
		}
	}

	@TerracottaAutolockWrite
	void removeClient(String clientId, String reason, int flushSessionTimeMillis)
	{
		ClientProxy client = null;
		synchronized (clients)
		{
			// An unknown id removes nothing and schedules nothing; the disconnect is scheduled
			// after the lock is released.
			client = clients.remove(clientId);
		}
		if (client != null) scheduleDisconnect(client, reason, flushSessionTimeMillis);
	}

	void scheduleDisconnect(final ClientProxy client, final String reason, int flushSessionTimeMillis)
	{
		ClientProxyTask task = new ClientProxyTask(this, client, reason);
		// A flush time of zero or less sends the task straight to the pool; a positive value
		// delays it by that many milliseconds on the scheduler.
		if (flushSessionTimeMillis <= 0)
		{
			taskPool.addTask(task);
			return;
		}
		scheduler.schedule(task, flushSessionTimeMillis, TimeUnit.MILLISECONDS);// schedule after an x amount of time
	}

	@TerracottaAutolockWrite
	protected void disconnectClient(ClientProxy clientProxy, String reason)
	{
		String clientId = null;
		try
		{
			// The map entry goes first so lookups stop finding the client, then the remaining
			// structures are cleared in turn; a Throwable at any step is logged and skips the
			// steps after it.
			clientId = clientProxy.getClientInfo().getClientId();
			synchronized (clients)
			{
				clients.remove(clientId);
			}

			log.trace(encodedStrings[4] + clientId + encodedStrings[5] + reason);

			clientProxy.clearClient();
			clientStore.logEnd(clientId, clientProxy.getClientInfo() != null ? clientProxy.getClientInfo().getUserUid() : null);
			synchronized (expiryQueue)
			{
				expiryQueue.remove(clientProxy);
			}
			synchronized (activityQueue)
			{
				activityQueue.remove(clientProxy);
			}
			clientRegistry.unregister(clientId);
			messageQueue.removeProxy(clientProxy);
		}
		catch (Throwable e)
		{
			log.error(encodedStrings[6] + clientId, e);
		}
	}

	@TerracottaAutolockRead
	Map<String, ClientProxy> getClients()
	{
		synchronized (clients)
		{
			// HashMap.clone is shallow: callers may iterate the copy without the lock, but the
			// proxies inside are the live objects.
			return (Map<String, ClientProxy>)clients.clone();
		}
	}

	@TerracottaAutolockRead
	ClientProxy getClient(String clientId)
	{
		synchronized (clients)
		{
			return clients.get(clientId);
		}
	}

	@TerracottaAutolockRead
	boolean hasClient(String clientId)
	{
		synchronized (clients)
		{
			return clients.containsKey(clientId);
		}
	}

	public ServerIdentity getServerConfig()
	{
		return serverConfig;
	}

	@TerracottaAutolockRead
	public int getClientCount()
	{
		synchronized (clients)
		{
			return clients.size();
		}
	}

	@TerracottaAutolockWrite
	void broadcast(Object[] msg)
	{
		synchronized (clients)
		{
			// Reaches every proxy in the map, whatever server it belongs to;
			// broadcastToLocalServer filters by server id.
			for (ClientProxy client : clients.values())
			{
				client.handlePreQueue(msg);
			}
		}
	}

	/**
	 * Broadcast to the clients known on this server
	 */
	@TerracottaAutolockWrite
	void broadcastToLocalServer(Object[] msg)
	{
		synchronized (clients)
		{
			for (ClientProxy client : clients.values())
			{
				if (serverConfig.getServerId().equals(client.getServerInfo().getServerId()))
				{
					client.handlePreQueue(msg);
				}
			}
		}
	}

	protected void enqueueActivity(ClientProxy clientProxy)
	{
		synchronized (activityQueue)
		{
			// A queue timestamp of Long.MAX_VALUE is treated as already flushed: the retry delay
			// is set to -1 and the proxy is not queued.
			if (clientProxy.getQueueTimestamp() < Long.MAX_VALUE)// not flushed yet
			{
				clientProxy.setRetryDelay(0);
				updateActivity(clientProxy);
			}
			else
			{
				clientProxy.setRetryDelay(-1);
			}
		}
	}

	protected void updateActivity(ClientProxy clientProxy)
	{
		String clientId = clientProxy.getClientInfo().getClientId();
		if (log.isTraceEnabled()) log.trace(encodedStrings[19] + clientId);
		synchronized (activityQueue)
		{
			// not queued yet
			if (!activityQueue.contains(clientProxy))
			{
				// Only proxies with a live client are queued; each is stamped with the current
				// time, and waiters on the queue monitor are woken.
				if (clientProxy.hasClient())
				{
					if (log.isTraceEnabled()) log.trace(encodedStrings[18] + clientId + encodedStrings[13]);
					clientProxy.setQueueTimestamp(System.currentTimeMillis());
					clientProxy.setRetryDelay(0);
					activityQueue.add(clientProxy);
					activityQueue.notifyAll();
				}
				else
				{
					if (log.isTraceEnabled()) log.trace(encodedStrings[18] + clientId + encodedStrings[17]);
				}
			}
			else
			{
				if (log.isTraceEnabled())
					log.trace(encodedStrings[18] + clientId + encodedStrings[15] + clientProxy.getQueueTimestamp() +
						encodedStrings[16] + clientProxy.getActivityTimestamp() + encodedStrings[20] + activityTimeout + "");//$NON-NLS-1$

				if (clientProxy.getQueueTimestamp() < Long.MAX_VALUE)
				{
					// Next position is the earlier of the queue time and now, but no earlier than
					// the last flush plus the retry delay; e.g. queue 5000, now 4000, flush 3000,
					// delay 500 gives max(4000, 3500) = 4000.
					long currentTime = System.currentTimeMillis();

					// calculate ideal queue position - timestamp of queue position may never be higher then current time
					// no timestamp may be earlier then last lastupdatetimestamp+retryDelay how long to wait for
					long next = Math.max(
						Math.min(clientProxy.getQueueTimestamp(), currentTime),
						clientProxy.getFlushTimestamp() + clientProxy.getRetryDelay());

					// activity timeout expired or there is no active client
					if (next > clientProxy.getActivityTimestamp() + activityTimeout || !(clientProxy.hasClient()))
					{
						// With activity at 1000 and a timeout of 2000, a next position of 4000 is
						// past 3000, so the proxy leaves the queue and is disconnected at once.
						activityQueue.remove(clientProxy);
						scheduleDisconnect(clientProxy, encodedStrings[14], 0);
					}

					else if (next != clientProxy.getQueueTimestamp())
					{
						// Removed before and added after the timestamp change, so a comparator
						// that reads the timestamp finds the proxy in the right place.
						activityQueue.remove(clientProxy);
						clientProxy.setQueueTimestamp(next);
						activityQueue.add(clientProxy);
						activityQueue.notifyAll();
					}

				}
			}
		}

	}

	public void setClientMode(String clientID, int newMode)
	{
		// An unknown id is ignored; a known one also gets its idle state and activity timestamp
		// refreshed.
		ClientProxy p = getClient(clientID);

		if (p != null)
		{
			p.setOpenSolutionID(newMode);
			p.markOpenSolution();
			p.markIdle();
			p.updateActivityTimestamp();
		}
	}

	public void updateClientInfo(String clientId, ClientInfo clientInfo)
	{
		ClientProxy p = getClient(clientId);

		if (p != null)
		{
			p.updateClientInfo(clientInfo);
			p.markIdle();
			p.updateActivityTimestamp();
		}
	}

	public void refreshClient(String clientID)
	{
		ClientProxy p = getClient(clientID);

		if (p != null)
		{
			p.markIdle();
			p.updateActivityTimestamp();
		}
	}

	public void touchClient(String string)
	{
		ClientProxy p = getClient(string);

		if (p != null)
		{
			// Unlike refreshClient, this updates only the activity timestamp and leaves the idle
			// state unchanged.
			p.updateActivityTimestamp();
		}
	}

	void expireClient(final ClientProxy clientProxy)
	{
		synchronized (expiryQueue)
		{
			// If more than 10 seconds have passed since the last flush, the proxy is taken out and
			// its flush time reset, so the step below re-adds it at its new position.
			if ((System.currentTimeMillis() - clientProxy.getFlushTimestamp()) > 10000L)
			{
				expiryQueue.remove(clientProxy);
				clientProxy.updateFlushTimestamp();
			}
			// Only proxies with a live client are put back on the expiry queue.
			if (!expiryQueue.contains(clientProxy) && clientProxy.hasClient())
			{
				expiryQueue.add(clientProxy);
				expiryQueue.notifyAll();
			}
		}
	}

	@TerracottaAutolockRead
	public void forEachClient(ClientVisitor vistitor)
	{
		synchronized (clients)
		{
			for (ClientProxy client : clients.values())
			{
				try
				{
					// The visitor runs while the clients lock is held; an exception for one client
					// is logged and the other clients are still visited.
					vistitor.visit(client);
				}
				catch (Throwable e)
				{
					log.error(encodedStrings[3] + vistitor, e);
				}
			}
		}
	}

	@TerracottaAutolockRead
	public int countClientsBySolution(int solId)
	{
		synchronized (clients)
		{
			// A solution id of zero or less counts all clients; calling getClientCount here
			// re-enters a monitor this thread already holds.
			if (solId <= 0) return getClientCount();
			int count = 0;
			for (ClientProxy client : clients.values())
			{
				try
				{
					if (client.getOpenSolutionID() == solId) count++;
				}
				catch (Throwable e)
				{
					log.error(encodedStrings[2] + solId, e);
				}
			}
			return count;
		}
	}

	@TerracottaAutolockRead
	public int countClientsWithInfo(String info)
	{
		// A null info string counts as zero matches without taking the lock.
		if (info == null) return 0;
		int count = 0;
		synchronized (clients)
		{
			for (ClientProxy client : clients.values())
			{
				try
				{
					if (client.getClientInfo().getInfos().contains(info)) count++;
				}
				catch (Throwable e)
				{
					log.error(encodedStrings[7] + info, e);
				}
			}
		}
		return count;
	}

	@TerracottaAutolockRead
	public TimeZone getClientTimeZone(String clientId)
	{
		synchronized (clients)
		{
			ClientProxy client = clients.get(clientId);
			// Returns null when the id is not registered.
			if (client != null) return client.getClientInfo().getTimeZone();
		}
		return null;
	}

	@TerracottaAutolockRead
	public boolean activateSolutionOnClient(String clientID, int solutionID, String methodName, StartupArgumentsScope args)
	{
		ClientProxy client = null;
		synchronized (clients)
		{
			for (ClientProxy client2 : clients.values())
			{
				try
				{
					// Picks the first alive proxy of application type 2 on the given solution
					// whose special identifier equals clientID; clientID is not used as a map key
					// here.
					if (client2.getOpenSolutionID() == solutionID && client2.isAlive() && clientID.equals(client2.getClientInfo().getSpecialClientIndentifier()) &&
						client2.getClientInfo().getApplicationType() == 2)
					{
						client = client2;
						break;
					}
				}
				catch (Throwable e)
				{
					// go to the next one
					log.error(encodedStrings[10] + solutionID + encodedStrings[12] + clientID, e);
				}
			}
		}

		if (client != null)
		{
			if (Debug.tracing()) Debug.trace(encodedStrings[11] + clientID + encodedStrings[8] + methodName +
				encodedStrings[9] + args);
			// The method is activated after the lock is released.
			client.activateSolutionMethod(methodName, args);
			return true;
		}
		return false;
	}

	public void shutdown()
	{
		// Local clients are disconnected, the message queue and server identity are cleaned up,
		// and then the scheduler stops; shutdownNow drops delayed disconnects that have not
		// started yet.
		shutdownServer(serverConfig.getServerId());
		scheduler.shutdownNow();
	}

	public void shutdownServer(String serverId)
	{
		disconnectServerClients(serverId);
		messageQueue.clearServer(serverId);
		ServerIdentity.cleanupServer(serverId);
	}

	@TerracottaAutolockWrite
	private void disconnectServerClients(String serverId)
	{
		synchronized (clients)
		{
			// Matching proxies are gathered first and then each is passed to scheduleDisconnect
			// with no delay.
			ArrayList<ClientProxy> tmp = new ArrayList<ClientProxy>();
			for (ClientProxy proxy : clients.values())
			{
				if (serverId.equals(proxy.getServerInfo().getServerId()))
				{
					tmp.add(proxy);
				}
			}
			for (ClientProxy proxy : tmp)
			{
				scheduleDisconnect(proxy, encodedStrings[21], 0);
			}
		}
	}

	@TerracottaAutolockRead
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	@TerracottaAutolockWrite
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public boolean isMaintenanceMode()
	{
		return maintenanceMode;
	}

	/**
	 * Only smart clients that have ClientInfo#setDontBlockDuringMaintenance will be allowed in while this is set.
	 */
	public void setMaintenanceMode(boolean maintenanceMode)
	{
		this.maintenanceMode = maintenanceMode;
	}

	// accessors used by the helper tasks of this manager
	static int setPendingLimitHits(ClientManager manager, int count)
	{
		// The count is returned as well as stored, so a caller can use the new value in the same
		// expression.
		manager.pendingLimitHits = count;
		return count;
	}

	static int getPendingLimitHits(ClientManager manager)
	{
		return manager.pendingLimitHits;
	}

	static ScheduledThreadPoolExecutor getScheduler(ClientManager manager)
	{
		return manager.scheduler;
	}

	static int setDoubleLimitHits(ClientManager manager, int count)
	{
		manager.doubleLimitHits = count;
		return count;
	}

	static int getDoubleLimitHits(ClientManager manager)
	{
		return manager.doubleLimitHits;
	}

	static int setOneAndHalfLimitHits(ClientManager manager, int count)
	{
		manager.oneAndHalfLimitHits = count;
		return count;
	}

	static int getOneAndHalfLimitHits(ClientManager manager)
	{
		return manager.oneAndHalfLimitHits;
	}

	static int setTenthLimitHits(ClientManager manager, int count)
	{
		manager.tenthLimitHits = count;
		return count;
	}

	static int getTenthLimitHits(ClientManager manager)
	{
		return manager.tenthLimitHits;
	}

	static Log getLog()
	{
		return log;
	}

	static SortedSet getActivityQueue(ClientManager manager)
	{
		// The live set is returned, not a copy; code that touches it should synchronize on it, as
		// this class's methods do.
		return manager.activityQueue;
	}

	static long getQueueTimeout(ClientManager manager)
	{
		return manager.queueTimeout;
	}

	static SortedSet getExpiryQueue(ClientManager manager)
	{
		return manager.expiryQueue;
	}

	static long getPoolTimeout(ClientManager manager)
	{
		return manager.poolTimeout;
	}

	static TaskThreadPool getTaskPool(ClientManager manager)
	{
		return manager.taskPool;
	}

	/**
	 * Message text used in the log calls and thread names above, looked up by array index.
	 */
	private static final String[] encodedStrings = new String[] { decodeString(toCharArray("")),
		decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
		decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
		decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
		decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
		decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
		decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
		decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
		decodeString(toCharArray("")), decodeString(toCharArray("")) };

	private static char[] toCharArray(String str)
	{
		char[] chars;
		while ((chars = str.toCharArray()).length == 0)
		{
			;
		}
		if (chars.length < 2) chars[0] ^= 40;
		return chars;
	}

	// XOR-decodes an entry of the string table
	private static String decodeString(char[] chars)
	{
		int i = -1;
		int j = chars.length;
		while (j > ++i)
		{
			chars[i] ^= ((i % 5 == 0) ? 108 : ((i % 5 == 1) ? 43 : ((i % 5 == 2) ? 44 : ((i % 5 == 3) ? 104 : 40))));
		}
		return new String(chars).intern();
	}

}
