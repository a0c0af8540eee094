/*
 * Keeps the server's table of connected clients, keyed by client id, and decides at registration
 * whether a client may join. A client can be refused because of a user count cap or the
 * accepting/restricted flags. Two comparator-sorted sets, pendingClients and expiringClients, hold
 * clients waiting for a flush or an idle check; trackClient and refreshClient add clients to them
 * and call notifyAll to wake threads waiting on each set. The constructor hands the manager to
 * helper tasks and starts two of them on daemon threads; the package-level static accessors give
 * those tasks the sets, timeouts, executor and counters. Disconnects always go through the single
 * executor via scheduleDisconnect, and each structure is guarded by its own monitor.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.ClientMessagePreQueueHandler;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.server.main.LicenseFacade;
import com.pritalia.j2db.server.main.ServerIdentity;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IClientInternal;
import com.pritalia.j2db.server.shared.IClientManagerInternal;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.PritaliaScheduledExecutor;
import com.pritalia.j2db.util.TimezoneUtils;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages clients: registration, scheduling of message flushes and removal.
 */
@net.jcip.annotations.ThreadSafe
@com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass
public class ClientManager implements IClientManagerInternal
{
	// strings are stored masked and decoded once when the class is loaded
	private static final String[] STRINGS = {
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")),
		decodeChars(prepareChars("")) };

	/**
	 * Shared with the helper classes through getLog().
	 */
	static final Logger log = LoggerFactory.getLogger(decodeChars(prepareChars("")));

	/**
	 * Maps client id to proxy; every read and write in this class holds the map's own monitor.
	 */
	@com.pritalia.j2db.server.annotations.TerracottaRoot
	private final HashMap<String, ClientProxy> clients;

	private final ClientMessagePreQueueHandler preQueueHandler;
	private final ServerIdentity serverManager;

	/**
	 * clients tracked for idle timeout and queue flush.
	 */
	final SortedSet<ClientProxy> expiringClients;

	/**
	 * clients pending for queue flush.
	 */
	final SortedSet<ClientProxy> pendingClients;

	/**
	 * Reached only through getSessionTimeout.
	 */
	private final long sessionTimeout;
	/**
	 * In refreshClient, a queued client is disconnected once its target flush time passes its
	 * activity timestamp plus this value.
	 */
	private final long idleTimeout;
	private final long checkInterval;
	/**
	 * Set to the same value as checkInterval in the constructor.
	 */
	final long expiryDelay;
	final long minimumRetryDelay = 1000;

	/**
	 * Runs ScheduledDisconnect tasks. Once it is shut down, scheduleDisconnect only traces and
	 * returns.
	 */
	final ScheduledExecutorService executor;

	private final ClientIdListener listener;
	private final ClientStatsLogger clientStore;

	/**
	 * Volatile, so registerClient sees setAccepting without taking any lock. While this flag or
	 * restricted is true, new client ids are refused with code 2 unless the client is importing.
	 */
	@com.pritalia.j2db.server.annotations.TerracottaRoot
	private volatile boolean accepting;
	private volatile boolean restricted;

	/**
	 * Decides which kind of client getTimeZoneForMode answers for: swing clients when true, all
	 * other clients when false.
	 */
	private final boolean swingFirst;

	private final ClientTaskDispatcher cleanupTask;
	private final ClientExpiryWatcher monitorTask;

	/**
	 * Plain ints, changed only through the static setters below. registerClient reads the three
	 * over-limit counters for application type 5.
	 */
	private int licenseCheckCount;
	private int overLimitCount2;
	private int overLimitCount15;
	private int overLimitCount11;

	/**
	 * When true, releaseClient puts the retry delay back to -1 after refreshing the client.
	 */
	public static boolean loopFlag;

	/** read by the message pre-queue: 0 is the normal run */
	public static int controlFlag;

