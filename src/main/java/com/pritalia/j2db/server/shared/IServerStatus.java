package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.dataprocessing.IClient;

import java.util.Map;

/**
 * Runtime status of the application server: performance data, locks, transactions and clients.
 */
public interface IServerStatus
{
	public PerformanceTimingAggregate[] getPerformanceData();

	public Lock[] getLocks();

	public TransactionInfo[] getTransactions();

	public String[] getDataSourcesForClient(String clientId);

	public void clearPerformanceData(String context);

	public IClient getClient(String clientId);

	public int getNumberOfConnectedClients();

	public Map<String, IClient> getClients();
}
