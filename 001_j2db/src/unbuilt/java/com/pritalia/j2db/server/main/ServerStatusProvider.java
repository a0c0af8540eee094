/*
 * Implements IServerStatus by passing each query on to the application server's data server or
 * client manager and returning the answers as arrays or maps. Performance timings,
 * critical-section locks and transactions come from the data server. Client lookups and counts
 * come from the client manager. Nested collections are flattened in iteration order. Locks and the
 * client map are returned as copies.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.IClient;
import com.pritalia.j2db.server.shared.IServerStatus;
import com.pritalia.j2db.server.shared.Lock;
import com.pritalia.j2db.server.shared.PerformanceTimingAggregate;
import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ServerStatusProvider implements IServerStatus
{

	/**
	 * Set once by the constructor and read by every method, which reaches the data server and
	 * client manager through it.
	 */
	final ApplicationServer applicationServer;

	private ServerStatusProvider(ApplicationServer applicationServer)
	{
		this.applicationServer = applicationServer;
	}

	@Override
	public PerformanceTimingAggregate[] getPerformanceData()
	{
		List<PerformanceTimingAggregate> results = new ArrayList<PerformanceTimingAggregate>();
		String[] performanceTimingContexts = applicationServer.dataServer.getPerformanceTimerCache().getPerformanceTimingContexts();
		// With exactly one timing context, the cache's own array is returned as is and the copy
		// into results is skipped. With no contexts the loop below never runs and an empty array
		// comes back.
		if (performanceTimingContexts.length == 1)
		{
			return applicationServer.dataServer.getPerformanceTimerCache().getPerformanceTiming(performanceTimingContexts[0]);
		}
		// Aggregates are joined in context order: contexts A with 2 entries and B with 3 give 5
		// entries, with A's first.
		for (String performanceTimingContext : performanceTimingContexts)
		{
			for (PerformanceTimingAggregate performanceTimingAggregate : applicationServer.dataServer.getPerformanceTimerCache().getPerformanceTiming(
				performanceTimingContext))
			{
				results.add(performanceTimingAggregate);
			}
		}
		return results.toArray(new PerformanceTimingAggregate[results.size()]);
	}

	@Override
	public Lock[] getLocks()
	{
		List<Lock> locks = new ArrayList<Lock>();
		for (Map<Object, Lock> tmpslocks : applicationServer.dataServer.getCriticalSectionLocks().values())
		{
			for (Lock l : tmpslocks.values())
			{
				// Locks are stored as a map of maps, and each lock is cloned so callers never hold
				// the server's own Lock objects.
				locks.add((Lock)l.clone());
			}
		}
		return locks.toArray(new Lock[locks.size()]);
	}

	@Override
	public void clearPerformanceData(String context)
	{
		applicationServer.dataServer.getPerformanceTimerCache().clearPerformanceData(context);
	}

	@Override
	public com.pritalia.j2db.server.shared.TransactionInfo[] getTransactions()
	{
		Map<?, TransactionInfo> copy = applicationServer.dataServer.getTransactions();
		return copy.values().toArray(new TransactionInfo[copy.size()]);
	}

	@Override
	public String[] getDataSourcesForClient(String clientId)
	{
		List<String> ds = new ArrayList<String>();
		Set<Pair<String, String>> set = applicationServer.dataServer.getClientsToUnlock(clientId);
		// A client with no recorded server and table pairs gives null here, which ends as an empty
		// array.
		if (set != null)
		{
			for (Pair<String, String> server_table : set)
			{
				ds.add(DataSourceUtils.createDBTableDataSource(server_table.getLeft(), server_table.getRight()));
			}
		}
		return ds.toArray(new String[ds.size()]);
	}

	@Override
	public IClient getClient(String clientId)
	{
		return applicationServer.clientManager.getClient(clientId);
	}

	@Override
	public int getNumberOfConnectedClients()
	{
		return applicationServer.clientManager.getNumberOfConnectedClients();
	}

	@Override
	public Map<String, IClient> getClients()
	{
		// This is a shallow copy, so callers can add or remove entries without changing the
		// manager's map, but the IClient objects are shared.
		return new HashMap<String, IClient>(applicationServer.clientManager.getClients());
	}

}