	/**
	 * The sets, the map and the pre-queue handler are created before the helper threads start,
	 * because every task receives this half-built manager. The last three tasks run synchronously
	 * on the constructor's thread, so they finish before the constructor returns.
	 */
	public ClientManager(DataServerImpl dataServer, Properties properties, int maxClients, long idleTimeout, long checkInterval, long sessionTimeout,
		ClientIdListener listener, boolean enabled)
	{
		restricted = false;

		// When enabled is false, a no-op store takes the place of the stats logger, so later log
		// calls need no null checks.
		if (enabled)
		{
			clientStore = new ClientStatsLogger(this, dataServer);
		}
		else
		{
			clientStore = new NullClientStore(this);
		}

		serverManager = ServerIdentity.getInstance();
		clients = new HashMap<String, ClientProxy>();

		// TreeSet finds, adds and removes entries through its comparator, not equals. A client
		// whose sort key changes while it is inside a set can therefore be missed by contains or
		// remove.
		pendingClients = new TreeSet<ClientProxy>(new ActivityComparator());
		expiringClients = new TreeSet<ClientProxy>(new LastAccessComparator());

		preQueueHandler = new ClientMessagePreQueueHandler(serverManager.getServerId(), this);

		this.idleTimeout = idleTimeout;
		this.checkInterval = checkInterval;
		this.expiryDelay = checkInterval;
		this.sessionTimeout = sessionTimeout;

		this.listener = listener;

		executor = new PritaliaScheduledExecutor(1, maxClients, 1);

		swingFirst = Utils.getAsBoolean(properties.getProperty(STRINGS[22], STRINGS[24]));

		cleanupTask = new ClientTaskDispatcher(this);
		// Daemon threads do not keep the JVM alive after the other threads end.
		Thread cleanupThread = new Thread(cleanupTask, STRINGS[21]);
		cleanupThread.setDaemon(true);
		cleanupThread.start();

		monitorTask = new ClientExpiryWatcher(this);
		Thread monitorThread = new Thread(monitorTask, STRINGS[23]);
		monitorThread.setDaemon(true);
		monitorThread.start();

		(new SessionRestoreTask(this)).run();

		(new LicenseCheckTask(this)).run();
		(new ClientPurgeTask(this)).run();
	}

