package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.IClient;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.plugins.IDataNotifyListener;
import com.pritalia.j2db.scripting.StartupArguments;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * <p>The ClientDataNotifier is a dummy local client implementation.
 *    It does not actually implement any client functions; rather, it exists as a convenient spot on which to pin the
 *    notifications that are passed by the data layer, to then be submitted to plug-in data change notification listeners. </p>
 */
public class ClientDataNotifier implements IClient
{
	// This is the list of currently-registered change listeners that are to be notified.
	private final ArrayList<IDataNotifyListener> listeners = new ArrayList<>();
	
	// The UUID of the object, assigned on construction.
	private final String uuid = UUID.randomUUID().toString();
	
	/**
	 * Add a listener to this particular data source.
	 * 
	 * @param notifier is the listener implementation that will be notified.
	 */
	public void addListener(final IDataNotifyListener notifier)
	{
		synchronized (listeners)
		{
			listeners.add(notifier);
		}
	}
	
	/**
	 * <p>Remove a listener; provided back is a flag to indicate if the listener count has reached zero on
	 * execution of the remove. If so, the client driver can shut itself down. </p>
	 * 
	 * @param notifier is the listener to be removed.
	 * @return true if the listener list is empty
	 */
	public boolean removeListener(final IDataNotifyListener notifier)
	{
		synchronized (listeners)
		{
			listeners.remove(notifier);
		}

		if (listeners.size() == 0) return true;
		return false;
	}
	
	/**
	 * <p>Return the UUID assigned to this object on construction.</p>
	 *
	 * @return the UUID.
	 */
	public String getUuid()
	{
		return uuid;
	}
	
	/*
	 * IClient data interface.
	 * 
	 * These notifications are passed on to all registered listeners.
	 * @see com.pritalia.j2db.dataprocessing.IClient#flushCachedDatabaseData(java.lang.String)
	 */

	@Override
	public void flushCachedDatabaseData(final String dataSource)
	{
		fireFlushCachedDatabaseData(dataSource, null);
	}

	public void fireFlushCachedDatabaseData(final String dataSource, final Object[] pkHashs)
	{
		synchronized (listeners)
		{
			for (IDataNotifyListener l : listeners)
			{
				l.flushCachedDatabaseData(dataSource, pkHashs);
			}
		}
	}

	@Override
	public void notifyDataChange(final String dataSource, final String sql_action, final IDataSet data, final int startRow, final Object[] pkhashes)
	{
		fireDataChange(dataSource, sql_action, data, startRow, pkhashes, null);
	}

	public void fireDataChange(final String dataSource, final String sql_action, final IDataSet data, final int startRow, final Object[] pkhashes, final Object[] previousColumns)
	{
		synchronized (listeners)
		{
			for (IDataNotifyListener l : listeners)
			{
				l.notifyDataChange(dataSource, sql_action, data, startRow, pkhashes, previousColumns);
			}
		}
	}

	/*
	 * Dummy methods.
	 */
	
	@Override
	public void alert(String message) throws RemoteException
	{
	}

	@Override
	public boolean isAlive() throws RemoteException
	{
		return true;
	}

	@Override
	public void shutDown() throws RemoteException
	{
	}

	@Override
	public void closeSolution() throws RemoteException
	{
	}

	@Override
	public void activateSolutionMethod(String methodName, StartupArguments arguments) throws RemoteException
	{
	}

	@Override
	public String getClientStatusLine() throws RemoteException
	{
		return null;
	}

	@Override
	public long getLastAccessedTime() throws RemoteException
	{
		return 0;
	}
}
