/*
 * Tracks connected clients in a map keyed by client id, admits new ones against limits taken from
 * LicenseManager, and removes them through tasks run on a scheduled executor. Two sorted sets
 * order the proxies for idle and expiry handling. updateIdleQueue and updateExpiry fill these sets
 * and call notifyAll on them, which wakes any thread waiting on that set's monitor. Each
 * collection is guarded by synchronizing on the collection itself. Removal happens in two steps:
 * scheduleRemoval only queues a ClientRemovalTask, and the actual teardown happens later in
 * removeClientNow.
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
import com.pritalia.j2db.server.main.LicenseManager;
import com.pritalia.j2db.server.main.LicenseManager2;
import com.pritalia.j2db.server.main.LocalClient;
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

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the registered clients and their time outs.
 */
@ThreadSafe
@TerracottaInstrumentedClass
public class ClientManager implements IClientManagerInternal
{

	private static final Logger log = LoggerFactory.getLogger(ClientManager.class.getCanonicalName());

	// messages are stored XOR-masked and decoded once at class load
	private static final String[] STRINGS = { //
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), //
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), //
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), //
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * Every read and write of this map synchronizes on the map itself, and registerClient checks
	 * and inserts under one lock, so a generated id cannot be handed out twice.
	 */
	@TerracottaRoot
	private final HashMap<String, ClientProxy> clientProxies;
	/**
	 * Built from this server's id, so it is created only after serverRegistry is set;
	 * removeClientNow and removeServerClients drop entries from it, and shutdown stops it.
	 */
	private final ClientMessagePreQueueHandler preQueueHandler;
	private final LicenseManager2 serverRegistry;

	/**
	 * A TreeSet locates entries through its comparator, so a proxy whose sort value changes while
	 * inside must be removed first and added again afterwards, as updateExpiry does.
	 */
	private final SortedSet<ClientProxy> expiryQueue;
	private final SortedSet<ClientProxy> idleQueue;

	private final long sessionTimeout;
	private final long activityTimeout;
	/**
	 * Filled from the constructor's clientTimeout argument; updateExpiry schedules removal for a
	 * proxy whose computed time passes its last activity plus this value.
	 */
	private final long pingTimeout;

	private final ScheduledExecutorService scheduler;
	private final ClientRemovalListener removalListener;
	private final ClientStatsLogger clientStore;

	/**
	 * Read by registerClient: while this or stopping is set, only a restricted kind of new client
	 * is admitted.
	 */
	@TerracottaRoot
	private volatile boolean running;
	private volatile boolean stopping = false;
	/**
	 * Compared with each client's own swing flag in getClientTimeZoneAndMode; if the two differ,
	 * no time zone conversion is done.
	 */
	private final boolean swingMode;

	private final ClientProxyScheduler sweeper;
	private final ClientProxyCleaner monitor;

	/**
	 * Compared in registerClient against multiples of the licensed user count for clients of
	 * application type 5.
	 */
	private int tier0Count;
	private int tier2Count;
	private int tier3Count;
	private int tier1Count;

	/**
	 * Applies XOR to each character with a key chosen by index % 5, so the key sequence repeats
	 * every five characters; for example, index 6 gives 6 % 5 = 1 and key 87. XOR undoes itself,
	 * so applying decode twice returns the input. The result is interned.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 42;
					break;
				case 1 :
					key = 87;
					break;
				case 2 :
					key = 87;
					break;
				case 3 :
					key = 77;
					break;
				default :
					key = 127;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ClientManager(ClientDataServer client, Properties sysprops, int poolSize, long clientTimeout, long activityTimeout, long sessionTimeout,
		ClientRemovalListener removalListener, boolean enableUserTracking)
	{
		// With tracking off, the NoOpClientStore still receives the logStart and logEnd calls, so
		// the callers need no null checks.
		clientStore = enableUserTracking ? new ClientStatsLogger(this, client) : new NoOpClientStore(this);
		this.serverRegistry = LicenseManager2.getInstance();
		clientProxies = new HashMap<String, ClientProxy>();

		idleQueue = new TreeSet<ClientProxy>(new ActivityComparator());
		expiryQueue = new TreeSet<ClientProxy>(new ExpiryComparator());
		preQueueHandler = new ClientMessagePreQueueHandler(serverRegistry.getServerId(), this);

		this.activityTimeout = activityTimeout;
		this.pingTimeout = clientTimeout;
		this.sessionTimeout = sessionTimeout;
		this.removalListener = removalListener;

		this.scheduler = new PritaliaScheduledExecutor(1, poolSize, 1);

		swingMode = Utils.getAsBoolean(sysprops.getProperty(STRINGS[14], STRINGS[17]));

		sweeper = new ClientProxyScheduler();
		Thread sweeperThread = new Thread(sweeper, STRINGS[16]);
		// As daemon threads, the sweeper and monitor do not keep the JVM alive after other threads
		// end; shutdown stops them explicitly.
		sweeperThread.setDaemon(true);
		sweeperThread.start();

		monitor = new ClientProxyCleaner();
		Thread monitorThread = new Thread(monitor, STRINGS[15]);
		monitorThread.setDaemon(true);
		monitorThread.start();

		// run() is called directly, so each task body runs once on the constructing thread before
		// the constructor returns.
		new IdleCheckTask(this).run();
		new StaleClientTask(this).run();
		new SolutionCountTask(this).run();
		new ClientStatsTask(this).run();
	}

	/**
	 * Returns {clientId, status}. The id is null when the client is refused. Status is 0 under the
	 * licensed count, 1 when at or over it or when refused for capacity, and 2 when refused
	 * because the running or stopping flag is set.
	 */
	@TerracottaAutolockWrite
	public Object[] registerClient(IUserClient client, ClientInfo clientInfo)
	{

		ClientProxy clientProxy = null;
		boolean existing = false;
		boolean registered = false;
		String clientId = clientInfo.getClientId();

		int currentClients = getClientCount();
		// Gives non-local clients 10% headroom over the licence; for example, 20 licensed users
		// gives ceil(22.0) = 22.
		int max = client instanceof LocalClient ? Integer.MAX_VALUE : (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.1));

		if (!(client instanceof LocalClient))
		{
			// With unlimited web licences, types 5 and 4 are not limited, and the other types are
			// counted only against desktop clients.
			if (LicenseManager.hasUnlimitedWebLicenses())
			{
				if (clientInfo.getApplicationType() == 5 || clientInfo.getApplicationType() == 4)
				{
					max = Integer.MAX_VALUE;
				}
				else
				{
					currentClients = getDesktopClientCount();
				}
			}
			else if (clientInfo.getApplicationType() == 5)
			{
				// With 10 licensed users, and once currentClients exceeds max, a type-5 client is
				// refused if tier2Count > 20, tier3Count > 15 or tier1Count > 11; otherwise its
				// limit becomes 1000.
				if (currentClients > max && tier2Count > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 2.0)))
				{
					return new Object[] { null, Integer.valueOf(1) };
				}

				if (currentClients > max && tier3Count > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.5)))
				{
					return new Object[] { null, Integer.valueOf(1) };
				}

				if (currentClients > max && tier1Count > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.1)))
				{
					return new Object[] { null, Integer.valueOf(1) };
				}

				max = (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 100.0));
			}
		}

		Object[] ret;
		try
		{
			synchronized (clientProxies)
			{
				// A known client id re-registers even when the limit has been reached.
				if (clientProxies.containsKey(clientId) || currentClients < max)
				{
					clientProxy = clientProxies.get(clientId);
					if (clientProxy != null)
					{
						clientProxy.setClientInfo(clientInfo);
						clientProxy.setUserClient(client);
						existing = true;
					}
					else
					{
						// New clients are admitted here only if they are type 4 and their intended
						// solution's metadata is an import hook; a failed lookup is logged and
						// leads to refusal.
						if (isRunning() || isStopping())
						{
							// only import hook solutions are allowed
							boolean allowed = false;
							if (clientInfo.getApplicationType() == 4 && clientInfo.getSolutionIntendedToBeLoaded() != null)
							{
								try
								{
									RootObjectMetaData metaData = ApplicationServerRegistry.get().getLocalRepository().getRootObjectMetaData(
										clientInfo.getSolutionIntendedToBeLoaded(), 43);
									if (metaData instanceof SolutionMetaData && SolutionMetaData.isImportHook((SolutionMetaData)metaData))
									{
										allowed = true;
									}
								}
								catch (Exception e)
								{
									log.error(STRINGS[18] + clientInfo.getSolutionIntendedToBeLoaded() + "", e);
								}
							}
							if (!allowed)
							{
								return new Object[] { null, Integer.valueOf(2) };
							}
						}

						// A new client always gets a fresh random id, and any id the caller
						// supplied is replaced; the loop retries until the id is unused in the
						// map.
						do
						{
							clientId = UUID.randomUUID().toString();
						}
						while (clientProxies.containsKey(clientId));

						clientInfo.setClientId(clientId);
						clientProxy = new ClientProxy(this, client, clientInfo, preQueueHandler);

						clientProxy.initialize();
						clientProxy.start();
					}

					// Runs for both new and re-registered proxies, so both restart their
					// timestamps and queue membership.
					clientProxy.refreshTimestamps();
					clientProxy.updateQueues();

					clientProxies.put(clientId, clientProxy);
					registered = true;

					// The status can be 1 even after a successful registration; for example, with
					// 10 licensed users and 10 current clients, 10 < 11 admits the client, but 10
					// < 10 fails, so the status is 1.
					int maxAllowed = (LicenseManager.hasUnlimitedWebLicenses() && clientInfo.getApplicationType() == 5) ? max
						: LicenseManager.getMaxUserCount();
					ret = new Object[] { clientId, Integer.valueOf(currentClients < maxAllowed ? 0 : 1) };
				}
				else
				{
					return new Object[] { null, Integer.valueOf(1) };
				}
			}
		}
		finally
		{
			// The finally block also runs on the early returns; on those paths registered is false
			// and clientProxy is null, so nothing happens. A logStart failure is logged and does
			// not undo the registration.
			if (registered)
			{
				try
				{
					clientStore.logStart(clientId);
				}
				catch (Exception e1)
				{
					log.error(STRINGS[19], e1);
				}
			}
			if (clientProxy != null)
			{
				// Called after the clientProxies lock is released, so the idleQueue lock is never
				// taken while that map is held.
				updateIdleQueue(clientProxy);
				if (existing)
				{
					clientProxy.dispose();
				}
			}
		}
		return ret;
	}

	/**
	 * An unknown id does nothing. The map entry is removed at once, while closing the proxy is
	 * left to the scheduled task.
	 */
	@TerracottaAutolockWrite
	public void removeClient(String clientID, String message, int waitMilis)
	{
		ClientProxy clientProxy = null;
		synchronized (clientProxies)
		{
			clientProxy = clientProxies.remove(clientID);
		}
		if (clientProxy != null)
		{
			scheduleRemoval(clientProxy, message, waitMilis);
		}
	}

	/**
	 * After the executor is shut down, the removal is only traced and dropped.
	 */
	public void scheduleRemoval(ClientProxy clientProxy, String message, int waitMilis)
	{
		if (scheduler.isShutdown())
		{
			Debug.trace(STRINGS[7]);
			return;
		}

		// capture the user uid for the removal task
		String userUID = clientProxy.getClientInfo() != null ? clientProxy.getClientInfo().getUserUid() : null;
		ClientRemovalTask removeTask = new ClientRemovalTask(this, clientProxy, message, userUID);
		if (waitMilis <= 0)
		{
			scheduler.execute(removeTask);
		}
		else
		{
			scheduler.schedule(removeTask, waitMilis, TimeUnit.MILLISECONDS);
		}
	}

	@TerracottaAutolockWrite
	protected void removeClientNow(ClientProxy clientProxy, String message, String connectionID)
	{
		// Only proxies owned by this server are removed from the idle and expiry sets.
		boolean isLocal = Utils.equalObjects(serverRegistry.getServerId(), clientProxy.getServerInfo().getServerId());
		String clientID = null;
		// Any Throwable is logged and swallowed, so a failure in close skips logEnd, the listener
		// call and the pre-queue cleanup that follow it.
		try
		{
			clientID = clientProxy.getClientInfo().getClientId();
			synchronized (clientProxies)
			{
				// When called after removeClient, the entry has already been removed, so this
				// removal is a no-op.
				clientProxies.remove(clientID);
			}
			log.trace(STRINGS[10] + clientID + STRINGS[8] + message);

			clientProxy.close();

			clientStore.logEnd(clientID, connectionID);

			if (isLocal)
			{
				synchronized (idleQueue)
				{
					idleQueue.remove(clientProxy);
				}
				synchronized (expiryQueue)
				{
					expiryQueue.remove(clientProxy);
				}
			}

			removalListener.onClientRemoved(clientID);

			preQueueHandler.remove(clientProxy);
		}
		catch (Throwable e)
		{
			log.error(STRINGS[9] + clientID, e);
		}
	}

	@TerracottaAutolockRead
	Map<String, ClientProxy> getClientsCopy()
	{
		synchronized (clientProxies)
		{
			// HashMap.clone copies only the map, so callers can iterate without the lock but still
			// share the proxy objects.
			return (Map<String, ClientProxy>)clientProxies.clone();
		}
	}

	@TerracottaAutolockRead
	public ClientProxy getClientProxy(String clientId)
	{
		synchronized (clientProxies)
		{
			return clientProxies.get(clientId);
		}
	}

	@TerracottaAutolockRead
	public boolean hasClient(String clientId)
	{
		synchronized (clientProxies)
		{
			return clientProxies.containsKey(clientId);
		}
	}

	public LicenseManager2 getServerRegistry()
	{
		return serverRegistry;
	}

	@TerracottaAutolockRead
	public int getClientCount()
	{
		synchronized (clientProxies)
		{
			return clientProxies.size();
		}
	}

	@TerracottaAutolockRead
	public int getDesktopClientCount()
	{
		int count = 0;
		synchronized (clientProxies)
		{
			for (ClientProxy element : clientProxies.values())
			{
				ClientProxy cp = element;

				// A desktop client is any client whose application type is neither 5 nor 4.
				if (cp.getClientInfo().getApplicationType() != 5 && cp.getClientInfo().getApplicationType() != 4)
				{
					count++;
				}
			}
		}

		return count;
	}

	@TerracottaAutolockWrite
	public void sendToAll(Object[] message)
	{
		synchronized (clientProxies)
		{
			// Messages are sent while the map lock is held, so registrations and removals wait
			// until every sendMessage returns.
			for (ClientProxy element : clientProxies.values())
			{
				element.sendMessage(message);
			}
		}
	}

	@TerracottaAutolockWrite
	public void sendToServerClients(Object[] message)
	{
		synchronized (clientProxies)
		{
			for (ClientProxy clientProxy : clientProxies.values())
			{
				// only the clients of this server
				if (serverRegistry.getServerId().equals(clientProxy.getServerInfo().getServerId()))
				{
					clientProxy.sendMessage(message);
				}
			}
		}
	}

	/**
	 * A finite expiry is reset to 0 and re-evaluated through updateExpiry; an expiry of
	 * Long.MAX_VALUE is marked -1 instead. The nested lock on expiryQueue is reentrant.
	 */
	public void requeueClient(ClientProxy clientProxy)
	{
		synchronized (expiryQueue)
		{
			if (clientProxy.getExpiryTime() < Long.MAX_VALUE)
			{
				clientProxy.setExpiryTime(0);
				updateExpiry(clientProxy);
			}
			else
			{
				clientProxy.setExpiryTime(-1);
			}
		}
	}

	/**
	 * A proxy not yet in the set is added only if it is queueable, with idleSince set to now and
	 * expiry 0. For a proxy already queued, time = max(min(expiry, now), idleSince + timeout). For
	 * example, with expiry 0, now 5000, idleSince 1000 and timeout 3000, time = max(0, 4000) =
	 * 4000. With activity at 500 and pingTimeout 3000, 4000 > 3500, so the proxy is removed right
	 * away.
	 */
	public void updateExpiry(ClientProxy clientProxy)
	{
		String clientID = clientProxy.getClientInfo().getClientId();
		if (log.isTraceEnabled()) log.trace(STRINGS[20] + clientID);
		synchronized (expiryQueue)
		{
			if (!expiryQueue.contains(clientProxy))
			{
				if (clientProxy.isQueueable())
				{

					if (log.isTraceEnabled()) log.trace(STRINGS[25] + clientID + STRINGS[26]);
					clientProxy.setIdleSince(System.currentTimeMillis());
					clientProxy.setExpiryTime(0);
					expiryQueue.add(clientProxy);
					expiryQueue.notifyAll();
				}
				else if (log.isTraceEnabled())
					log.trace(STRINGS[25] + clientID + STRINGS[24]);
			}
			else
			{
				if (log.isTraceEnabled())
					log.trace(STRINGS[25] + clientID + STRINGS[27] + clientProxy.getExpiryTime() + STRINGS[23] +
						clientProxy.getActivityTimestamp() + STRINGS[21] + pingTimeout + "");
				if (clientProxy.getExpiryTime() < Long.MAX_VALUE)
				{
					// not later than now, but not before the end of the idle period
					long time = Math.max(Math.min(clientProxy.getExpiryTime(), System.currentTimeMillis()), clientProxy.getIdleSince() +
						clientProxy.getTimeout());

					if ((time > clientProxy.getActivityTimestamp() + pingTimeout) || (!clientProxy.isQueueable()))
					{
						expiryQueue.remove(clientProxy);
						scheduleRemoval(clientProxy, STRINGS[22], 0);
					}
					else if (time != clientProxy.getExpiryTime())
					{
						// The proxy is taken out before setIdleSince and put back afterwards, so
						// the TreeSet finds and places it by the changed value.
						expiryQueue.remove(clientProxy);
						clientProxy.setIdleSince(time);
						expiryQueue.add(clientProxy);
						expiryQueue.notifyAll();
					}
				}
			}
		}

	}

	/**
	 * An unknown client id does nothing; the same holds for updateClientInfo, refreshClient and
	 * markClientActive.
	 */
	public void setClientSolution(String clientID, int openSolutionId)
	{
		ClientProxy proxy = getClientProxy(clientID);
		if (proxy != null)
		{
			proxy.setSolution(openSolutionId);
			proxy.start();
			proxy.updateQueues();
			proxy.refreshTimestamps();
		}
	}

	public void updateClientInfo(String clientID, ClientInfo clientInfo)
	{
		ClientProxy proxy = getClientProxy(clientID);
		if (proxy != null)
		{
			proxy.setClientInfo(clientInfo);
			proxy.updateQueues();
			proxy.refreshTimestamps();
		}
	}

	public void refreshClient(String clientID)
	{
		ClientProxy proxy = getClientProxy(clientID);
		if (proxy != null)
		{
			proxy.updateQueues();
			proxy.refreshTimestamps();
		}
	}

	public void markClientActive(String clientID)
	{
		ClientProxy proxy = getClientProxy(clientID);
		if (proxy != null)
		{
			proxy.refreshTimestamps();
		}
	}

	public void updateIdleQueue(ClientProxy entry)
	{
		synchronized (idleQueue)
		{
			// entries idle for more than 10 seconds are reset
			if (System.currentTimeMillis() - entry.getIdleSince() > 10000)
			{
				idleQueue.remove(entry);
				entry.clearIdleMark();
			}

			// A proxy that is not queueable is never added, and a proxy already present is not
			// added twice.
			if (!idleQueue.contains(entry) && entry.isQueueable())
			{
				idleQueue.add(entry);
				idleQueue.notifyAll();
			}
		}
	}

	@TerracottaAutolockRead
	public void forEachClient(ClientVisitor visitor)
	{
		synchronized (clientProxies)
		{
			// The visitor runs under the map lock, so it must not wait on other threads that need
			// that lock. Each element's failure is logged and iteration continues.
			for (ClientProxy element : clientProxies.values())
			{
				try
				{
					visitor.visit(element);
				}
				catch (Throwable e)
				{
					log.error(STRINGS[1] + visitor, e);
				}
			}
		}
	}

	@TerracottaAutolockRead
	public int countClientsBySolution(int solutionDefinitionID)
	{
		synchronized (clientProxies)
		{
			// An id of zero or less counts all clients.
			if (solutionDefinitionID <= 0)
			{
				return clientProxies.size();
			}
			else
			{
				int count = 0;
				for (ClientProxy element : clientProxies.values())
				{
					try
					{
						if (element.getOpenSolutionID() == solutionDefinitionID)
						{
							count++;
						}
					}
					catch (Throwable e)
					{
						log.error(STRINGS[0] + solutionDefinitionID, e);
					}
				}
				return count;
			}
		}
	}

	@TerracottaAutolockRead
	public int countClientsWithInfo(String info)
	{
		int count = 0;
		// A null info string counts as no match and returns 0 without locking.
		if (info == null)
			return count;

		synchronized (clientProxies)
		{
			for (ClientProxy element : clientProxies.values())
			{
				try
				{
					if (element.getClientInfo().getInfos().contains(info))
					{
						count++;
					}
				}
				catch (Throwable e)
				{
					log.error(STRINGS[13] + info, e);
				}
			}
		}

		return count;
	}

	@TerracottaAutolockRead
	public TimeZone getClientTimeZone(String currentClientID)
	{
		synchronized (clientProxies)
		{
			ClientProxy proxy = clientProxies.get(currentClientID);
			return proxy != null ? proxy.getClientInfo().getTimeZone() : null;
		}
	}

	/**
	 * Returns null for a null id, an unknown client, or a client whose swing flag differs from the
	 * server's; otherwise it returns the client's time zone with the shared swing flag.
	 */
	public Pair<TimeZone, Boolean> getClientTimeZoneAndMode(String currentClientID)
	{
		if (currentClientID == null)
		{
			return null;
		}
		ClientProxy proxy = getClientProxy(currentClientID);
		if (proxy == null)
		{
			// no client in map
			return null;
		}
		boolean swingClient = Utils.isSwingClient(proxy.getClientInfo().getApplicationType());
		if (swingMode && swingClient)
		{
			// both server and client are in swing mode
			return new Pair<TimeZone, Boolean>(getClientTimeZone(currentClientID), Boolean.TRUE);
		}
		else if (!swingMode && !swingClient)
		{
			// both server and client are NOT in swing mode
			return new Pair<TimeZone, Boolean>(getClientTimeZone(currentClientID), Boolean.FALSE);
		}
		else
		{
			// server and client modes differ, no conversion possible
			return null;
		}
	}

	/**
	 * Returns the server's current time unless the client is known and its mode matches; in that
	 * case the current millis are converted from the server's default zone to the client's zone.
	 */
	public Date getClientDate(String currentClientID)
	{
		if (currentClientID == null || getClientProxy(currentClientID) == null)
		{
			return new Date();
		}
		else
		{
			// get the client's timezone and mode (swing mode or not) and convert the time
			Pair<TimeZone, Boolean> clientMode = getClientTimeZoneAndMode(currentClientID);
			if (clientMode != null)
			{
				long time = System.currentTimeMillis();
				time = TimezoneUtils.convertOutgoingDate(time, clientMode.getLeft(), TimeZone.getDefault(), clientMode.getRight().booleanValue());
				return new Date(time);
			}
			else
			{
				// mismatching swing mode - return just new Date
				return new Date();
			}
		}
	}

	@TerracottaAutolockRead
	public boolean setSolutionMethodActive(String methodName, int solutionDefinitionID, String uuid, StartupArguments arguments)
	{
		ClientProxy executingProxy = null;

		// find a client executing that solution...
		synchronized (clientProxies)
		{
			for (ClientProxy element : clientProxies.values())
			{
				try
				{
					// The first alive type-2 proxy that has this solution open and whose special
					// identifier equals methodName is chosen; activation happens after the lock is
					// released.
					if (element.getOpenSolutionID() == solutionDefinitionID && element.isAlive() &&
						methodName.equals(element.getClientInfo().getSpecialClientIndentifier()) && element.getClientInfo().getApplicationType() == 2)
					{
						executingProxy = element;
						break;
					}
				}
				catch (Throwable e)
				{
					log.error(STRINGS[6] + solutionDefinitionID + STRINGS[4] + methodName, e);
				}

			}
		}

		if (executingProxy != null)
		{
			if (Debug.tracing()) Debug.trace(STRINGS[5] + methodName + STRINGS[3] + uuid + STRINGS[2] + arguments);
			executingProxy.activateSolutionMethod(uuid, arguments);
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Clients of this server are queued for removal first, then the executor, pre-queue handler
	 * and both threads are stopped.
	 */
	public void shutdown()
	{
		removeServerClients(serverRegistry.getServerId());
		scheduler.shutdownNow();
		preQueueHandler.shutdown();
		sweeper.stop();
		monitor.stop();
	}

	/**
	 * Used both for this server at shutdown and for any other server id passed in; it also clears
	 * that server's entries in the pre-queue handler and LicenseManager2.
	 */
	public void removeServerClients(String serverID)
	{
		removeClientsOfServer(serverID);
		preQueueHandler.removeServer(serverID);
		LicenseManager2.cleanupServer(serverID);
	}

	@TerracottaAutolockWrite
	private void removeClientsOfServer(String serverID)
	{
		// scheduleRemoval does not touch the map, so these entries stay registered until each task
		// reaches removeClientNow.
		synchronized (clientProxies)
		{
			List<ClientProxy> toRemove = new ArrayList<ClientProxy>();
			for (ClientProxy element : clientProxies.values())
			{
				if (serverID.equals(element.getServerInfo().getServerId()))
				{
					toRemove.add(element);
				}
			}
			for (ClientProxy element : toRemove)
			{
				try
				{
					scheduleRemoval(element, STRINGS[12], 0);
				}
				catch (Exception e)
				{
					Debug.error(STRINGS[11], e);
				}
			}
		}
	}

	@TerracottaAutolockRead
	public boolean isRunning()
	{
		return running;
	}

	@TerracottaAutolockWrite
	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public boolean isStopping()
	{
		return stopping;
	}

	public void setStopping(boolean stopping)
	{
		this.stopping = stopping;
	}

	/**
	 * Returns null for an unknown id, since it delegates to getClientProxy.
	 */
	public IClientInternal getClient(String clientId)
	{
		return getClientProxy(clientId);
	}
}
