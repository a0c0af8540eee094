/*
 * Reads a table's columns off the event thread. load fetches the table through the solution
 * repository's server on a daemon thread, then refreshes the view's table models on the event
 * thread. The set of server.table keys blocks a second load of a table while one is running. load,
 * the refresh and dispose all hold the loader's lock, and dispose drops the view so that a load
 * finishing later refreshes nothing.
 */
package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.persistence.AbstractRootObject;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.Debug;

import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Loads a table whose columns are not read yet in the background, through its server, and then shows its columns,
 * calculations and relations again in the view.
 */
class CalculationsLoader
{
	private DebuggerTreeView view;
	private final Set<String> loading = new HashSet<String>();

	/**
	 * @param unused the view's access token, not read
	 */
	CalculationsLoader(DebuggerTreeView view, Object unused)
	{
		this.view = view;
	}

	public synchronized void load(final Table table)
	{
		// Nothing is done after dispose, for a null table, or when the table's columns are already
		// read.
		if (view == null || table == null || table.isInitialized()) return;
		final String key = table.getServerName() + '.' + table.getName();
		// add returns false when the key is already there, which means a load for this table is
		// running.
		if (!loading.add(key)) return;
		DebuggerContext context = DebuggerTreeView.accessDebuggerContext(view);
		final IRepository repository = context != null && context.getSolution() instanceof AbstractRootObject
			? ((AbstractRootObject)context.getSolution()).getRepository() : null;
		if (repository == null)
		{
			// The key is released so that a later call can try again once a repository is
			// available.
			loading.remove(key);
			return;
		}
		Thread loader = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					IServer server = repository.getServer(table.getServerName());
					// Only the lookup's effect matters here; its result is dropped.
					if (server != null) server.getTable(table.getName());
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
				// The callback is queued even after a failure, so the key is always released.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						synchronized (CalculationsLoader.this)
						{
							loading.remove(key);
							if (view != null) DebuggerTreeView.accessRefreshTableModels(view, table);
						}
					}
				});
			}
		});
		loader.setDaemon(true);
		loader.start();
	}

	public synchronized void dispose()
	{
		view = null;
		loading.clear();
	}
}
