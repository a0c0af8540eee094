/*
 * Answers status queries about the application server by reading from two collaborators reached
 * through ApplicationServer._access$8 and ApplicationServer._access$3. Performance data, locks,
 * transactions and table data sources come from the first; client lookups and counts come from the
 * second. Each list-style query builds a new array or map from the collaborator's collections.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.IClient;
import com.pritalia.j2db.server.shared.IServerStatus;
import com.pritalia.j2db.server.shared.PerformanceTimingAggregate;
import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runtime status of the application server: performance data, locks, transactions and clients.
 */
class ServerStatusImpl implements IServerStatus
{
	final ApplicationServer server;

	private ServerStatusImpl(ApplicationServer server)
	{
		this.server = server;
	}

	public PerformanceTimingAggregate[] getPerformanceData()
	{
		List<PerformanceTimingAggregate> rsult = new ArrayList<PerformanceTimingAggregate>();
		String[] poolNames = ApplicationServer._access$8(this.server).getPerformanceMonitor()
			.getPerformanceTimingContexts();
		// With exactly one timing context its array is returned as is; otherwise the arrays of all
		// contexts are joined in order, and zero contexts give an empty array.
		if (poolNames.length == 1)
		{
			return ApplicationServer._access$8(this.server).getPerformanceMonitor()
				.getPerformanceTiming(poolNames[0]);
		}

		for (String pool : poolNames)
		{
			PerformanceTimingAggregate[] timings = ApplicationServer._access$8(this.server).getPerformanceMonitor()
				.getPerformanceTiming(pool);
			for (PerformanceTimingAggregate performanceTimingAggregate : timings)
			{
				rsult.add(performanceTimingAggregate);
			}
		}
		return rsult.toArray(new PerformanceTimingAggregate[rsult.size()]);
	}

	public com.pritalia.j2db.server.shared.Lock[] getLocks()
	{
		List<com.pritalia.j2db.server.shared.Lock> rsult = new ArrayList<com.pritalia.j2db.server.shared.Lock>();
		// The outer map's values are per-table maps of locks, so the two loops flatten every lock
		// of every table into one array.
		for (Map< ? , com.pritalia.j2db.server.shared.Lock> tableLocks : ApplicationServer._access$8(this.server)
			.getLocks().values())
		{
			for (com.pritalia.j2db.server.shared.Lock l : tableLocks.values())
			{
				// The array holds each lock's clone() result rather than the lock object itself.
				com.pritalia.j2db.server.shared.Lock clone = (com.pritalia.j2db.server.shared.Lock)l.clone();
				rsult.add(clone);
			}
		}
		return rsult.toArray(new com.pritalia.j2db.server.shared.Lock[rsult.size()]);
	}

	public TransactionInfo[] getTransactions()
	{
		Map<String, TransactionInfo> ts = ApplicationServer._access$8(this.server).getTransactions();
		// Sizing the target array from ts matches it to the number of values, so toArray fills it
		// instead of allocating another.
		return ts.values().toArray(new TransactionInfo[ts.size()]);
	}

	public String[] getDataSourcesForClient(String clientid)
	{
		List<String> ds = new ArrayList<String>();
		Set clientTables = ApplicationServer._access$8(this.server).getTablesUsedByClient(clientid);
		// A client with no recorded tables yields an empty array rather than null.
		if (clientTables != null)
		{
			Iterator it = clientTables.iterator();
			while (it.hasNext())
			{
				// Each element is cast to Pair, and its left and right parts are passed as
				// strings, in that order, to build one data source name.
				Pair pair = (com.pritalia.j2db.util.Pair)it.next();
				ds.add(DataSourceUtils.createDBTableDataSource((String)pair.getLeft(),
					(String)pair.getRight()));
			}
		}
		return ds.toArray(new String[ds.size()]);
	}

	@Override
	public void clearPerformanceData(String fq)
	{
		ApplicationServer._access$8(this.server).getPerformanceMonitor()
			.clearPerformanceData(fq);
	}

	public IClient getClient(String clientid)
	{
		return ApplicationServer._access$3(this.server).getClient(clientid);
	}

	public int getNumberOfConnectedClients()
	{
		return ApplicationServer._access$3(this.server).getClientCount();
	}

	public Map<String, IClient> getClients()
	{
		// The returned HashMap is a new map, so adding or removing entries in it leaves the client
		// collection unchanged.
		return new HashMap<>(ApplicationServer._access$3(this.server).getClients());
	}

	/**
	 * The second argument is ignored; this constructor only forwards to the private one.
	 */
	ServerStatusImpl(ApplicationServer server, ServerStatusImpl marker)
	{
		this(server);
	}
}
