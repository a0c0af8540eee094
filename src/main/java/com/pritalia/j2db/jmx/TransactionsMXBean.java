package com.pritalia.j2db.jmx;

/**
 * The open database transactions of the clients over JMX.
 */
public interface TransactionsMXBean
{
	TransactionData[] getTransactions();
}
