/*
 * Keeps an in-memory list of batch client definitions, rebuilds it from the Settings singleton
 * when constructed and writes it back when asked. Each client is stored as a group of indexed
 * properties: a shared prefix, then its position, then one of five suffixes. A count and a
 * manual-mode flag are stored beside them, and both loading and saving lock on the Settings
 * instance. Starting runs a client in its own named thread through BatchClientRunnable, and
 * startAllProcesses starts them all only when manual mode is off.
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
public class BatchProcessManager implements IBatchManager
{
	/**
	 * Copy-on-write, so the loops in startAllProcesses and saveProcesses walk a snapshot while
	 * other threads may still add clients.
	 */
	private final List<IBatchClient> clients = new CopyOnWriteArrayList<IBatchClient>();
	/**
	 * Volatile so a value set through setManualMode is seen by whichever thread later calls
	 * startAllProcesses or saveProcesses.
	 */
	private volatile boolean manualMode;
	// encoded string table, decoded once at class load
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * Flips each character with one of five fixed keys picked by its index modulo 5; for example
	 * the character at index 7 uses 7 % 5 = 2, key 3. Applying it twice gives back the input.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 14;
					break;
				case 1 :
					key = 107;
					break;
				case 2 :
					key = 3;
					break;
				case 3 :
					key = 40;
					break;
				default :
					key = 65;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public BatchProcessManager()
	{
		// Loading runs before any caller can see the instance, so the list already holds the
		// stored clients when construction returns.
		loadProcesses();
	}

	/*
	 * _____________________________________________________________ Methods to configure batch processes
	 */

	public void setManualMode(boolean manualMode)
	{
		this.manualMode = manualMode;
	}

	public boolean getManualMode()
	{
		return manualMode;
	}

	/*
	 * _____________________________________________________________ Public methods to control batch clients
	 */

	@SuppressWarnings("nls")
	private void loadProcesses()
	{
		Settings settings = Settings.getInstance();
		synchronized (settings)
		{
			String countStr = settings.getProperty(STRINGS[2]);
			manualMode = Boolean.parseBoolean(settings.getProperty(STRINGS[5], Boolean.FALSE.toString()));
			int count = Utils.getAsInteger(countStr);
			// Indices run from 0 to count minus one, matching the numbering saveProcesses writes;
			// a client whose creation throws is logged and skipped so the rest still load.
			for (int i = 0; i < count; i++)
			{
				String solutionName = settings.getProperty(STRINGS[6] + i + STRINGS[3]);
				String usernamer = settings.getProperty(STRINGS[6] + i + STRINGS[4]);
				String password = settings.getProperty(STRINGS[6] + i + STRINGS[1]);
				String startargruments = settings.getProperty(STRINGS[6] + i + STRINGS[7]);
				boolean disabled = Boolean.parseBoolean(settings.getProperty(STRINGS[6] + i + STRINGS[8], Boolean.FALSE.toString()));
				try
				{
					createBatchClientProcess(solutionName, usernamer, password, startargruments, disabled);
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
	}

	public void startAllProcesses() throws Exception
	{
		// In manual mode nothing starts here; clients are then started one at a time through
		// startBatchClientProcess.
		if (!manualMode)
		{
			for (IBatchClient bc : clients)
			{
				startBatchClientProcess(bc);
			}
		}
	}

	@SuppressWarnings("nls")
	public void saveProcesses()
	{
		Settings settings = Settings.getInstance();
		synchronized (settings)
		{
			int count = 0;
			for (IBatchClient bc : clients)
			{
				// Expects every client to be a BatchClient, which is what createBatchClientProcess
				// adds; any other IBatchClient implementation would throw ClassCastException here.
				BatchClient batchClient = (BatchClient)bc;
				settings.put(STRINGS[6] + count + STRINGS[3], batchClient.getSolutionName());
				settings.put(STRINGS[6] + count + STRINGS[4], batchClient.getUserName());
				settings.put(STRINGS[6] + count + STRINGS[1], batchClient.getPassword());
				settings.put(STRINGS[6] + count + STRINGS[7], batchClient.getStartArguments());
				settings.put(STRINGS[6] + count + STRINGS[8], Boolean.toString(batchClient.isDisabled()));
				count++;
			}
			settings.put(STRINGS[2], Integer.toString(count));
			settings.put(STRINGS[5], Boolean.toString(manualMode));
			// remove stale entries left behind the saved ones
			for (int i = count; i <= 100; i++)
			{
				// Scans upward from the new count and stops at the first index without a solution
				// key; for example, saving 2 clients over 4 stored ones removes groups 2 and 3,
				// then halts at 4. Indices above 100 are never checked.
				if (settings.keySet().contains(STRINGS[6] + i + STRINGS[3]))
				{
					settings.remove(STRINGS[6] + i + STRINGS[3]);
					settings.remove(STRINGS[6] + i + STRINGS[4]);
					settings.remove(STRINGS[6] + i + STRINGS[1]);
					settings.remove(STRINGS[6] + i + STRINGS[7]);
					settings.remove(STRINGS[6] + i + STRINGS[8]);
				}
				else break;
			}
		}
	}

	/*
	 * @see com.pritalia.j2db.server.shared.IBatchManager#getBatchClientProcesses()
	 */
	public List<IBatchClient> getBatchClientProcesses()
	{
		// Returns the live list rather than a copy, so additions made through it change the
		// clients this manager saves and starts.
		return clients;
	}

	/*
	 * @see com.pritalia.j2db.server.shared.IBatchManager#createBatchClientProcess(java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 * boolean)
	 */
	@SuppressWarnings("hiding")
	public IBatchClient createBatchClientProcess(String solutionName, String username, String password, String startArgument, boolean disabled) throws Exception
	{
		BatchClient batchClient = new BatchClient(solutionName, username, password, startArgument, disabled);
		clients.add(batchClient);
		return batchClient;
	}

	@SuppressWarnings("boxing")
	@Override
	public Thread startBatchClientProcess(IBatchClient bcp)
	{
		Thread thread = null;
		try
		{
			// The thread name is a fixed prefix followed by the client's solution name.
			thread = new Thread(new BatchClientRunnable(this, bcp), STRINGS[0]
				+ bcp.getSolutionName());
			thread.start();
		}
		catch (Exception e)
		{
			// Creation or start failures are logged and reported to the caller as a null thread
			// rather than thrown.
			Debug.error(e);
			thread = null;
		}
		return thread;
	}
}
