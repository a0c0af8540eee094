/*
 * JMX bean that copies each transaction info from the server status into a TransactionData, in the
 * same order, on every call.
 */
package com.pritalia.j2db.jmx;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.TransactionInfo;

public class TransactionsBean implements TransactionsMXBean
{
	@Override
	public TransactionData[] getTransactions()
	{
		TransactionInfo[] infos = ApplicationServerRegistry.get().getServerStatus().getTransactions();
		TransactionData[] data = new TransactionData[infos.length];
		for (int i = 0; i < infos.length; i++)
		{
			// The uuid, client id, server name, and created and accessed times are copied into a
			// new array, so each caller gets its own snapshot.
			data[i] = new TransactionData(infos[i].getUuid(), infos[i].getClientId(), infos[i].getServerName(), infos[i].getCreated(), infos[i].getAccessed());
		}
		return data;
	}
}
