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
import com.pritalia.j2db.server.main.InternalClient;
import com.pritalia.j2db.server.main.LicenseManager;
import com.pritalia.j2db.server.main.NodeSession;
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
import java.util.Iterator;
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
 * Manages the clients that are registered with this server.
 */
@TerracottaInstrumentedClass
@ThreadSafe
public class ClientManager implements IClientManagerInternal
{
	private static final Logger log = LoggerFactory.getLogger(ClientManager.class.getCanonicalName());

	/**
	 * All registered clients, mapped onto their client ids.
	 */
	@TerracottaRoot
	private final HashMap<String, ClientProxy> clientProxies;

	private final ClientMessagePreQueueHandler preQueueHandler;

	/**
	 * The server that this ClientManager manages clients for.
	 */
	private final NodeSession server;

	/**
	 * Clients that are tracked for activity timeout.
	 */
	private final SortedSet<ClientProxy> activeProxies;

	/**
	 * Clients that are tracked for idle time.
	 */
	private final SortedSet<ClientProxy> idleProxies;

	private final long clientTimeout;

	/**
	 * Allowed time between the activity timestamp and the timeout timestamp of a client.
	 */
	private final long activityTimeout;

	private final long inactivityTimeout;

	/**
	 * Thread pool for removing clients.
	 */
	private final ScheduledExecutorService executor;
	private final ClientRemovalListener removalListener;

	private final ClientStore clientStore;

	@TerracottaRoot
	private volatile boolean accepting;

	private volatile boolean stopping;

	/**
	 * Decides for which kind of client (Swing or non-Swing) a time zone is handed out.
	 */
	private final boolean swingPriority;

	private final ClientExpiryDispatcher queueProcessor;

	private final ClientExpiryWatcher cleanupTask;

	private int pendingCount;

	private int smartClientCount;

	private int headlessCount;

	private int serviceCount;

	public static int flowFlag;

	private static final String[] strings;

