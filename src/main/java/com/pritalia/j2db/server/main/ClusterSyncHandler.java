/*
 * Handles calls that are replicated across cluster nodes: reloading all repository data,
 * reloading, flushing or touching one root object, and adding or removing settings properties.
 * Every method first compares the sender's server id with this node's own id and returns at once
 * when they match, so the node that broadcast a change does not apply it a second time. Repository
 * work is done only when the team repository is a ConnectionFactory2, and failures are logged
 * rather than thrown, so a broadcast never raises an error on a receiving node.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.ISequenceProvider;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.annotations.TerracottaDistributedMethod;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.support.ConnectionFactory2;
import com.pritalia.j2db.server.transaction.ColumnSequenceProvider;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;

@TerracottaInstrumentedClass()
public class ClusterSyncHandler
{
	/**
	 * Messages and property prefixes are decoded once at class initialization, and each method
	 * refers to them by array position, so reordering the entries changes which text each method
	 * uses.
	 */
	private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	// strings are stored XOR-encoded and decoded once at class load
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// The key depends only on i modulo 5, so characters i and i+5 are XORed with the same
			// value.
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 7;
					break;
				case 1 :
					key = 38;
					break;
				case 2 :
					key = 90;
					break;
				case 3 :
					key = 19;
					break;
				default :
					key = 6;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning returns the pooled String instance for equal text.
		return new String(chars).intern();
	}

	@TerracottaDistributedMethod()
	public void reloadAll(String sourceServerId)
	{
		Debug.trace(strings[6]);

		ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
		// Matching ids mean this node sent the broadcast and already holds the change.
		if (sourceServerId.equals(as.getClientHost().getServerInfo().getServerId()))
		{
			Debug.trace(strings[4]);
			return; // we have sent this message so ignore it
		}
		Debug.trace(strings[3]);
		try
		{
			// The sequence cache is reset after the tables are reloaded, so values cached from the
			// previous table state are not handed out again.
			as.getServerManager().reloadServersTables();
			ISequenceProvider sp = as.getServerManager().getGlobalSequenceProvider();
			if (sp instanceof ColumnSequenceProvider) ((ColumnSequenceProvider)sp).resetCache();
		}
		catch (RepositoryException e)
		{
			// A failed table reload is only logged, and the repository flush below still runs.
			Debug.error(strings[5], e);
		}

		// now flush and reload
		ITeamRepository tr = as.getTeamRepository();
		// Only a ConnectionFactory2 repository is flushed, and solutions are reloaded into memory
		// only after that flush, so they are read again rather than taken from the old cache.
		if (tr instanceof ConnectionFactory2)
		{
			((ConnectionFactory2)tr).flush();
			as.loadAllSolutionsCompletelyInMem();
		}
	}

	@TerracottaDistributedMethod()
	public void refreshRootObject(String sourceServerId, int root_object_id_to_flush)
	{
		ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
		if (sourceServerId.equals(as.getClientHost().getServerInfo().getServerId()))
		{
			return; // we have sent this message so ignore it
		}
		try
		{
			ITeamRepository tr = as.getTeamRepository();
			if (tr instanceof ConnectionFactory2)
			{
				((ConnectionFactory2)tr).reloadRootObject(root_object_id_to_flush);
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(strings[2], e);
		}
	}

	@TerracottaDistributedMethod()
	public void flushRootObject2(String sourceServerId, int root_object_id_to_flush)
	{
		ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
		if (sourceServerId.equals(as.getClientHost().getServerInfo().getServerId()))
		{
			return; // we have sent this message so ignore it
		}
		try
		{
			ITeamRepository tr = as.getTeamRepository();
			if (tr instanceof ConnectionFactory2)
			{
				((ConnectionFactory2)tr).flushRootObject(root_object_id_to_flush);
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(strings[1], e);
		}
	}

	@TerracottaDistributedMethod()
	public void touchRootObject(String sourceServerId, int root_object_id, int user_id_by)
	{
		ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
		if (sourceServerId.equals(as.getClientHost().getServerInfo().getServerId()))
		{
			return; // we have sent this message so ignore it
		}
		try
		{
			ITeamRepository tr = as.getTeamRepository();
			// The touch is applied first, and then the active root object's last-modified time is
			// updated on this node as well.
			if (tr instanceof ConnectionFactory2)
			{
				((ConnectionFactory2)tr).touchRootObject(root_object_id, user_id_by);
				((ConnectionFactory2)tr).getActiveRootObject(root_object_id).updateLastModifiedTime();
			}
		}
		catch (RepositoryException e)
		{
			Debug.error(strings[0], e);
		}
	}

	@TerracottaDistributedMethod()
	public void setProperty(String sourceServerId, String propertyName, boolean addProperty)
	{
		ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
		if (sourceServerId.equals(as.getClientHost().getServerInfo().getServerId()))
		{
			return; // we have sent this message so ignore it
		}

		Settings s = Settings.getInstance();
		if (addProperty)
		{
			// The key is the prefix at index 10 joined with the property name, and the stored
			// value is the entry at index 8; setLocalProperty uses the same value with the prefix
			// at index 9.
			s.setProperty(strings[10] + propertyName, strings[8]);
		}
		else
		{
			s.remove(strings[10] + propertyName);
		}
		try
		{
			// Saving runs after both adding and removing, so a removal is persisted as well; a
			// save failure is only logged.
			s.save();
		}
		catch (Exception e)
		{
			Debug.error(strings[11], e);
		}
	}

	@TerracottaDistributedMethod()
	public void setLocalProperty(String sourceServerId, String propertyName, boolean addProperty)
	{
		ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
		if (sourceServerId.equals(as.getClientHost().getServerInfo().getServerId()))
		{
			return; // we have sent this message so ignore it
		}

		Settings s = Settings.getInstance();
		if (addProperty)
		{
			s.setProperty(strings[9] + propertyName, strings[8]);
		}
		else
		{
			s.remove(strings[9] + propertyName);
		}
		try
		{
			s.save();
		}
		catch (Exception e)
		{
			Debug.error(strings[7], e);
		}
	}
}