	/**
	 * Register a client. Returns the client id and a license flag, or null and an error code when the client is refused.
	 */
	@com.pritalia.j2db.server.annotations.TerracottaAutolockWrite
	public Object[] registerClient(IUserClient userClient, ClientInfo clientInfo)
	{
		ClientProxy client = null;
		boolean registered = false;
		boolean reuseClientId = false;

		String clientId = clientInfo.getClientId();

		// Read before the map lock is taken, so the count can be stale by the time the limit is
		// checked.
		int clientCount = getClientCount();
		int maxClientCount;
		// Local user clients get no cap at all.
		if (userClient instanceof com.pritalia.j2db.server.main.LocalUserClient)
		{
			// don't limit client connections based on license
			maxClientCount = Integer.MAX_VALUE;
		}
		else
		{
			// The general cap is the licensed user count times 1.1, rounded up. With 5 users, 5 *
			// 1.1 is about 5.5, which gives a cap of 6.
			maxClientCount = (int)java.lang.Math.ceil(Math.abs(LicenseFacade.getMaxUserCount() * 1.1));
			if (LicenseFacade.hasUnlimitedWebLicenses())
			{
				// With unlimited web licenses, types 5 and 4 have no cap. Every other type is
				// compared using a count that excludes types 5 and 4.
				if (clientInfo.getApplicationType() == 5 || clientInfo.getApplicationType() == 4)
				{
					maxClientCount = Integer.MAX_VALUE;
				}
				else
				{
					clientCount = getNonSolutionClientCount();
				}
			}
			else if (clientInfo.getApplicationType() == 5)
			{
				// A type 5 client is refused with code 1 when the count is above the 1.1 cap and
				// an over-limit counter is above its own threshold. With 5 users, the count must
				// exceed 6 and one counter must exceed its threshold: 10 for the 2.0 check, 8 for
				// the 1.5 check (7.5 rounded up), or 6 for the 1.1 check.
				if (clientCount > maxClientCount && overLimitCount2 > (int)java.lang.Math
					.ceil(Math.abs(LicenseFacade.getMaxUserCount() * 2.0))) return new Object[] { null, Integer.valueOf(1) };
				if (clientCount > maxClientCount && overLimitCount15 > (int)java.lang.Math
					.ceil(Math.abs(LicenseFacade.getMaxUserCount() * 1.5))) return new Object[] { null, Integer.valueOf(1) };
				if (clientCount > maxClientCount && overLimitCount11 > (int)java.lang.Math
					.ceil(Math.abs(LicenseFacade.getMaxUserCount() * 1.1))) return new Object[] { null, Integer.valueOf(1) };
				// If none of those checks refuses the client, type 5 gets a far higher cap, for
				// example 500 with 5 users.
				maxClientCount = (int)java.lang.Math.ceil(Math.abs(LicenseFacade.getMaxUserCount() * 100.0));
			}
		}

		try
		{
			synchronized (clients)
			{
				// The cap is checked only for ids not already in the map, so a reconnect with a
				// known id is never refused on count.
				if (!clients.containsKey(clientId))
				{
					if (clientCount >= maxClientCount)
					{
						return new Object[] { null, Integer.valueOf(1) };
					}
				}

				// A known id keeps its proxy and only swaps in the new info and user client.
				// reuseClientId makes the finally block schedule a flush.
				client = clients.get(clientId);
				if (client != null)
				{
					reuseClientId = true;

					client.updateClientInfo(clientInfo);
					client.setClient(userClient);
				}
				else
				{
					// While accepting or restricted is set, the only new clients let through are
					// type 4 clients whose intended solution's metadata (looked up with type 43)
					// is an import hook. A failed lookup is logged and treated as not importing.
					if (getAccepting() || getRestricted())
					{
						boolean isImportingClient = false;
						if (clientInfo.getApplicationType() == 4 && clientInfo.getSolutionIntendedToBeLoaded() != null)
						{
							try
							{
								RootObjectMetaData object = ApplicationServerRegistry.get().getLocalRepository().getRootObjectMetaData(
									clientInfo.getSolutionIntendedToBeLoaded(), 43);
								if (object instanceof SolutionMetaData && SolutionMetaData.isImportHook((SolutionMetaData)object))
								{
									isImportingClient = true;
								}
							}
							catch (Exception ex)
							{
								log.error(STRINGS[20] + clientInfo.getSolutionIntendedToBeLoaded() + "", ex); //$NON-NLS-1$
							}
						}

						if (!isImportingClient)
						{
							return new Object[] { null, Integer.valueOf(2) };
						}
					}

					// A new client never keeps the id it asked for. Random ids are drawn until one
					// is not in the map, and that id is then written back into clientInfo.
					while (true)
					{
						clientId = UUID.randomUUID().toString();
						if (!clients.containsKey(clientId))
						{
							break;
						}
					}
					clientInfo.setClientId(clientId);

					client = new ClientProxy(this, userClient, clientInfo, preQueueHandler);
					client.updateLoginTimestamp();
					client.updateOpenSolutionTimestamp();
				}

				// Runs for both new and reused clients, so a reconnect counts as activity.
				client.updateActivityTimestamp();
				client.updateIdleTimestamp();

				clients.put(clientId, client);
				registered = true;

				// The second element is 0 only when the count taken before this registration is
				// below max. With 5 licensed users and 5 clients already counted, the result is 1.
				int max = LicenseFacade.hasUnlimitedWebLicenses() && clientInfo.getApplicationType() == 5 ? maxClientCount
					: LicenseFacade.getMaxUserCount();

				// client id and 0 when within the licensed user count, else 1
				return new Object[] { clientId, Integer.valueOf(clientCount < max ? 0 : 1) };
			}
		}
		finally
		{
			// Runs after the return value is built and outside the map lock. Refusals leave
			// registered false and client null, so nothing is logged or tracked for them.
			if (registered)
			{
				try
				{
					// A failure in the stats store is logged and does not change the returned
					// result.
					clientStore.log(clientId);
				}
				catch (Exception ex)
				{
					log.error(STRINGS[19], ex);
				}
			}

			if (client != null)
			{
				// Both new and reused clients are considered for the pending set; only reused ones
				// also get a flush scheduled.
				trackClient(client);
				if (reuseClientId)
				{
					client.scheduleFlush();
				}
			}
		}
	}