	static
	{
		String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encodedStrings.length];
		for (int stringIndex = 0; stringIndex < encodedStrings.length; stringIndex++)
		{
			char[] chars = encodedStrings[stringIndex].toCharArray();
			for (int charIndex = 0; charIndex < chars.length; charIndex++)
			{
				int mask;
				switch (charIndex % 5)
				{
					case 0 :
						mask = 125;
						break;
					case 1 :
						mask = 46;
						break;
					case 2 :
						mask = 57;
						break;
					case 3 :
						mask = 101;
						break;
					default :
						mask = 74;
						break;
				}
				chars[charIndex] = (char)(chars[charIndex] ^ mask);
			}
			strings[stringIndex] = new String(chars).intern();
		}
	}

	/**
	 * Sets stuff up.
	 *
	 * @param cluster The cluster context.
	 * @param props Pritalia settings.
	 * @param poolSize Thread pool size of the client removal executor.
	 * @param activityTimeout Activity timeout in milliseconds.
	 * @param inactivityTimeout Inactivity timeout in milliseconds.
	 * @param clientTimeout Client timeout in milliseconds.
	 * @param removalListener The removal listener to notify of client removals, by client id.
	 * @param isJ2dbServerContext Whether to use a ClientStore instead of a NullClientStore.
	 */
	public ClientManager(ClusterContext cluster, Properties props, int poolSize, long activityTimeout, long inactivityTimeout, long clientTimeout,
		ClientRemovalListener removalListener, boolean isJ2dbServerContext)
	{
		stopping = false;
		if (isJ2dbServerContext)
		{
			clientStore = new ClientStore(this, cluster);
		}
		else
		{
			clientStore = new NullClientStore(this);
		}

		// server stuff
		server = NodeSession.getInstance();
		clientProxies = new HashMap<String, ClientProxy>();
		idleProxies = new TreeSet<ClientProxy>(new IdleComparator(null));
		activeProxies = new TreeSet<ClientProxy>(new ActivityComparator(null));
		preQueueHandler = new ClientMessagePreQueueHandler(server.getServerId(), this);

		// client removal stuff
		this.activityTimeout = activityTimeout;
		this.inactivityTimeout = inactivityTimeout;
		this.clientTimeout = clientTimeout;
		this.removalListener = removalListener;

		executor = new PritaliaScheduledExecutor(1, poolSize, 1);

		// get other settings
		swingPriority = Utils.getAsBoolean(props.getProperty(strings[14], strings[12]));

		// start queue processor
		queueProcessor = new ClientExpiryDispatcher(this, null);

		Thread t = new Thread(queueProcessor, strings[11]);
		t.setDaemon(true);
		t.start();

		// start watchdog
		cleanupTask = new ClientExpiryWatcher(this, null);

		Thread t2 = new Thread(cleanupTask, strings[13]);
		t2.setDaemon(true);
		t2.start();

		// start tasks
		new PreloadTask(this).run();
		new ReloadTask(this).run();
		new SyncTask(this).run();
		new WatchdogTask(this).run();
	}

	/**
	 * Registers a client.
	 *
	 * @param client The client to register.
	 * @param clientInfo The client's information.
	 * @return Two elements in a {@link java.lang.Object} array, the first being the client's id,
	 * the second being an integer flag denoting the outcome of the action.
	 */
	@TerracottaAutolockWrite
	public Object[] registerClient(IUserClient client, ClientInfo clientInfo)
	{
		String clientUUID = clientInfo.getClientId();
		int connectedClientCount = getClientCount();

		int allowedClients;
		if (client instanceof InternalClient)
		{
			// All internal clients are allowed to connect.
			allowedClients = Integer.MAX_VALUE;
		}
		else
		{
			allowedClients = (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.1));
			if (LicenseManager.hasUnlimitedWebLicenses())
			{
				if (clientInfo.getApplicationType() == 5 || clientInfo.getApplicationType() == 4)
				{
					allowedClients = Integer.MAX_VALUE;
				}
				else
				{
					// only count the clients that are not of application type 4 or 5
					connectedClientCount = getOtherClientCount();
				}
			}
			else if (clientInfo.getApplicationType() == 5)
			{
				if (connectedClientCount > allowedClients && smartClientCount > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 2.0)))
				{
					return new Object[] { null, 1 };
				}
				if (connectedClientCount > allowedClients && headlessCount > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.5)))
				{
					return new Object[] { null, 1 };
				}
				if (connectedClientCount > allowedClients && serviceCount > (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 1.1)))
				{
					return new Object[] { null, 1 };
				}
				allowedClients = (int)Math.ceil(Math.abs(LicenseManager.getMaxUserCount() * 100.0));
			}
		}

		ClientProxy proxy = null;
		boolean added = false, insert = false;
		Object[] objs;
		try
		{
			synchronized (clientProxies)
			{
				if (!clientProxies.containsKey(clientUUID) && connectedClientCount >= allowedClients)
				{
					// Client with a new id tried to connect, but the limit was reached.
					return new Object[] { null, 1 };
				}

				proxy = clientProxies.get(clientUUID);
				if (proxy != null)
				{
					// known client, reuse its proxy
					proxy.setClientInfo(clientInfo);
					proxy.setClient(client);
					added = true;
				}
				else
				{
					if (isAccepting() || isStopping())
					{
						// in this state only import hook clients are let in
						boolean importHookConnecting = false;
						if (clientInfo.getApplicationType() == 4 && clientInfo.getSolutionIntendedToBeLoaded() != null)
						{
							try
							{
								RootObjectMetaData rom = ApplicationServerRegistry.get().getLocalRepository().getRootObjectMetaData(
									clientInfo.getSolutionIntendedToBeLoaded(), 43);
								if (rom instanceof SolutionMetaData && SolutionMetaData.isImportHook(((SolutionMetaData)rom)))
								{
									importHookConnecting = true;
								}
							}
							catch (Exception ex)
							{
								log.error(strings[24] + clientInfo.getSolutionIntendedToBeLoaded() + "", ex);
							}
						}
						if (!importHookConnecting)
						{
							return new Object[] { null, 2 };
						}
					}

					do
					{
						// new client: generate an unused id
						clientUUID = UUID.randomUUID().toString();
					}
					while (clientProxies.containsKey(clientUUID));
					clientInfo.setClientId(clientUUID);
					proxy = new ClientProxy(this, client, clientInfo, preQueueHandler);
					proxy.initialize();
					proxy.applyClientLevel();
				}
				proxy.touch();
				proxy.refresh();
				clientProxies.put(clientUUID, proxy);
				insert = true;
				int maxClients;
				if (LicenseManager.hasUnlimitedWebLicenses() && clientInfo.getApplicationType() == 5)
				{
					maxClients = allowedClients;
				}
				else
				{
					maxClients = LicenseManager.getMaxUserCount();
				}
				objs = new Object[] { clientUUID, connectedClientCount < maxClients ? 0 : 1 };
			}
		}
		finally
		{
			if (insert)
			{
				try
				{
					clientStore.log(clientUUID);
				}
				catch (Exception e2)
				{
					log.error(strings[23], e2);
				}
			}
			if (proxy != null)
			{
				trackIdleClient(proxy);
				if (added)
				{
					proxy.reconnect();
				}
			}
		}
		return objs;
	}

	/**
	 * Removes a client.
	 *
	 * @param clientID The id of the client.
	 * @param reason The reason for the removal.
	 * @param delay The delay of the removal in milliseconds.
	 */
	@TerracottaAutolockWrite
	public void removeClient(String clientID, String reason, int delay)
	{
		ClientProxy proxy = null;
		synchronized (clientProxies)
		{
			proxy = clientProxies.remove(clientID);
		}
		if (proxy != null)
		{
			scheduleRemoval(proxy, reason, delay);
		}
	}

	/**
	 * Schedules a client proxy for removal.
	 *
	 * @param proxy The client proxy.
	 * @param reason Removal reason.
	 * @param delay Delay in milliseconds; the removal is executed right away when it is not positive.
	 */
	public void scheduleRemoval(ClientProxy proxy, String reason, int delay)
	{
		if (executor.isShutdown())
		{
			Debug.trace(strings[21]);
			return;
		}
		String clientUserUID = proxy.getClientInfo() != null ? proxy.getClientInfo().getUserUid() : null;
		RemovalTask removalTask = new RemovalTask(this, proxy, reason, clientUserUID);

		if (delay <= 0)
		{
			executor.execute(removalTask);
		}
		else
		{
			executor.schedule(removalTask, delay, TimeUnit.MILLISECONDS);
		}
	}


	/**
	 * Removes a client proxy.
	 *
	 * @param proxy The proxy to remove.
	 * @param reason The reason for the removal, used for logging purposes.
	 * @param detail Detail that is passed to the client store.
	 */
	@TerracottaAutolockWrite
	protected void removeClientProxy(ClientProxy proxy, String reason, String detail)
	{
		boolean sameServer = Utils.equalObjects(server.getServerId(), proxy.getServerInfo().getServerId());
		String clientUUID = null;
		try
		{
			clientUUID = proxy.getClientInfo().getClientId();
			synchronized (clientProxies)
			{
				clientProxies.remove(clientUUID);
			}
			log.trace(strings[27] + clientUUID + strings[26] + reason);
			// stop client
			proxy.stop();
			clientStore.logWithDetail(clientUUID, detail);
			if (sameServer)
			{
				synchronized (idleProxies)
				{
					idleProxies.remove(proxy);
				}
				synchronized (activeProxies)
				{
					activeProxies.remove(proxy);
				}
			}
			// inform listener
			removalListener.clientRemoved(clientUUID);
			// pass removal to pre queue
			preQueueHandler.removeClient(proxy);
		}
		catch (Throwable e)
		{
			log.error(strings[25] + clientUUID, e);
		}
	}

	/**
	 * Returns a copy of the internal client proxy map.
	 *
	 * @return A shallow copy of the internal client proxy map.
	 */
	@TerracottaAutolockRead
	Map<String, ClientProxy> getClientsCopy()
	{
		Map<String, ClientProxy> clientProxiesCopy;
		synchronized (clientProxies)
		{
			clientProxiesCopy = (Map<String, ClientProxy>)clientProxies.clone();
		}
		return clientProxiesCopy;
	}

	/**
	 * Returns the client proxy for a client id.
	 *
	 * @param clientId The client id.
	 * @return The client proxy, <code>null</code> if not found.
	 */
	@TerracottaAutolockRead
	public ClientProxy getClientProxy(String clientId)
	{
		ClientProxy clientProxy;
		synchronized (clientProxies)
		{
			clientProxy = clientProxies.get(clientId);
		}
		return clientProxy;
	}

	/**
	 * Checks the existence of a client id.
	 *
	 * @param clientId The id of the client.
	 * @return <code>true</code> if a client proxy exists for the id, <code>false</code> otherwise.
	 */
	@TerracottaAutolockRead
	public boolean hasClient(String clientId)
	{
		boolean hasClient;
		synchronized (clientProxies)
		{
			hasClient = clientProxies.containsKey(clientId);
		}
		return hasClient;
	}

	/**
	 * @return The <code>NodeSession</code> instance.
	 */
	public NodeSession getServer()
	{
		return server;
	}

	/**
	 * Total amount of client proxies.
	 *
	 * @return The amount of client proxies.
	 */
	@TerracottaAutolockRead
	public int getClientCount()
	{
		int clientCount;
		synchronized (clientProxies)
		{
			clientCount = clientProxies.size();
		}
		return clientCount;
	}

	/**
	 * Amount of client proxies whose application type is neither 4 nor 5.
	 *
	 * @return The amount of client proxies.
	 */
	@TerracottaAutolockRead
	public int getOtherClientCount()
	{
		int otherClientCount = 0;
		synchronized (clientProxies)
		{
			for (Iterator<ClientProxy> it = clientProxies.values().iterator(); it.hasNext();)
			{
				ClientProxy proxy = it.next();
				if (proxy.getClientInfo().getApplicationType() != 5 && proxy.getClientInfo().getApplicationType() != 4)
				{
					otherClientCount++;
				}
			}
		}
		return otherClientCount;
	}

	/**
	 * Sends a message to all registered clients.
	 *
	 * @param dataObject The object data to send.
	 */
	@TerracottaAutolockWrite
	public void sendToAll(Object[] dataObject)
	{
		synchronized (clientProxies)
		{
			for (Iterator<ClientProxy> it = clientProxies.values().iterator(); it.hasNext();)
			{
				ClientProxy proxy = it.next();
				proxy.send(dataObject);
			}
		}
	}

	/**
	 * Sends a message to all clients of this server.
	 *
	 * @param dataObject The object data to send.
	 */
	@TerracottaAutolockWrite
	public void sendToServer(Object[] dataObject)
	{
		synchronized (clientProxies)
		{
			for (Iterator<ClientProxy> it = clientProxies.values().iterator(); it.hasNext();)
			{
				ClientProxy proxy = it.next();
				if (server.getServerId().equals(proxy.getServerInfo().getServerId()))
				{
					proxy.send(dataObject);
				}
			}
		}
	}

	/**
	 * Lets the client manager know that the client was active on the server.
	 *
	 * @param proxy The client proxy.
	 */
	public void checkClientActivity(ClientProxy proxy)
	{
		synchronized (activeProxies)
		{
			if (proxy.getTimeoutTimestamp() < Long.MAX_VALUE)
			{
				proxy.setActivityCount(0L);
				updateTimeout(proxy);
			}
			else
			{
				proxy.setActivityCount(-1L);
			}
		}
	}

	/**
	 * Adds a proxy to the active proxy list, or checks whether it timed out when it is on the list already.
	 *
	 * @param proxy The client proxy.
	 */
	public void updateTimeout(ClientProxy proxy)
	{
		String clientID = proxy.getClientInfo().getClientId();
		if (log.isTraceEnabled())
		{
			log.trace(strings[8] + clientID);
		}
		synchronized (activeProxies)
		{
			// check if this client was added already
			if (!activeProxies.contains(proxy))
			{
				if (proxy.isTimeoutTracked())
				{
					if (log.isTraceEnabled())
					{
						log.trace(strings[2] + clientID + strings[1]);
					}
					// insert into sorted set
					proxy.setTimeoutTimestamp(System.currentTimeMillis());
					proxy.setActivityCount(0L);
					activeProxies.add(proxy);
					activeProxies.notifyAll();
				}
				else
				{
					if (log.isTraceEnabled())
					{
						log.trace(strings[2] + clientID + strings[7]);
					}
				}
			}
			else
			{
				if (log.isTraceEnabled())
				{
					log.trace(strings[2] + clientID + strings[4] + proxy.getTimeoutTimestamp() + strings[3] + proxy.getActivityTimestamp() + strings[5] +
						activityTimeout + "");
				}
				if (proxy.getTimeoutTimestamp() < Long.MAX_VALUE)
				{
					long timestamp = Math.max(Math.min(proxy.getTimeoutTimestamp(), System.currentTimeMillis()), proxy.getIdleTimestamp() + proxy.getIdleTimeout());
					if (timestamp > proxy.getActivityTimestamp() + activityTimeout || !(proxy.isTimeoutTracked()))
					{
						activeProxies.remove(proxy);
						scheduleRemoval(proxy, strings[6], 0);
					}
					else if (timestamp != proxy.getTimeoutTimestamp())
					{
						// update timestamp
						activeProxies.remove(proxy);
						proxy.setTimeoutTimestamp(timestamp);
						activeProxies.add(proxy);
						activeProxies.notifyAll();
					}
				}
			}
		}
	}

	/**
	 * Sets the new client level, if known by the client manager.
	 *
	 * @param clientID The id of the client.
	 * @param clientLevel The new client level.
	 */
	public void setClientLevel(String clientID, int clientLevel)
	{
		ClientProxy clientProxy = getClientProxy(clientID);
		if (clientProxy != null)
		{
			clientProxy.setClientLevel(clientLevel);
			clientProxy.applyClientLevel();
			clientProxy.refresh();
			clientProxy.touch();
		}
	}

	/**
	 * Updates client information, if known by the client manager.
	 *
	 * @param clientID The id of the client.
	 * @param info The new client information data.
	 */
	public void updateClientInfo(String clientID, ClientInfo info)
	{
		ClientProxy clientProxy = getClientProxy(clientID);
		if (clientProxy != null)
		{
			clientProxy.setClientInfo(info);
			clientProxy.refresh();
			clientProxy.touch();
		}
	}

	/**
	 * Refreshes state information.
	 *
	 * @param clientID The id of the client.
	 */
	public void refreshClient(String clientID)
	{
		ClientProxy clientProxy = getClientProxy(clientID);
		if (clientProxy != null)
		{
			clientProxy.refresh();
			clientProxy.touch();
		}
	}

	/**
	 * Touches a client, if known by the client manager.
	 *
	 * @param clientID The id of the client.
	 */
	public void touchClient(String clientID)
	{
		ClientProxy clientProxy = getClientProxy(clientID);
		if (clientProxy != null)
		{
			clientProxy.touch();
		}
	}

	/**
	 * Puts a client proxy on the idle tracking list.
	 *
	 * @param proxy The client proxy.
	 */
	public void trackIdleClient(ClientProxy proxy)
	{
		synchronized (idleProxies)
		{
			if (System.currentTimeMillis() - proxy.getIdleTimestamp() > 10000L)
			{
				idleProxies.remove(proxy);
				proxy.resetIdleTimestamp();
			}
			if (!idleProxies.contains(proxy) && proxy.isTimeoutTracked())
			{
				idleProxies.add(proxy);
				idleProxies.notifyAll();
			}
		}
	}

	/**
	 * Runs a visitor on the client proxies.
	 *
	 * @param visitor The visitor.
	 */
	@TerracottaAutolockRead
	public void forEachClient(ClientVisitor visitor)
	{
		synchronized (clientProxies)
		{
			for (Iterator<ClientProxy> it = clientProxies.values().iterator(); it.hasNext();)
			{
				// errors of the visitor do not stop the iteration
				try
				{
					ClientProxy proxy = it.next();
					visitor.visit(proxy);
				}
				catch (Throwable e)
				{
					log.error(strings[0] + visitor, e);
				}
			}
		}
	}

	/**
	 * Counts the amounts of clients active for a certain solution id.
	 *
	 * @param solID The solution id, all clients are counted when it is not positive
	 * @return The amount of clients that run the solution
	 */
	@TerracottaAutolockRead
	public int countClientsForSolution(int solID)
	{
		int clientCount = 0;
		synchronized (clientProxies)
		{
			if (solID <= 0)
			{
				return clientProxies.size();
			}
			for (Iterator<ClientProxy> it = clientProxies.values().iterator(); it.hasNext();)
			{
				try
				{
					ClientProxy proxy = it.next();
					if (proxy.getOpenSolutionID() == solID)
					{
						clientCount++;
					}
				}
				catch (Throwable e)
				{
					log.error(strings[20] + solID, e);
				}
			}
		}
		return clientCount;
	}

	/**
	 * Counts the amounts of clients registered with the info string.
	 *
	 * @param info The info string
	 * @return The amount of clients that have the info string
	 */
	@TerracottaAutolockRead
	public int countClientsWithInfo(String info)
	{
		if (info == null)
		{
			return 0;
		}
		int clientCount = 0;
		synchronized (clientProxies)
		{
			for (Iterator<ClientProxy> it = clientProxies.values().iterator(); it.hasNext();)
			{
				try
				{
					ClientProxy clientProxy = it.next();
					if (clientProxy.getClientInfo().getInfos().contains(info))
					{
						clientCount++;
					}
				}
				catch (Throwable e)
				{
					log.error(strings[22] + info, e);
				}
			}
		}
		return clientCount;
	}

	/**
	 * Returns the time zone of a certain client, or <code>null</code> if not available.
	 *
	 * @param clientID The client id.
	 * @return The client's time zone or <code>null</code>.
	 */
	@TerracottaAutolockRead
	public TimeZone getClientTimeZone(String clientID)
	{
		synchronized (clientProxies)
		{
			ClientProxy proxy = clientProxies.get(clientID);
			if (proxy != null)
			{
				return proxy.getClientInfo().getTimeZone();
			}
			return null;
		}
	}

	/**
	 * Returns the time zone of a certain client with a flag that tells whether it is a Swing client.
	 *
	 * <p>
	 * A time zone is only returned for Swing clients when Swing clients have priority,
	 * and only for non-Swing clients when they do not.
	 * </p>
	 *
	 * @param clientID The client id.
	 * @return The client's time zone with Swing flag, or <code>null</code>.
	 */
	public Pair<TimeZone, Boolean> getClientTimeZoneWithFlag(String clientID)
	{
		if (clientID == null)
		{
			return null;
		}
		ClientProxy clientProxy = getClientProxy(clientID);
		if (clientProxy == null)
		{
			return null;
		}
		boolean isSwingClient = Utils.isSwingClient(clientProxy.getClientInfo().getApplicationType());
		if (swingPriority && isSwingClient)
		{
			return new Pair<TimeZone, Boolean>(getClientTimeZone(clientID), Boolean.TRUE);
		}
		else
		{
			if (!swingPriority && !isSwingClient)
			{
				return new Pair<TimeZone, Boolean>(getClientTimeZone(clientID), Boolean.FALSE);
			}
		}
		return null;
	}

	/**
	 * Returns the current date converted for the time zone of a certain client.
	 *
	 * @param clientID The client id.
	 * @return The date for the client's time zone, or the current date if no time zone is available.
	 */
	public Date getClientDate(String clientID)
	{
		if (clientID != null && getClientProxy(clientID) != null)
		{
			Pair<TimeZone, Boolean> clientTimeZonePair = getClientTimeZoneWithFlag(clientID);
			if (clientTimeZonePair != null)
			{
				return new Date(TimezoneUtils.convertOutgoingDate(System.currentTimeMillis(), clientTimeZonePair.getLeft(), TimeZone.getDefault(),
					clientTimeZonePair.getRight().booleanValue()));
			}
		}
		return new Date();
	}

	/**
	 * Activates a solution method on a live client with the given special identifier that has the solution open.
	 *
	 * @param specialIndentifier The special identifier of the client.
	 * @param solID The id of the solution that must be opened on the client.
	 * @param methodName The name of the method to run.
	 * @param args Arguments to pass.
	 * @return <code>true</code> if a client was found, <code>false</code> otherwise.
	 */
	@TerracottaAutolockRead
	public boolean activateSolution(String specialIndentifier, int solID, String methodName, StartupArguments args)
	{
		ClientProxy clientProxy = null;
		synchronized (clientProxies)
		{
			Iterator<ClientProxy> it = clientProxies.values().iterator();
			while (it.hasNext())
			{
				try
				{
					final ClientProxy curClientProxy = it.next();
					if (curClientProxy.getOpenSolutionID() == solID && curClientProxy.isAlive() &&
						specialIndentifier.equals(curClientProxy.getClientInfo().getSpecialClientIndentifier()) &&
						curClientProxy.getClientInfo().getApplicationType() == 2)
					{
						clientProxy = curClientProxy;
						break;
					}
				}
				catch (Throwable e)
				{
					log.error(strings[16] + solID + strings[19] + specialIndentifier, e);
				}
			}
		}
		if (clientProxy != null)
		{
			if (Debug.tracing())
			{
				Debug.trace(strings[15] + specialIndentifier + strings[17] + methodName + strings[18] + args);
			}
			clientProxy.activateSolutionMethod(methodName, args);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Cleans up the clients of this server and stops the removal machinery.
	 */
	public void shutdown()
	{
		cleanupServer(server.getServerId());
		executor.shutdownNow();
		preQueueHandler.shutdown();

		queueProcessor.stop();
		cleanupTask.stop();
	}

	/**
	 * Cleans up everything that belongs to a server.
	 *
	 * @param serverID The id of the server.
	 */
	public void cleanupServer(String serverID)
	{
		// clients
		disconnectServerClients(serverID);
		// prequeue
		preQueueHandler.cleanupServer(serverID);
		// server sessions
		NodeSession.cleanupServer(serverID);
	}

	/**
	 * Schedules the removal of all clients that belong to a certain server.
	 *
	 * @param serverID The id of the server.
	 */
	@TerracottaAutolockWrite
	private void disconnectServerClients(String serverID)
	{
		synchronized (clientProxies)
		{
			List<ClientProxy> list = new ArrayList<ClientProxy>();
			for (Iterator<ClientProxy> it = clientProxies.values().iterator(); it.hasNext();)
			{
				ClientProxy proxy = it.next();
				if (serverID.equals(proxy.getServerInfo().getServerId()))
				{
					list.add(proxy);
				}
			}
			for (Iterator<ClientProxy> it = list.iterator(); it.hasNext();)
			{
				ClientProxy proxy = it.next();
				try
				{
					scheduleRemoval(proxy, strings[10], 0);
				}
				catch (Exception e)
				{
					Debug.error(strings[9], e);
				}
			}
		}
	}

	@TerracottaAutolockRead
	public boolean isAccepting()
	{
		return accepting;
	}

	@TerracottaAutolockWrite
	public void setAccepting(boolean accept)
	{
		accepting = accept;
	}

	public boolean isStopping()
	{
		return stopping;
	}

	public void setStopping(boolean stopping)
	{
		this.stopping = stopping;
	}

	public IClientInternal getClient(String clientID)
	{
		return getClientProxy(clientID);
	}

	static Logger getLog()
	{
		return log;
	}

	static SortedSet getActiveProxies(ClientManager manager)
	{
		return manager.activeProxies;
	}

	static long getInactivityTimeout(ClientManager manager)
	{
		return manager.inactivityTimeout;
	}

	static SortedSet getIdleProxies(ClientManager manager)
	{
		return manager.idleProxies;
	}

	static long getClientTimeout(ClientManager manager)
	{
		return manager.clientTimeout;
	}

	static ScheduledExecutorService getExecutor(ClientManager manager)
	{
		return manager.executor;
	}

	static int getPendingCount(ClientManager manager)
	{
		return manager.pendingCount;
	}

	static void setPendingCount(ClientManager manager, int count)
	{
		manager.pendingCount = count;
	}

	static int getSmartClientCount(ClientManager manager)
	{
		return manager.smartClientCount;
	}

	static void setSmartClientCount(ClientManager manager, int count)
	{
		manager.smartClientCount = count;
	}

	static int getHeadlessCount(ClientManager manager)
	{
		return manager.headlessCount;
	}

	static void setHeadlessCount(ClientManager manager, int count)
	{
		manager.headlessCount = count;
	}

	static int getServiceCount(ClientManager manager)
	{
		return manager.serviceCount;
	}

	static void setServiceCount(ClientManager manager, int count)
	{
		manager.serviceCount = count;
	}
}
