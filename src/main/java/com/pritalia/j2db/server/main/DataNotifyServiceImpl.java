/*
 * Connects the plugin-facing data-notify service to the data server, which it looks up through the
 * owning ServerAccessImpl's server field on every call. The owner is the only state it keeps.
 * Listener registration and change events go straight through to the data server.
 * getUsedDataSources turns the data server's server/table pairs into datasource strings, and
 * flushCachedDatabaseData does the reverse before it fires a change.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.plugins.IDataNotifyListener;
import com.pritalia.j2db.plugins.IDataNotifyService;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Pair;

import java.rmi.RemoteException;
import java.util.Set;

class DataNotifyServiceImpl implements IDataNotifyService
{
	final ServerAccessImpl owner;

	DataNotifyServiceImpl(ServerAccessImpl owner)
	{
		this.owner = owner;
	}

	/*
	 * @see com.pritalia.j2db.plugins.IDataNotifyService#deregisterDataNotifyListener(com.pritalia.j2db.plugins.IDataNotifyListener)
	 */
	public void deregisterDataNotifyListener(IDataNotifyListener dnl)
	{
		owner.server.getDataServer().removeDataNotifyListener(dnl);
	}

	/*
	 * @see com.pritalia.j2db.plugins.IDataNotifyService#registerDataNotifyListener(com.pritalia.j2db.plugins.IDataNotifyListener)
	 */
	public void registerDataNotifyListener(IDataNotifyListener dnl)
	{
		owner.server.getDataServer().addDataNotifyListener(dnl);
	}

	/*
	 * @see com.pritalia.j2db.plugins.IDataNotifyService#getUsedDataSources()
	 */
	public String[] getUsedDataSources()
	{
		// The array below is sized from this set, and the loop fills it in the set's iteration
		// order.
		Set<Pair<String, String>> set = owner.server.getDataServer().getUsedServerTables(null);
		String[] retval = new String[set.size()];
		int i = 0;
		for (Pair<String, String> p : set)
		{
			retval[i++] = DataSourceUtils.createDBTableDataSource(p.getLeft(), p.getRight());
		}
		return retval;
	}

	/*
	 * @see com.pritalia.j2db.plugins.IDataNotifyService#flushCachedDatabaseData(java.lang.String, java.lang.Object[])
	 */
	public void flushCachedDatabaseData(String datasource, Object[] pks)
	{
		// A datasource that does not split into exactly a server name and a table name is ignored,
		// so no event is fired for it.
		String[] servernameTablename = DataSourceUtils.getDBServernameTablename(datasource);
		if (servernameTablename != null && servernameTablename.length == 2)
		{
			// No pk data set and no old data are passed, action is 0, and the caller's pks go into
			// the new-data argument.
			owner.server.getDataServer().fireDataChange(servernameTablename[0], servernameTablename[1], null, 0, null, pks);
		}
	}

	public void notifyDataChange(String server_name, String table_name, IDataSet pks, int action, Object[] oldData, Object[] newData)
		throws RemoteException
	{
		owner.server.getDataServer().fireDataChange(server_name, table_name, pks, action, oldData, newData);
	}

}
