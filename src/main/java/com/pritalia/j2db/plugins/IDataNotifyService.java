/*
 * Registers and deregisters data-change listeners and reports data sources in use. It flushes
 * cached rows by data source and keys. It forwards change notices, which may throw
 * RemoteException.
 */
package com.pritalia.j2db.plugins;

import com.pritalia.j2db.dataprocessing.IDataSet;

import java.rmi.RemoteException;

public interface IDataNotifyService
{
	void registerDataNotifyListener(IDataNotifyListener listener);

	void deregisterDataNotifyListener(IDataNotifyListener listener);

	String[] getUsedDataSources();

	void flushCachedDatabaseData(String dataSource, Object[] pks);

	void notifyDataChange(String serverName, String tableName, IDataSet pks, int action, Object[] oldData, Object[] newData) throws RemoteException;
}
