/*
 * Keeps the list of headless batch clients that are configured in the shared Settings, and starts
 * each one on its own thread. The constructor calls loadBatchClients, which reads a count and a
 * block of numbered keys (a prefix, the index, then a suffix, all from stringTable) and creates
 * one client per index. saveBatchClients writes the same numbered layout back and then clears
 * leftover higher indexes. Both lock the Settings singleton so the numbered block is never read
 * and written at the same time. The manager-wide disabled flag only gates startBatchClients.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.IBatchClient;
import com.pritalia.j2db.server.shared.IBatchManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class BatchClientManager implements IBatchManager
{
	/**
	 * Copy-on-write, so the loops in startBatchClients and saveBatchClients walk a snapshot while
	 * createBatchClientProcess adds entries; getBatchClientProcesses hands out this same live
	 * list.
	 */
	private final List<IBatchClient> batchClients = new CopyOnWriteArrayList<IBatchClient>();
	/**
	 * Volatile because setDisabled and loadBatchClients may write it on other threads than the one
	 * reading it in startBatchClients.
	 */
	private volatile boolean disabled;

	public BatchClientManager()
	{
		loadBatchClients();
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	private void loadBatchClients()
	{
		Settings settings = Settings.getInstance();
		synchronized (settings)
		{
			String tmp = settings.getProperty(stringTable[5]);
			// A missing key falls back to "false", so the manager is enabled unless the settings
			// say otherwise.
			disabled = Boolean.parseBoolean(settings.getProperty(stringTable[2], Boolean.FALSE.toString()));

			// Indexes 0 to cnt-1 are read: with a count of 2, entries 0 and 1 are loaded.
			int cnt = Utils.getAsInteger(tmp);
			for (int i = 0; i < cnt; i++)
			{
				String solutionName = settings.getProperty(stringTable[7] + i + stringTable[3]);
				String userName = settings.getProperty(stringTable[7] + i + stringTable[4]);
				String mode = settings.getProperty(stringTable[7] + i + stringTable[1]);
				String startArguments = settings.getProperty(stringTable[7] + i + stringTable[0]);
				boolean disabledCl = Boolean.parseBoolean(settings.getProperty(stringTable[7] + i + stringTable[6], Boolean.FALSE.toString()));
				// A failure is logged per client, so one bad entry does not stop the remaining
				// indexes from loading.
				try
				{
					createBatchClientProcess(solutionName, userName, mode, startArguments, disabledCl);
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
	}

	public void startBatchClients() throws Exception
	{
		// Only the manager-wide flag is checked here; each client's own disabled value is handed
		// to HeadlessBatchClient and not looked at in this loop.
		if (!disabled)
		{
			for (IBatchClient client : batchClients)
			{
				startBatchClientProcess(client);
			}
		}
	}

	/**
	 * The server left maintenance mode: start the batch clients again (the ones still running are left alone).
	 */
	public void maintenanceModeEnded()
	{
		try
		{
			startBatchClients();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	public void saveBatchClients()
	{
		Settings settings = Settings.getInstance();
		synchronized (settings)
		{
			int cnt = 0;
			for (IBatchClient client : batchClients)
			{
				// Every entry added through createBatchClientProcess is a HeadlessBatchClient; any
				// other IBatchClient in the list would throw ClassCastException here.
				HeadlessBatchClient p = (HeadlessBatchClient)client;
				settings.put(stringTable[7] + cnt + stringTable[3], p.getSolutionName());
				settings.put(stringTable[7] + cnt + stringTable[4], p.getUserName());
				settings.put(stringTable[7] + cnt + stringTable[1], p.getPassword());
				settings.put(stringTable[7] + cnt + stringTable[0], p.getStartArguments());
				settings.put(stringTable[7] + cnt + stringTable[6], Boolean.toString(p.isDisabled()));
				cnt++;
			}
			// The count is the number of entries actually written, which is the value
			// loadBatchClients uses as its loop bound.
			settings.put(stringTable[5], Integer.toString(cnt));
			settings.put(stringTable[2], Boolean.toString(disabled));
			// remove stale entries left over behind the saved ones
			for (int i = cnt; i <= 100; i++)
			{
				// Removal stops at the first index that has no solution key and never goes past
				// 100: saving 2 clients over 4 stored ones clears indexes 2 and 3, then stops at
				// 4.
				if (settings.keySet().contains(stringTable[7] + i + stringTable[3]))
				{
					settings.remove(stringTable[7] + i + stringTable[3]);
					settings.remove(stringTable[7] + i + stringTable[4]);
					settings.remove(stringTable[7] + i + stringTable[1]);
					settings.remove(stringTable[7] + i + stringTable[0]);
					settings.remove(stringTable[7] + i + stringTable[6]);
				}
				else break;
			}
		}
	}

	public List<IBatchClient> getBatchClientProcesses()
	{
		return batchClients;
	}

	public IBatchClient createBatchClientProcess(String solutionName, String userName, String mode, String args, boolean disabled) throws Exception
	{
		HeadlessBatchClient batchClient = new HeadlessBatchClient(solutionName, userName, mode, args, disabled);
		batchClients.add(batchClient);
		return batchClient;
	}

	public Thread startBatchClientProcess(IBatchClient batchClient)
	{
		Thread thread = null;
		try
		{
			BatchClientRunnable runner = new BatchClientRunnable(this, batchClient);
			// The thread name is a fixed prefix plus the solution name; if building or starting
			// the thread fails, the error is logged and null is returned, so callers must handle
			// null.
			thread = new Thread(runner, stringTable[8] + batchClient.getSolutionName());
			thread.start();
		}
		catch (Exception ex)
		{
			Debug.error(ex);
			thread = null;
		}
		return thread;
	}

	private static final String stringTable[];
	static
	{
		// string constants are stored XOR-encoded
		String strings[] = new String[] { "", "", "", "", "", "", "", "", "" };
		// The mask repeats every five characters (x % 5), and each result is interned before it is
		// stored in stringTable.
		for (int n = 0; n < strings.length; n++)
		{
			char charArray[] = strings[n].toCharArray();
			for (int x = 0; x < charArray.length; x++)
			{
				char oldC = charArray[x];
				char newC;
				switch (x % 5)
				{
					case 0:
						newC = '\u002D';
						break;

					case 1:
						newC = '\u003B';
						break;

					case 2:
						newC = '\\';
						break;

					case 3:
						newC = '\u002D';
						break;

					default:
						newC = '\017';
						break;
				}
				charArray[x] = (char)(oldC ^ newC);
			}
			strings[n] = new String(charArray).intern();
		}
		stringTable = strings;
	}

}
