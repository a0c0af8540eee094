/*
 * Keeps this server's registry of connected clients, keyed by client id, and decides whether a new
 * client may join based on license limits and the running and stopping flags. Registered clients
 * are also tracked in two sorted sets. expiringClients is ordered by flush timestamp and drained
 * by the ClientPingScheduler thread once a client's last flush is older than sessionTimeout.
 * idleClients is ordered by client id and drained by the ClientIdleReaper thread, which closes
 * clients inactive longer than idleTimeout. Closing goes through scheduleClientClose, which runs
 * ClientCloseTask and disposeClient on the scheduler, and the same scheduler repeats the store's
 * load, save, purge and update every checkInterval milliseconds.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.main.BeanManagerImpl;
import com.pritalia.j2db.server.main.ServerIdentity;
import com.pritalia.j2db.server.main.ServerLicenseManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IClientInternal;
import com.pritalia.j2db.server.shared.IClientManagerInternal;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.PritaliaScheduledExecutor;
import com.pritalia.j2db.util.TimezoneUtils;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
@TerracottaInstrumentedClass
public class ClientManager implements IClientManagerInternal
{
	/**
	 * Filled once by the static initializer; code reads entries by index for log text, thread
	 * names and the key and default of the swing-clients property.
	 */
	private static final String[] decodedStrings;
	private static final Logger log;
	@TerracottaRoot
	private final HashMap<String, ClientProxy> clients;
	private final ClientMessagePreQueueHandler preQueueHandler;
	private final ServerIdentity serverManager;
	/**
	 * Ordered by client id, so contains and remove match proxies by id; ClientIdleReaper waits on
	 * this set's monitor and is woken by notifyAll after each add.
	 */
	private final SortedSet<ClientProxy> idleClients;
	/**
	 * Ordered by flush timestamp, oldest first, so ClientPingScheduler can stop at the first entry
	 * that has not yet passed sessionTimeout.
	 */
	private final SortedSet<ClientProxy> expiringClients;
	/**
	 * Milliseconds since a client's last flush after which ClientPingScheduler removes it.
	 */
	private final long sessionTimeout;
	/**
	 * Milliseconds without activity after which checkClientActivity closes a client; at 0 or below
	 * ClientIdleReaper skips the check.
	 */
	private final long idleTimeout;
	/**
	 * Delay in milliseconds between runs of each periodic store task.
	 */
	private final long checkInterval;
	private final ScheduledExecutorService scheduler;
	private final ClientListener listener;
	/**
	 * Chosen by the constructor from clusteredSessionDB; receives register and dispose events plus
	 * the periodic load, save, purge and update calls.
	 */
	private final ClientStatsLogger store;
	@TerracottaRoot
	private volatile boolean running;
	/**
	 * Gives new clients the same refusal as running.
	 */
	private volatile boolean stopping = false;
	/**
	 * Read once from the properties; getClientTimeZoneInfo only returns a zone for clients whose
	 * swing classification matches this value.
	 */
	private final boolean swingClients;
	/**
	 * Loop on its own daemon thread draining expiringClients and refreshing the per-type counts;
	 * stopped by shutdown.
	 */
	private final ClientPingScheduler reaper;
	/**
	 * Loop on its own daemon thread draining idleClients; stopped by shutdown.
	 */
	private final ClientIdleReaper pinger;
	/**
	 * Total client count at the last ClientPingScheduler pass; the per-type counts below are
	 * recomputed only when the total differs from it.
	 */
	private int lastCount;
	/**
	 * Written by ClientPingScheduler from a CountVisitor pass and read by registerClient to cap
	 * type-5 clients.
	 */
	private int thinClientCount, smartClientCount, mobileClientCount;

	public static int controlFlag;

	/**
	 * Each entry passes through decodeChars and then decodeString, and so does the logger name;
	 * this runs before any instance exists, because constructors and log calls read these fields.
	 */
	static
	{
		String[] strings = new String[28];
		strings[0] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
		strings[2] = decodeString(decodeChars(""));
		strings[3] = decodeString(decodeChars(""));
		strings[4] = decodeString(decodeChars(""));
		strings[5] = decodeString(decodeChars(""));
		strings[6] = decodeString(decodeChars(""));
		strings[7] = decodeString(decodeChars(""));
		strings[8] = decodeString(decodeChars(""));
		strings[9] = decodeString(decodeChars(""));
		strings[10] = decodeString(decodeChars(""));
		strings[11] = decodeString(decodeChars(""));
		strings[12] = decodeString(decodeChars(""));
		strings[13] = decodeString(decodeChars(""));
		strings[14] = decodeString(decodeChars(""));
		strings[15] = decodeString(decodeChars(""));
		strings[16] = decodeString(decodeChars(""));
		strings[17] = decodeString(decodeChars(""));
		strings[18] = decodeString(decodeChars(""));
		strings[19] = decodeString(decodeChars(""));
		strings[20] = decodeString(decodeChars(""));
		strings[21] = decodeString(decodeChars(""));
		strings[22] = decodeString(decodeChars(""));
		strings[23] = decodeString(decodeChars(""));
		strings[24] = decodeString(decodeChars(""));
		strings[25] = decodeString(decodeChars(""));
		strings[26] = decodeString(decodeChars(""));
		strings[27] = decodeString(decodeChars(""));
		decodedStrings = strings;
		log = LoggerFactory.getLogger(decodeString(decodeChars("")));
	}

	/**
	 * Builds the store, both sorted sets and the scheduler, starts the two daemon loops, then runs
	 * each store task once on the calling thread; every task re-schedules itself, so later runs
	 * happen on the scheduler every checkInterval milliseconds.
	 */
	public ClientManager(ClientProxyRegistry registry, Properties props, int maxClientThreads, long idleTimeout, long checkInterval, long sessionTimeout,
		ClientListener listener, boolean clusteredSessionDB)
	{
		// ClientStatsLogger also receives the registry; LocalClientStore only needs this manager.
		if (clusteredSessionDB)
		{
			this.store = new ClientStatsLogger(this, registry);
		}
		else
		{
			this.store = new LocalClientStore(this);
		}
		this.serverManager = ServerIdentity.getInstance();
		this.clients = new HashMap<String, ClientProxy>();
		this.expiringClients = new TreeSet<ClientProxy>(new ClientManager.ActivityComparator());
		this.idleClients = new TreeSet<ClientProxy>(new ClientManager.ClientIdComparator());
		this.preQueueHandler = new ClientMessagePreQueueHandler(this.serverManager.getServerId(), this);
		this.idleTimeout = idleTimeout;
		this.checkInterval = checkInterval;
		this.sessionTimeout = sessionTimeout;
		this.listener = listener;
		this.scheduler = new PritaliaScheduledExecutor(1, maxClientThreads, 1);
		this.swingClients = Utils
			.getAsBoolean(props.getProperty(decodedStrings[13], decodedStrings[16]));

		reaper = new ClientPingScheduler();
		Thread t;
		t = new Thread(reaper, decodedStrings[15]);
		// Daemon threads, so the two loops do not keep the JVM alive if shutdown is never called.
		t.setDaemon(true);
		t.start();

		pinger = new ClientIdleReaper();
		t = new Thread(pinger, decodedStrings[14]);
		t.setDaemon(true);
		t.start();

		// On the first pass load runs before save, purge and stats; after that each task follows
		// its own timer.
		new ClientManager.ClientLoadTask().run();

		new ClientManager.ClientSaveTask().run();

		new ClientManager.ClientPurgeTask().run();

		new ClientManager.ClientStatsTask().run();
	}

	/**
	 * @return the client id and a result code
	 */
	@TerracottaAutolockWrite
	public Object[] registerClient(IUserClient client, ClientInfo clientInfo)
	{
		// Result codes: {null, 1} when a limit refuses, {null, 2} when a new client arrives while
		// running or stopping, otherwise {id, 0 or 1} as set at the return below.
		String clientid = clientInfo.getClientId();
		// Read before the map lock is taken; every later check, including the final result code,
		// uses this snapshot.
		int count = getClientCount();

		int maxUserCount;
		// BeanManagerImpl clients skip every limit.
		if (client instanceof BeanManagerImpl)
		{
			maxUserCount = Integer.MAX_VALUE;
		}
		else
		{
			// Example: a license of 10 users gives ceil(11.0) = 11 as the cap.
			maxUserCount = (int)Math.ceil(Math.abs(ServerLicenseManager.getMaxUserCount() * 1.1)); // license count plus 10%
			// With unlimited web licenses, types 4 and 5 have no cap, and any other type is
			// compared against desktop clients only.
			if (ServerLicenseManager.hasUnlimitedWebLicenses())
			{
				if (clientInfo.getApplicationType() == 5 || clientInfo.getApplicationType() == 4)
				{
					maxUserCount = Integer.MAX_VALUE;
				}
				else
				{
					count = countDesktopClients();
				}
			}
			else if (clientInfo.getApplicationType() == 5)
			{
				// Without unlimited web licenses, a type-5 client is refused when the total is
				// above the cap and one per-type counter exceeds its multiple of the license. With
				// a license of 10 the cap is 11; with 12 clients and thinClientCount 21, above
				// ceil(20.0) = 20, this returns {null, 1}. Smart uses 15 and mobile 11; the
				// counters come from the last ClientPingScheduler pass.
				if (count > maxUserCount && thinClientCount > (int)Math.ceil(Math.abs(ServerLicenseManager.getMaxUserCount() * 2.0)))
				{
					return new Object[] { null, Integer.valueOf(1) };
				}
				if (count > maxUserCount && smartClientCount > (int)Math.ceil(Math.abs(ServerLicenseManager.getMaxUserCount() * 1.5)))
				{
					return new Object[] { null, Integer.valueOf(1) };
				}
				if (count > maxUserCount && mobileClientCount > (int)Math.ceil(Math.abs(ServerLicenseManager.getMaxUserCount() * 1.1)))
				{
					return new Object[] { null, Integer.valueOf(1) };
				}
				// A type-5 client that passes all three gets 100 times the license, 1000 for a
				// license of 10.
				maxUserCount = (int)Math.ceil(Math.abs(ServerLicenseManager.getMaxUserCount() * 100.0));
			}
		}

		ClientProxy cp = null;
		boolean existing = false;
		boolean added = false;
		try
		{
			// Admission, lookup, id generation and the put happen under one lock, so two new
			// clients cannot receive the same generated id.
			synchronized (this.clients)
			{
				// A known id is accepted at any count; a new id needs count below the cap, so with
				// cap 11 a count of 10 passes and 11 is refused. Returns from here leave cp null
				// and added false, so the finally block does nothing.
				if (this.clients.containsKey(clientid))
				{
					// reconnecting client, always ok
				}
				else if (count < maxUserCount)
				{
					// still room for a new client
				}
				else
				{
					// new client and max is reached
					return new Object[] { null, Integer.valueOf(1) };
				}

				cp = this.clients.get(clientid);
				if (cp != null)
				{
					// A reconnect keeps the proxy and its login and solution timestamps but swaps
					// in the new client object; existing makes the finally block schedule a flush.
					cp.updateClientInfo(clientInfo);
					cp.setClient(client);
					existing = true;
				}
				else
				{
					// Refusal returns code 2, except for a type-4 client whose intended solution
					// resolves, with type argument 43, to SolutionMetaData marked as an import
					// hook; lookup errors are logged and count as refusal.
					if (isRunning() || isStopping())
					{
						// in this state only import hooks from developer may connect
						boolean ok = false;
						if (clientInfo.getApplicationType() == 4 &&
							clientInfo.getSolutionIntendedToBeLoaded() != null)
						{
							try
							{
								RootObjectMetaData solutionMeta = ApplicationServerRegistry.get().getLocalRepository().getRootObjectMetaData(
									clientInfo.getSolutionIntendedToBeLoaded(), 43);
								if ((solutionMeta instanceof SolutionMetaData) && SolutionMetaData.isImportHook((SolutionMetaData)solutionMeta))
								{
									ok = true;
								}
							}
							catch (Exception ex)
							{
								log.error(decodedStrings[26] + clientInfo.getSolutionIntendedToBeLoaded() + "", ex);
							}
						}

						if (!ok)
						{
							return new Object[] { null, Integer.valueOf(2) };
						}
					}

					// A new client's own id is not kept: random UUIDs are drawn until one is
					// unused, and that one is written back into clientInfo.
					do
					{
						// generate id loop until unique id is created
						clientid = UUID.randomUUID().toString();

					}
					while (this.clients.containsKey(clientid));
					clientInfo.setClientId(clientid);
					cp = new ClientProxy(this, client, clientInfo, this.preQueueHandler);
					cp.updateLoginTimestamp();
					cp.updateOpenSolutionTimestamp();
				}

				// Both paths reset activity and idle timestamps before the put, so idle checks
				// measure from this call.
				cp.updateActivityTimestamp();
				cp.updateIdleTimestamp();
				this.clients.put(clientid, cp);
				added = true;
				// The result code uses the unlimited cap for type 5 under unlimited web licenses
				// and the plain license count otherwise. Example: license 10 and count 10 admits
				// the client (10 < 11) but returns code 1.
				int maxUserCountToUse = (ServerLicenseManager.hasUnlimitedWebLicenses() && clientInfo.getApplicationType() == 5) ? maxUserCount
					: ServerLicenseManager.getMaxUserCount();

				return new Object[] { clientid, Integer.valueOf((count < maxUserCountToUse ? 0 : 1)) };
			}
		}
		finally
		{
			// Runs after the lock is released; a store failure is logged and does not undo the
			// registration.
			if (added)
			{
				try
				{
					this.store.logEvent(clientid);
				}
				catch (Exception e)
				{
					log.error(decodedStrings[27], e);
				}
			}
			if (cp != null)
			{
				// Every proxy that reaches here, new or reconnecting, is queued for expiry.
				queueExpiringClient(cp);
				if (existing)
				{
					cp.scheduleFlush();
				}
			}
		}
	}

	@TerracottaAutolockWrite
	public void removeClient(String clientId, String reason, int startSession)
	{
		// Removes under the lock and closes outside it; unknown ids are ignored, and startSession
		// is a close delay in milliseconds.
		ClientProxy cp = null;
		synchronized (this.clients)
		{
			cp = this.clients.remove(clientId);
		}
		if (cp != null)
		{
			scheduleClientClose(cp, reason, startSession);
		}
	}

	public void scheduleClientClose(ClientProxy client, String reason, int startSession)
	{
		// Once the scheduler is shut down no close task is created, so this call does not dispose
		// the client.
		if (this.scheduler.isShutdown())
		{
			Debug.trace(decodedStrings[7]);
			return; // we don't want to create new tasks when we shutdown
		}
		// Captured when scheduling and handed to disposeClient together with the reason.
		String userUid = client.getClientInfo() != null ? client.getClientInfo().getUserUid() : null;
		ClientCloseTask task = new ClientManager.ClientCloseTask(client, reason, userUid);
		// Example: 0 or below runs as soon as a scheduler thread is free; 5000 waits five seconds.
		if (startSession <= 0)
		{
			this.scheduler.execute(task);
			return;
		}
		this.scheduler.schedule(task, startSession, TimeUnit.MILLISECONDS);
	}

	@TerracottaAutolockWrite
	protected void disposeClient(ClientProxy client, String reason, String userUid)
	{
		// Set cleanup below happens only for proxies whose server id equals this server's. The map
		// removal repeats removeClient's so closes scheduled directly, from idle timeout or server
		// shutdown, still drop the entry.
		boolean remove = Utils.equalObjects(this.serverManager.getServerId(), client.getServerInfo().getServerId());
		String clientid = null;
		try
		{
			clientid = client.getClientInfo().getClientId();
			synchronized (this.clients)
			{
				this.clients.remove(clientid);
			}
			log.trace(decodedStrings[2] + clientid + decodedStrings[1] + reason);

			// The client object is detached before the store, listener and pre-queue handler are
			// told.
			client.clearClient();

			this.store.logEventWithDetails(clientid, userUid);

			if (remove)
			{
				synchronized (this.expiringClients)
				{
					this.expiringClients.remove(client);
				}
				synchronized (this.idleClients)
				{
					this.idleClients.remove(client);
				}
			}

			this.listener.clientDisposed(clientid);
			this.preQueueHandler.removeClient(client);
		}
		catch (Throwable t)
		{
			// Any Throwable is logged with the id, so a failing dispose does not end the scheduler
			// task with an exception.
			log.error(decodedStrings[3] + clientid, t);
		}
	}

	@TerracottaAutolockRead
	Map<String, ClientProxy> copyClients()
	{
		// Shallow copy taken under the lock so callers can iterate without it; the proxies are
		// shared with the live map.
		synchronized (this.clients)
		{
			return (Map<String, ClientProxy>)this.clients.clone();
		}
	}

	@TerracottaAutolockRead
	public ClientProxy getClientProxy(String clientID)
	{
		synchronized (this.clients)
		{
			ClientProxy client = this.clients.get(clientID);
			return client;
		}
	}

	@TerracottaAutolockRead
	public boolean hasClient(String clientId)
	{
		synchronized (this.clients)
		{
			return this.clients.containsKey(clientId);
		}
	}

	public ServerIdentity getServerManager()
	{
		return this.serverManager;
	}

	@TerracottaAutolockRead
	public int getClientCount()
	{
		synchronized (this.clients)
		{
			return this.clients.size();
		}
	}

	@TerracottaAutolockRead
	public int countDesktopClients()
	{
		// Counts clients of any type except 4 and 5, the figure registerClient uses for non-web
		// clients under unlimited web licenses.
		int i = 0;

		synchronized (this.clients)
		{
			for (ClientProxy c : clients.values())
			{
				if (!(c.getClientInfo().getApplicationType() == 5 || c.getClientInfo().getApplicationType() == 4))
				{
					i++;
				}
			}
		}
		return i;
	}

	@TerracottaAutolockWrite
	public void broadcastMessage(Object[] event)
	{
		// Runs under the map lock, so no client joins or leaves mid-broadcast.
		synchronized (this.clients)
		{
			for (ClientProxy client : this.clients.values())
			{
				// queue client event
				client.preQueueMessage(event);
			}
		}
	}

	@TerracottaAutolockWrite
	public void broadcastToSameServer(Object[] event)
	{
		synchronized (this.clients)
		{
			for (ClientProxy client : this.clients.values())
			{
				// queue client event
				if (this.serverManager.getServerId().equals(client.getServerInfo().getServerId()))
				{
					client.preQueueMessage(event);
				}
			}
		}
	}

	public void refreshClient(ClientProxy cp)
	{
		synchronized (this.idleClients)
		{
			// A queue timestamp of Long.MAX_VALUE skips the check and sets the retry delay to -1;
			// Java monitors are reentrant, so checkClientActivity can take this lock again.
			if (cp.getQueueTimestamp() < 9223372036854775807L)
			{
				cp.setRetryDelay(0L);
				checkClientActivity(cp);
			}
			else
			{
				cp.setRetryDelay(-1L);
			}
		}
	}

	public void checkClientActivity(ClientProxy cp)
	{
		String clientid = cp.getClientInfo().getClientId();
		if (log.isTraceEnabled())
		{
			log.trace(decodedStrings[22] + clientid);
		}
		synchronized (this.idleClients)
		{
			// Membership is tested by client id. An unqueued proxy with an attached client joins
			// with queue timestamp now and retry delay 0, waking ClientIdleReaper; one without a
			// client is left out.
			if (!this.idleClients.contains(cp))
			{
				if (cp.hasClient())
				{
					if (log.isTraceEnabled())
					{
						log.trace(decodedStrings[18] + clientid + decodedStrings[17]);
					}
					cp.setQueueTimestamp(System.currentTimeMillis());
					cp.setRetryDelay(0L);
					this.idleClients.add(cp);
					this.idleClients.notifyAll();
					return;
				}
				if (log.isTraceEnabled())
				{
					log.trace(decodedStrings[18] + clientid + decodedStrings[19]);
				}
				return;
			}

			if (log.isTraceEnabled())
			{
				log.trace(decodedStrings[18] + clientid + decodedStrings[21] + cp.getQueueTimestamp() +
					decodedStrings[24] + cp.getActivityTimestamp() +
					decodedStrings[23] + this.idleTimeout + "");
			}

			// A queue timestamp of Long.MAX_VALUE skips the idle check.
			if (cp.getQueueTimestamp() < 9223372036854775807L)
			{
				// Example: queue 1000, clock 5000, flush 900, retry 0 gives max(1000, 900) = 1000;
				// with activity 200 and idleTimeout 500, 1000 > 700, so the client expires.
				long now = Math.max(Math.min(cp.getQueueTimestamp(), System.currentTimeMillis()),
					cp.getFlushTimestamp() + cp.getRetryDelay());
				if (now > cp.getActivityTimestamp() + this.idleTimeout || !cp.hasClient()) // client has expired
				{
					// An expired or detached client leaves the set and is closed at once.
					this.idleClients.remove(cp);
					scheduleClientClose(cp, decodedStrings[20], 0);
				}

				else if (now != cp.getQueueTimestamp())
				{
					// The proxy is re-added with the new due time and the reaper is woken to
					// recompute its wait.
					this.idleClients.remove(cp);
					cp.setQueueTimestamp(now);

					// client still active
					this.idleClients.add(cp);
					this.idleClients.notifyAll();
				}
			}
		}
	}

	public void updateClientSolution(String clientID, int solutionID)
	{
		// Unknown ids are ignored; opening a solution counts as both activity and idle refresh.
		ClientProxy client = getClientProxy(clientID);
		if (client != null)
		{
			client.setOpenSolutionId(solutionID);
			client.updateOpenSolutionTimestamp();
			client.updateIdleTimestamp();
			client.updateActivityTimestamp();
		}
	}

	public void updateClientInfo(String clientID, ClientInfo clientInfo)
	{
		ClientProxy client = getClientProxy(clientID);
		if (client != null)
		{
			client.updateClientInfo(clientInfo);
			client.updateIdleTimestamp();
			client.updateActivityTimestamp();
		}
	}

	public void touchClient(String clientID)
	{
		ClientProxy client = getClientProxy(clientID);
		if (client != null)
		{
			client.updateIdleTimestamp();
			client.updateActivityTimestamp();
		}
	}

	public void flushClient(String clientID)
	{
		// Only the activity timestamp moves; the idle timestamp is unchanged.
		ClientProxy client = getClientProxy(clientID);
		if (client != null)
		{
			client.updateActivityTimestamp();
		}
	}

	public void queueExpiringClient(ClientProxy cp)
	{
		synchronized (this.expiringClients)
		{
			// The flush timestamp is this set's sort key, so the proxy leaves the set before it
			// changes and is re-added below. Example: last flush at 0 and clock 15000 refreshes
			// it; clock 8000 leaves it as is.
			if (System.currentTimeMillis() - cp.getFlushTimestamp() > 10000L)
			{
				this.expiringClients.remove(cp);
				cp.updateFlushTimestamp();
			}
			// Proxies without an attached client are not queued.
			if ((!this.expiringClients.contains(cp)) && (cp.hasClient()))
			{
				this.expiringClients.add(cp);
				this.expiringClients.notifyAll();
			}
		}
	}

	@TerracottaAutolockRead
	public void forEachClient(ClientVisitor visitor)
	{
		synchronized (this.clients)
		{
			// The visitor runs under the map lock, so a slow visitor blocks registration and
			// removal; a failure is logged and the loop moves on.
			for (ClientProxy client : this.clients.values())
			{
				try
				{
					visitor.visit(client);
				}
				catch (Throwable t)
				{
					log.error(decodedStrings[25] + visitor, t);
				}
			}
		}
	}

	@TerracottaAutolockRead
	public int countClientsForSolution(int solutionID)
	{
		synchronized (this.clients)
		{
			// 0 or below counts every client; a proxy that throws is logged and not counted.
			if (solutionID <= 0)
			{
				return this.clients.size();
			}

			int count = 0;
			for (ClientProxy clientProxy : this.clients.values())
			{
				try
				{
					if (clientProxy.getOpenSolutionID() == solutionID) count++;
				}
				catch (Throwable t)
				{
					log.error(decodedStrings[0] + solutionID, t);
				}
			}
			return count;
		}
	}

	@TerracottaAutolockRead
	public int countClientsWithInfo(String inf)
	{
		// A null info returns 0 without scanning.
		if (inf == null) return 0;
		int count = 0;
		synchronized (this.clients)
		{
			for (ClientProxy clientProxy : this.clients.values())
			{
				try
				{
					if (clientProxy.getClientInfo().getInfos().contains(inf)) count++;
				}
				catch (Throwable t)
				{
					log.error(decodedStrings[4] + inf, t);
				}
			}
		}
		return count;
	}

	@TerracottaAutolockRead
	public TimeZone getClientTimeZone(String clientID)
	{
		synchronized (this.clients)
		{
			ClientProxy client = this.clients.get(clientID);
			if (client != null)
			{
				// Null when the id is unknown.
				return client.getClientInfo().getTimeZone();
			}
			return null;
		}
	}

	public Pair<TimeZone, Boolean> getClientTimeZoneInfo(String userUID)
	{
		// The argument is looked up as a client id. The pair holds the zone and the swing flag and
		// is null when no client matches or its swing classification differs from swingClients.
		if (userUID == null) return null;
		ClientProxy cp = getClientProxy(userUID);
		if (cp == null) return null;
		boolean clientSwing = Utils.isSwingClient(cp.getClientInfo().getApplicationType());
		if (swingClients && clientSwing)
		{
			return new Pair(getClientTimeZone(userUID), Boolean.TRUE);
		}
		else if (!swingClients && !clientSwing)
		{
			return new Pair(getClientTimeZone(userUID), Boolean.FALSE);
		}
		return null;
	}

	public Date getClientDate(String userUID)
	{
		// Falls back to the server's current time when the client is unknown or no zone pair is
		// returned.
		Date retval = null;
		if (userUID != null && getClientProxy(userUID) != null)
		{
			Pair<TimeZone, Boolean> timezoneInfo = getClientTimeZoneInfo(userUID);
			if (timezoneInfo != null)
			{
				retval = new Date(TimezoneUtils.convertOutgoingDate(System.currentTimeMillis(), timezoneInfo.getLeft(), TimeZone.getDefault(),
					timezoneInfo.getRight().booleanValue()));
			}
		}
		if (retval == null)
		{
			retval = new Date();
		}
		return retval;
	}

	@TerracottaAutolockRead
	public boolean invokeSolutionMethod(String clientIdentifier, int solutionID, String method, StartupArguments args)
	{
		ClientProxy candidate = null;

		synchronized (this.clients)
		{
			// The first live type-2 client with a matching solution and special identifier wins;
			// per-client errors, including a null clientIdentifier, are logged and the scan
			// continues.
			for (ClientProxy cp : this.clients.values())
			{
				try
				{
					if ((cp.getOpenSolutionID() == solutionID) && (cp.isAlive()) &&
						clientIdentifier.equals(cp.getClientInfo().getSpecialClientIndentifier()) &&
						cp.getClientInfo().getApplicationType() == 2)
					{
						candidate = cp;
						break;
					}
				}
				catch (Throwable t)
				{
					log.error(decodedStrings[11] + solutionID + decodedStrings[9] +
						clientIdentifier, t);
				}
			}
		}

		if (candidate != null)
		{
			if (Debug.tracing()) Debug.trace(decodedStrings[10] + clientIdentifier +
				decodedStrings[12] + method + decodedStrings[8] + args);
			// Called after the lock is released, so activating the method does not block the map.
			candidate.activateSolutionMethod(method, args);
			return true;
		}
		return false;
	}

	public void shutdown()
	{
		// Schedules closes for this server's clients, then shuts the scheduler, the pre-queue
		// handler and both loops in that order; afterwards scheduleClientClose creates no tasks.
		shutdownServer(this.serverManager.getServerId());
		this.scheduler.shutdownNow();
		this.preQueueHandler.shutdown();
		this.reaper.stop();
		this.pinger.stop();
	}

	public void shutdownServer(String serverid)
	{
		// Accepts any server id: schedules closes for that id's clients, then clears the state
		// kept for that id in the pre-queue handler and ServerIdentity.
		disposeClientsOfServer(serverid);
		this.preQueueHandler.cleanupServer(serverid);
		ServerIdentity.cleanupServer(serverid);
	}

	@TerracottaAutolockWrite
	private void disposeClientsOfServer(String serverId)
	{
		synchronized (this.clients)
		{
			// Matches are collected before any close is scheduled; scheduling only queues tasks,
			// so the map is not changed during iteration, and each failure is logged so the rest
			// still get scheduled.
			ArrayList<ClientProxy> toshutdown = new ArrayList<ClientProxy>();
			for (ClientProxy cp : this.clients.values())
			{
				if (serverId.equals(cp.getServerInfo().getServerId()))
				{
					toshutdown.add(cp);
				}
			}
			for (ClientProxy element : toshutdown)
			{
				try
				{
					scheduleClientClose(element, decodedStrings[6], 0);
				}
				catch (Exception e)
				{
					Debug.error(decodedStrings[5], e);
				}
			}
		}
	}

	@TerracottaAutolockRead
	public boolean isRunning()
	{
		return this.running;
	}

	@TerracottaAutolockWrite
	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public boolean isStopping()
	{
		return this.stopping;
	}

	public void setStopping(boolean stopping)
	{
		this.stopping = stopping;
	}

	public IClientInternal getClient(String clientID)
	{
		// Same lookup as getClientProxy, typed as IClientInternal; null when unknown.
		return getClientProxy(clientID);
	}

	private static class ClientIdComparator implements Comparator<ClientProxy>, Serializable
	{

		public int compare(ClientProxy p1, ClientProxy p2)
		{
			// Proxies with equal ids are the same element for the TreeSet; ids must be non-null
			// for compareTo.
			String c1 = p1.getClientInfo().getClientId();
			String c2 = p2.getClientInfo().getClientId();
			return c1.compareTo(c2);
		}

	}

	private static class ActivityComparator implements Comparator<ClientProxy>, Serializable
	{

		public int compare(ClientProxy p1, ClientProxy p2)
		{
			// Ascending flush timestamp, so first() is the proxy flushed longest ago.
			long a1 = p1.getFlushTimestamp();
			long a2 = p2.getFlushTimestamp();
			if (a1 == a2)
			{
				return 0;
			}
			if (a1 < a2)
			{
				return -1;
			}
			return 1;
		}

	}

	private class ClientPingScheduler implements Runnable
	{
		private volatile Thread thread;

		private ClientPingScheduler()
		{
		}

		public void run()
		{
			// The recorded thread lets stop end the loop; an exception, including an interrupt
			// during sleep, is logged and the loop condition is rechecked.
			this.thread = Thread.currentThread();
			while (this.thread != null)
			{
				try
				{
					flushExpiringClients();
					Thread.sleep(1000L);
				}
				catch (Exception e)
				{
					ClientManager.log.error("Error checking expiring clients", e);
				}
			}
		}

		public void stop()
		{
			// The field is cleared before the interrupt so the woken loop sees null and exits.
			Thread t = this.thread;
			this.thread = null;
			if (t != null)
			{
				t.interrupt();
			}
		}

		private void flushExpiringClients()
		{
			synchronized (ClientManager.this.expiringClients)
			{
				// Example: sessionTimeout 60000 and an oldest flush 61000 ms ago removes and
				// closes that proxy, then checks the next; the loop stops at the first younger
				// one.
				while ((!ClientManager.this.expiringClients.isEmpty()) &&
					(System.currentTimeMillis() - ClientManager.this.expiringClients.first().getFlushTimestamp() > ClientManager.this.sessionTimeout))
				{
					ClientProxy cp = ClientManager.this.expiringClients.first();
					ClientManager.this.expiringClients.remove(cp);
					// Takes the clients lock while holding expiringClients.
					removeClient(cp.getClientInfo().getClientId(), "client expired", 0);
				}
			}
			int count = getClientCount();
			// The per-type counts are recomputed only when the total changed since the last pass.
			if (count != ClientManager.this.lastCount)
			{
				ClientManager.this.lastCount = count;
				CountVisitor visitor = new CountVisitor();
				ClientManager.this.forEachClient(visitor);
				ClientManager.this.thinClientCount = visitor.getThinClientCount();
				ClientManager.this.smartClientCount = visitor.getSmartClientCount();
				ClientManager.this.mobileClientCount = visitor.getMobileClientCount();
			}
		}
	}

	private class ClientIdleReaper implements Runnable
	{
		private volatile Thread thread;

		private ClientIdleReaper()
		{
		}

		public void run()
		{
			this.thread = Thread.currentThread();
			while (this.thread != null)
			{
				try
				{
					ClientProxy cp = null;
					synchronized (ClientManager.this.idleClients)
					{
						// Blocks until checkClientActivity adds a proxy and calls notifyAll.
						while (ClientManager.this.idleClients.isEmpty())
						{
							ClientManager.this.idleClients.wait();
						}
						// Picks the first proxy in client-id order.
						cp = ClientManager.this.idleClients.first();
					}
					// The lock was released and taken again, so the set may have changed
					// meanwhile; removing a proxy already gone has no effect.
					synchronized (ClientManager.this.idleClients)
					{
						long now = cp.getQueueTimestamp();
						if (now > System.currentTimeMillis())
						{
							// A future due time waits for the smaller of idleTimeout and the time
							// left, or until notified, then picks again. Example: due in 3000 with
							// idleTimeout 60000 waits 3000.
							long sleep = Math.min(ClientManager.this.idleTimeout,
								now - System.currentTimeMillis());
							if (sleep > 0L)
								ClientManager.this.idleClients.wait(sleep);
							continue;
						}
						// A due proxy is removed and checked only when idleTimeout is positive and
						// the running flag is set; checkClientActivity then requeues or closes it.
						ClientManager.this.idleClients.remove(cp);
						if ((ClientManager.this.idleTimeout > 0L) && (ClientManager.this.isRunning()))
						{
							ClientManager.this.checkClientActivity(cp);
						}
					}
				}
				catch (Exception e)
				{
					ClientManager.log.error("Error checking idle clients", e);
				}
			}
		}

		public void stop()
		{
			Thread t = this.thread;
			// The field is cleared before the interrupt so the loop exits after waking.
			this.thread = null;
			if (t != null)
			{
				t.interrupt();
			}
		}
	}

	private class ClientStatsTask implements Runnable
	{
		public ClientStatsTask()
		{
		}

		public void run()
		{
			try
			{
				// The re-schedule in finally keeps the cycle going after a failure.
				ClientManager.this.store.update();
			}
			catch (Exception e)
			{
				ClientManager.log.error("Error updating client statistics", e);
			}
			finally
			{
				ClientManager.this.scheduler.schedule(this, ClientManager.this.checkInterval,
					TimeUnit.MILLISECONDS);
			}
		}
	}

	private class ClientPurgeTask implements Runnable
	{
		public ClientPurgeTask()
		{
		}

		public void run()
		{
			try
			{
				// Passes sessionTimeout to the store; re-schedules after a failure as well.
				ClientManager.this.store.purge(ClientManager.this.sessionTimeout);
			}
			catch (Exception e)
			{
				ClientManager.log.error("Error purging clients", e);
			}
			finally
			{
				ClientManager.this.scheduler.schedule(this, ClientManager.this.checkInterval,
					TimeUnit.MILLISECONDS);
			}
		}
	}

	private class ClientSaveTask implements Runnable
	{
		public ClientSaveTask()
		{
		}

		public void run()
		{
			try
			{
				// Re-schedules after a failure as well.
				ClientManager.this.store.save();
			}
			catch (Exception e)
			{
				ClientManager.log.error("Error saving clients", e);
			}
			finally
			{
				ClientManager.this.scheduler.schedule(this, ClientManager.this.checkInterval,
					TimeUnit.MILLISECONDS);
			}
		}
	}

	private class ClientLoadTask implements Runnable
	{
		public ClientLoadTask()
		{
		}

		public void run()
		{
			try
			{
				// Re-schedules after a failure as well.
				ClientManager.this.store.load();
			}
			catch (Exception e)
			{
				ClientManager.log.error("Error loading clients", e);
			}
			finally
			{
				ClientManager.this.scheduler.schedule(this, ClientManager.this.checkInterval,
					TimeUnit.MILLISECONDS);
			}
		}
	}

	private class ClientCloseTask implements Runnable
	{
		private final ClientProxy clientProxy;
		private final String reason;
		private final String userUID;

		public ClientCloseTask(ClientProxy client, String reason, String userUid)
		{
			this.clientProxy = client;
			this.reason = reason;
			this.userUID = userUid;
		}

		public void run()
		{
			// Scheduler threads are reused, so dispose runs at normal priority 5 and the earlier
			// priority is restored afterwards.
			int oldPriority = Thread.currentThread().getPriority();
			try
			{
				Thread.currentThread().setPriority(5);
				ClientManager.this.disposeClient(this.clientProxy, this.reason, this.userUID);
			}
			catch (Exception e)
			{
				Debug.error("Error disposing client", e);
			}
			finally
			{
				Thread.currentThread().setPriority(oldPriority);
			}
		}
	}

	// xor with a rotating five character key
	private static String decodeString(char[] a)
	{
		// The key is picked by n % 5 from five fixed values, so index 7 uses the third; the
		// caller's array is changed in place and the result is interned.
		int n = 0;
		do
		{
			int key;
			switch (n % 5)
			{
				case 0:
					key = 122;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 65;
					break;
				default:
					key = 86;
					break;
			}
			a[n] = (char)(a[n] ^ key);
			n++;
		}
		while (n < a.length);
		return new String(a).intern();
	}

	private static char[] decodeChars(String data)
	{
		// A one-character input has its only char XORed with 0x56 before decodeString applies its
		// own key; longer input passes through unchanged.
		char[] s = data.toCharArray();
		if (s.length < 2)
		{
			s[0] = (char)(s[0] ^ 0x56);
		}
		return s;
	}
}