	/**
	 * Disconnect and remove a client.
	 */
	@com.pritalia.j2db.server.annotations.TerracottaAutolockWrite
	public void removeClient(String clientId, String reason, int delayMs)
	{
		ClientProxy client = null;

		synchronized (clients)
		{
			// Removal happens under the lock, but the disconnect is scheduled outside it. An
			// unknown id does nothing.
			client = clients.remove(clientId);
		}

		if (client != null)
		{
			scheduleDisconnect(client, reason, delayMs);
		}
	}

	public void scheduleDisconnect(ClientProxy client, String reason, int delay)
	{
		// If the executor is already shut down, a client that removeClient has taken out of the
		// map is dropped without ever being disconnected.
		if (executor.isShutdown())
		{
			Debug.trace(STRINGS[0]);
			return;
		}

		String ownerName = null;
		if (client.getClientInfo() != null)
		{
			ownerName = client.getClientInfo().getUserUid();
		}

		ScheduledDisconnect disconnect = new ScheduledDisconnect(this, client, reason, ownerName);

		// A delay of zero or less runs the disconnect as soon as the executor can. Otherwise it
		// runs after that many milliseconds.
		if (delay <= 0)
		{
			executor.execute(disconnect);
		}
		else
		{
			executor.schedule(disconnect, delay, TimeUnit.MILLISECONDS);
		}
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockWrite
	protected void disconnectClient(ClientProxy client, String reason, String user)
	{
		// Only a client owned by this server is removed from the local pending and expiring sets
		// further down.
		boolean local = Utils.equalObjects(serverManager.getServerId(), client.getServerInfo().getServerId());

		String clientId = null;
		try
		{
			clientId = client.getClientInfo().getClientId();

			// Removing the id again does nothing harmful when removeClient already took it out.
			synchronized (clients)
			{
				// remove from active client pool
				clients.remove(clientId);
			}

			log.trace(STRINGS[9] + clientId + STRINGS[10] + reason);

			// clear internal resources
			client.clearClient();

			// log it
			clientStore.log(clientId, user);

			if (local)
			{
				// remove the client from the local data structures
				synchronized (pendingClients)
				{
					pendingClients.remove(client);
				}
				synchronized (expiringClients)
				{
					expiringClients.remove(client);
				}
			}

			listener.onClientId(clientId);
			preQueueHandler.removeProxy(client);
		}
		catch (Throwable e)
		{
			log.error(STRINGS[11] + clientId, e);
		}
	}

	/**
	 * Returns a copy of the map of client ids to clients.
	 */
	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	Map<String, ClientProxy> getClientsCopy()
	{
		// Only the map is copied. The proxies inside it are the same objects the manager uses.
		synchronized (clients)
		{
			return (Map<String, ClientProxy>)clients.clone();
		}
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	public ClientProxy getClientProxy(String clientId)
	{
		synchronized (clients)
		{
			return clients.get(clientId);
		}
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	public boolean hasClient(String clientId)
	{
		boolean hasClient;
		synchronized (clients)
		{
			hasClient = clients.containsKey(clientId);
		}
		return hasClient;
	}

	public ServerIdentity getServerManager()
	{
		return serverManager;
	}


	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	public int getClientCount()
	{
		synchronized (clients)
		{
			return clients.size();
		}
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	public int getNonSolutionClientCount()
	{
		int count = 0;
		synchronized (clients)
		{
			for (ClientProxy client : clients.values())
			{
				// Counts every client whose application type is neither 5 nor 4.
				if (client.getClientInfo().getApplicationType() != 5 && client.getClientInfo().getApplicationType() != 4)
				{
					count++;
				}
			}
		}
		return count;
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockWrite
	public void sendToAllClients(Object[] messageData)
	{
		// Dispatch runs while the map lock is held, so registrations and removals wait until every
		// client has been handed the message.
		synchronized (clients)
		{
			for (ClientProxy client : clients.values())
			{
				client.dispatchMessage(messageData);
			}
		}
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockWrite
	public void sendToServerClients(Object[] messageData)
	{
		synchronized (clients)
		{
			for (ClientProxy client : clients.values())
			{
				// Only clients whose server id matches this server's id receive the message.
				if (serverManager.getServerId().equals(client.getServerInfo().getServerId()))
				client.dispatchMessage(messageData);
			}
		}
	}

	public void releaseClient(ClientProxy client)
	{
		// Monitors are reentrant, so the nested lock that refreshClient takes on the same set does
		// not block this thread.
		synchronized (expiringClients)
		{
			// only if not removed, prepare for refresh
			if (client.getQueueTimestamp() < Long.MAX_VALUE)
			{
				client.setRetryDelay(0);

				refreshClient(client);

				if (loopFlag)
				{
					client.setRetryDelay(-1);
				}
			}
			else
			{
				client.setRetryDelay(-1);
			}

		}
	}

	/**
	 * Check if client is in idle timeout window, needs flush or is removed.
	 */
	public void refreshClient(ClientProxy client)
	{
		// There are three cases. A client not in the set that still has a user client is queued
		// for now. One not in the set without a user client is only traced. One already in the set
		// has its flush time recomputed, or is disconnected.
		String clientId = client.getClientInfo().getClientId();
		if (log.isTraceEnabled())
		{
			log.trace(STRINGS[8] + clientId);
		}

		synchronized (expiringClients)
		{
			if (!expiringClients.contains(client))
			{
				if (client.hasClient())
				{
					if (log.isTraceEnabled())
					{
						log.trace(STRINGS[3] + clientId + STRINGS[7]);
					}

					client.setQueueTimestamp(System.currentTimeMillis());
					client.setRetryDelay(0);

					// notify worker thread that there is new work
					expiringClients.add(client);
					expiringClients.notifyAll();
					return;
				}

				if (log.isTraceEnabled())
				{
					log.trace(STRINGS[3] + clientId + STRINGS[5]);
				}
			}
			else
			{
				if (log.isTraceEnabled())
				{
					log.trace(STRINGS[3] + clientId + STRINGS[1] + client.getQueueTimestamp() + STRINGS[4] + client.getActivityTimestamp() +
						STRINGS[2] + idleTimeout + ""); //$NON-NLS-1$
				}

				// The target is the earlier of the queue time and now, but never earlier than the
				// last flush plus the retry delay. With queue 5000, now 7000, flush 6000 and delay
				// 2000, the target is 8000. With activity 3000 and idleTimeout 4000, 8000 is past
				// 7000, so the client is disconnected.
				if (client.getQueueTimestamp() < Long.MAX_VALUE)
				{
					// reschedule, unless it has moved on
					long targetTimestamp = Math.max(Math.min(client.getQueueTimestamp(), System.currentTimeMillis()),
						client.getFlushTimestamp() + client.getRetryDelay());
					if (targetTimestamp > client.getActivityTimestamp() + idleTimeout || !client.hasClient())
					{
						expiringClients.remove(client);
						scheduleDisconnect(client, STRINGS[6], 0);
					}
					else
					{
						if (targetTimestamp != client.getQueueTimestamp())
						{
							// The client leaves the sorted set before its timestamp changes and is
							// added back afterwards. If the comparator reads that timestamp,
							// changing it in place could leave the entry where the set cannot find
							// it.
							expiringClients.remove(client);
							client.setQueueTimestamp(targetTimestamp);
							expiringClients.add(client);
							expiringClients.notifyAll();// notify worker thread that there is new work
						}
					}
				}
			}
		}
	}

	public void setClientSolution(String clientId, int solutionId)
	{
		ClientProxy client = getClientProxy(clientId);
		if (client != null)
		{
			// Changing the open solution counts as idle and activity time. An unknown id is
			// ignored.
			client.setOpenSolutionID(solutionId);
			client.updateOpenSolutionTimestamp();
			client.updateIdleTimestamp();
			client.updateActivityTimestamp();
		}
	}

	public void updateClientInfo(String clientId, ClientInfo clientInfo)
	{
		ClientProxy client = getClientProxy(clientId);
		if (client != null)
		{
			client.updateClientInfo(clientInfo);
			client.updateIdleTimestamp();
			client.updateActivityTimestamp();
		}
	}

	public void touchClient(String clientId)
	{
		ClientProxy client = getClientProxy(clientId);
		if (client != null)
		{
			// Updates both the idle and activity timestamps, while pingClient updates only
			// activity.
			client.updateIdleTimestamp();
			client.updateActivityTimestamp();
		}
	}

	public void pingClient(String clientId)
	{
		ClientProxy client = getClientProxy(clientId);
		if (client != null)
		{
			client.updateActivityTimestamp();
		}
	}

	/**
	 * Check if the changed client needs to be scheduled for queue flush.
	 */
	public void trackClient(ClientProxy client)
	{
		synchronized (pendingClients)
		{
			// When more than 10000 ms have passed since the last flush, the client is taken out,
			// its flush timestamp is renewed, and it is then re-added under the new key.
			if ( (System.currentTimeMillis() - client.getFlushTimestamp()) > 10000)
			{
				pendingClients.remove(client);
				client.updateFlushTimestamp();
			}

			// Only a client that is absent from the set and still has a user client is added.
			// notifyAll wakes threads waiting on the set.
			if (!pendingClients.contains(client) && client.hasClient())
			{
				pendingClients.add(client);
				pendingClients.notifyAll();
			}
		}
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	public void forEachClient(ClientVisitor visitor)
	{
		// The visitor runs while the map lock is held. A failure for one client is logged and the
		// loop moves on to the next.
		synchronized (clients)
		{
			for (ClientProxy client : clients.values())
			{
				try
				{
					visitor.visit(client);
				}
				catch (Throwable e)
				{
					// warn and ignore
					log.error(STRINGS[13] + visitor, e);
				}
			}
		}
	}

	/**
	 * Count the clients that have the specified solution open.
	 * 
	 * @param solutionId The solution id. 0 for all clients.
	 * @return clientCount The number of clients with the specified solution open.
	 */
	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	public int countClientsForSolution(int solutionId)
	{
		synchronized (clients)
		{
			// Zero or a negative id counts every client.
			if (solutionId <= 0)
			{
				return clients.size();
			}

			int count = 0;
			for (ClientProxy client : clients.values())
			{
				try
				{
					if (client.getOpenSolutionID() == solutionId)
					{
						count++;
					}
				}
				catch (Throwable e)
				{
					// warn and ignore
					log.error(STRINGS[25] + solutionId, e);
				}
			}

			return count;
		}
	}

	/**
	 * Count the clients that have the specified info.
	 * 
	 * @param info The info to look for.
	 * @return clientCount The number of clients with the specified info.
	 */
	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	public int countClientsWithInfo(String info)
	{
		// A null info always counts as zero without touching the map.
		if (info == null) return 0;
		synchronized (clients)
		{
			int count = 0;
			for (ClientProxy client : clients.values())
			{
				try
				{
					if (client.getClientInfo().getInfos().contains(info))
					{
						count++;
					}
				}
				catch (Throwable e)
				{
					// warn and ignore
					log.error(STRINGS[12] + info, e);
				}
			}

			return count;
		}
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	public TimeZone getClientTimeZone(String clientId)
	{
		synchronized (clients)
		{
			ClientProxy client = clients.get(clientId);
			if (client != null)
			{
				// An unknown id gives null.
				return client.getClientInfo().getTimeZone();
			}
			return null;
		}
	}

	public Pair<TimeZone, Boolean> getTimeZoneForMode(String clientId)
	{
		if (clientId == null) return null;

		ClientProxy client = getClientProxy(clientId);
		if (client == null) return null;


		// A pair is returned only when the client's kind matches swingFirst: swing clients with
		// TRUE when it is set, other clients with FALSE when it is not. Otherwise the result is
		// null.
		boolean isSwingClient = Utils.isSwingClient(client.getClientInfo().getApplicationType());
		if (swingFirst && isSwingClient)
		{
			return new Pair<TimeZone, Boolean>(getClientTimeZone(clientId), Boolean.TRUE);
		}
		else if (!swingFirst && !isSwingClient)
		{
			return new Pair<TimeZone, Boolean>(getClientTimeZone(clientId), Boolean.FALSE);
		}
		return null;
	}

	public Date getClientDate(String clientId)
	{
		// Falls back to the server's current time when the id is null, the client is unknown, or
		// the client's kind does not match the mode.
		if (clientId != null && getClientProxy(clientId) != null)
		{
			Pair<TimeZone, Boolean> info = getTimeZoneForMode(clientId);
			if (info != null)
			{
				// Converts the current time between the client's zone and the server's default
				// zone, using the mode flag from the pair.
				return new Date(TimezoneUtils.convertOutgoingDate(System.currentTimeMillis(), info.getLeft(),
					java.util.TimeZone.getDefault(), info.getRight().booleanValue()));
			}
		}
		return new Date();
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	public boolean invokeSolutionMethod(String specialClientIdentifier, int solutionId, String methodName, StartupArguments args)
	{
		// find a live client of type 2 with the specified solution open and identifier, and activate the method in it
		ClientProxy activateClient = null;
		// The first matching client found wins. HashMap iteration order is not defined, so when
		// several clients match, which one is picked is not specified. A client that throws during
		// the checks is logged and skipped.
		synchronized (clients)
		{
			for (ClientProxy client : clients.values())
			{
				try
				{
					if (client.getOpenSolutionID() == solutionId && client.isAlive() &&
						specialClientIdentifier.equals(client.getClientInfo().getSpecialClientIndentifier()) &&
						client.getClientInfo().getApplicationType() == 2)
					{
						activateClient = client;
						break;
					}
				}
				catch (Throwable e)
				{
					// warn and ignore
					log.error(STRINGS[15] + solutionId + STRINGS[16] + specialClientIdentifier, e);
				}
			}
		}

		if (activateClient != null)
		{
			// Activation runs after the map lock is released.
			if (Debug.tracing()) Debug.trace(STRINGS[14] + specialClientIdentifier + STRINGS[18] + methodName + STRINGS[17] + args);
			activateClient.activateSolutionMethod(methodName, args);
			return true;
		}

		return false;
	}

	public void shutdown()
	{
		// Disconnects for this server's clients are scheduled before the executor is stopped, then
		// the pre-queue and both helper tasks are stopped.
		shutdownServer(serverManager.getServerId());
		executor.shutdownNow();
		preQueueHandler.shutdown();

		cleanupTask.stop();
		monitorTask.stop();
	}

	/**
	 * Also works for another server's id: it schedules disconnects for that server's clients, then
	 * clears its pre-queue and identity data.
	 */
	public void shutdownServer(String serverId)
	{
		/* Cleanup clients */
		removeClientsForServer(serverId);

		/* Cleanup prequeue */
		preQueueHandler.removeServer(serverId);

		ServerIdentity.cleanupServer(serverId);
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockWrite
	private void removeClientsForServer(String serverId)
	{
		synchronized (clients)
		{
			// Clients are collected first and left in the map. Each one leaves the map when its
			// disconnect task runs disconnectClient.
			List<ClientProxy> oldClients = new ArrayList<ClientProxy>();

			for (ClientProxy client : clients.values())
			{
				if (serverId.equals(client.getServerInfo().getServerId()))
				{
					oldClients.add(client);
				}
			}

			for (ClientProxy client : oldClients)
			{
				try
				{
					String reason = STRINGS[27];
					scheduleDisconnect(client, reason, 0);
				}
				catch (Exception ex)
				{
					Debug.error(STRINGS[26], ex);
				}
			}
		}
	}

	/**
	 * Called after a flush attempt of the client: the refresh queues it again, or disconnects it when it is gone or idle too long.
	 */
	void clientStateChanged(ClientProxy client)
	{
		refreshClient(client);
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockRead
	public boolean getAccepting()
	{
		return accepting;
	}

	@com.pritalia.j2db.server.annotations.TerracottaAutolockWrite
	public void setAccepting(boolean value)
	{
		accepting = value;
	}

	public boolean getRestricted()
	{
		return restricted;
	}

	public void setRestricted(boolean value)
	{
		restricted = value;
	}

	public IClientInternal getClient(String clientId)
	{
		return getClientProxy(clientId);
	}

	static Logger getLog()
	{
		return log;
	}

	/**
	 * These package-level static accessors give the helper tasks the manager's fields. The counter
	 * setters write without any lock.
	 */
	static SortedSet<ClientProxy> getExpiringClients(ClientManager manager)
	{
		return manager.expiringClients;
	}

	static long getCheckInterval(ClientManager manager)
	{
		return manager.checkInterval;
	}

	static SortedSet<ClientProxy> getPendingClients(ClientManager manager)
	{
		return manager.pendingClients;
	}

	static long getSessionTimeout(ClientManager manager)
	{
		return manager.sessionTimeout;
	}

	static ScheduledExecutorService getExecutor(ClientManager manager)
	{
		return manager.executor;
	}

	static int getLicenseCheckCount(ClientManager manager)
	{
		return manager.licenseCheckCount;
	}

	static void setLicenseCheckCount(ClientManager manager, int value)
	{
		manager.licenseCheckCount = value;
	}

	static int getOverLimitCount2(ClientManager manager)
	{
		return manager.overLimitCount2;
	}

	static void setOverLimitCount2(ClientManager manager, int value)
	{
		manager.overLimitCount2 = value;
	}

	static int getOverLimitCount15(ClientManager manager)
	{
		return manager.overLimitCount15;
	}

	static void setOverLimitCount15(ClientManager manager, int value)
	{
		manager.overLimitCount15 = value;
	}

	static int getOverLimitCount11(ClientManager manager)
	{
		return manager.overLimitCount11;
	}

	static void setOverLimitCount11(ClientManager manager, int value)
	{
		manager.overLimitCount11 = value;
	}

	private static char[] prepareChars(String s)
	{
		// Empty input comes back as the same empty array.
		char[] chars = s.toCharArray();
		if (chars.length == 0) return chars; // hidden (empty) string: stays empty
		int length;
		do
		{
			length = chars.length;
			// An array of two or more chars is returned unchanged. The loop body always returns or
			// falls through on its first pass.
			if (length >= 2)
			{
				return chars;
			}
		}
		while (length == 0);
		// Only a single-char array reaches this line, and its one char is XORed in place.
		chars[0] ^= 0x13;
		return chars;
	}

	private static String decodeChars(char[] chars)
	{
		// Empty input gives the empty string without touching the key cycle.
		if (chars.length == 0) return ""; // hidden (empty) string: stays empty
		int i = 0;
		do
		{
			int key;
			// Each char is XORed with a key chosen by its index modulo 5. For example, index 7
			// gives 7 % 5 = 2, so it takes the case 2 key.
			switch (i % 5)
			{
				case 0 :
					key = 27;
					break;
				case 1 :
					key = 10;
					break;
				case 2 :
					key = 117;
					break;
				case 3 :
					key = 21;
					break;
				default :
					key = 19;
					break;
			}
			// The array passed in is overwritten in place.
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		// Interning means equal results share a single String instance.
		return new String(chars).intern();
	}
}
