/*
 * Builds a list of batch client processes from numbered properties in the shared Settings instance
 * when it is constructed, starts each on its own thread through startAll unless the running flag
 * is set, and writes the list back to the same properties with saveSettings. Property keys join a
 * prefix from propertyNames, the client index and a per-field suffix, so loading and saving must
 * agree on that layout. Both reading and writing lock the Settings object, so other code that also
 * locks it sees the numbered entries as a whole. The client list is copy-on-write, so iteration in
 * startAll or saveSettings works on a snapshot while clients are being added.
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

/**
 * The BatchManager controls a list of batch clients, which are registered using the settings file. Unless the running flag is set, the BatchManager
 * starts the batch clients.
 * 
 */
@ThreadSafe
public class BatchManager implements IBatchManager
{
	/**
	 * Each add copies the backing array and iterators see a snapshot, which is why
	 * getBatchClientProcesses can hand out the live list.
	 */
	private final List<IBatchClient> clients = new CopyOnWriteArrayList<IBatchClient>();
	/**
	 * Volatile so a value set by setRunning on one thread is seen by startAll on another; when
	 * true, startAll starts nothing.
	 */
	private volatile boolean running;

	public BatchManager()
	{
		// Clients are created before the constructor returns, so the list is filled before any
		// caller can use the instance.
		loadSettings();
	}

	/**
	 * @param running
	 *            the running to set
	 */
	public void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * @return the running
	 */
	public boolean getRunning()
	{
		return running;
	}

	private void loadSettings()
	{
		Settings config = Settings.getInstance();
		synchronized (config)
		{
			// Entry 1 holds the client count; the loop then reads indices 0 to count-1, so a count
			// of 3 reads indices 0, 1 and 2.
			String clientSize = config.getProperty(propertyNames[1]);
			// A missing running entry defaults to false, so startAll starts the clients by
			// default.
			running = Boolean.parseBoolean(config.getProperty(propertyNames[0], Boolean.FALSE.toString()));
			int size = Utils.getAsInteger(clientSize);
			for (int i = 0; i < size; i++)
			{
				String solutionName = config.getProperty(propertyNames[5] + i + propertyNames[6]);
				String userName = config.getProperty(propertyNames[5] + i + propertyNames[4]);
				String password = config.getProperty(propertyNames[5] + i + propertyNames[7]);
				String startArguments = config.getProperty(propertyNames[5] + i + propertyNames[2]);
				boolean disabled = Boolean.parseBoolean(config.getProperty(propertyNames[5] + i + propertyNames[3], Boolean.FALSE.toString()));

				// A failure creating one client is logged and the loop goes on, so one bad entry
				// does not stop the rest from loading.
				try
				{
					createBatchClientProcess(solutionName, userName, password, startArguments, disabled);
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
	}


	public void startAll() throws Exception
	{
		if (!running)
		{
			// startBatchClientProcess catches and logs its own failures, so one client that fails
			// to start does not end this loop.
			for (IBatchClient batchClient : clients)
			{
				startBatchClientProcess(batchClient);
			}
		}
	}

	public void saveSettings()
	{
		Settings config = Settings.getInstance();
		synchronized (config)
		{
			// Indices are renumbered from 0 in list order, so saved entries are always numbered
			// without gaps.
			int size = 0;
			for (IBatchClient batchClient : clients)
			{
				// The cast holds for every client added through createBatchClientProcess, which is
				// the only way this class adds one.
				BatchClientProcess proc = (BatchClientProcess)batchClient;
				config.put(propertyNames[5] + size + propertyNames[6], proc.getSolutionName());
				config.put(propertyNames[5] + size + propertyNames[4], proc.getUserName());
				config.put(propertyNames[5] + size + propertyNames[7], proc.getPassword());
				config.put(propertyNames[5] + size + propertyNames[2], proc.getStartArguments());
				config.put(propertyNames[5] + size + propertyNames[3], Boolean.toString(proc.isDisabled()));
				size++;
			}

			config.put(propertyNames[1], Integer.toString(size));
			config.put(propertyNames[0], Boolean.toString(running));

			// remove stale entries left behind after the saved clients
			boolean done = false;
			int counter = size;
			while (!done)
			{
				// Removal stops at the first index without a solution key or once the counter
				// passes 100; with 2 saved clients and old entries at 2, 3 and 5, indices 2 and 3
				// are removed and 5 is left.
				if (counter > 100)
				{
					done = true;
				}
				else if (config.keySet().contains(propertyNames[5] + counter + propertyNames[6]))
				{
					config.remove(propertyNames[5] + counter + propertyNames[6]);
					config.remove(propertyNames[5] + counter + propertyNames[4]);
					config.remove(propertyNames[5] + counter + propertyNames[7]);
					config.remove(propertyNames[5] + counter + propertyNames[2]);
					config.remove(propertyNames[5] + counter + propertyNames[3]);
					counter++;
				}
				else
				{
					done = true;
				}
			}
		}
	}

	public List<IBatchClient> getBatchClientProcesses()
	{
		return clients;
	}

	public IBatchClient createBatchClientProcess(String solutionName, String userName, String password, String startArguments, boolean disabled)
		throws Exception
	{
		// The new client is appended and returned; nothing checks for a duplicate solution name.
		IBatchClient batchClient = new BatchClientProcess(solutionName, userName, password, startArguments, disabled);
		clients.add(batchClient);
		return batchClient;
	}

	public Thread startBatchClientProcess(IBatchClient batchClient)
	{
		Thread thread = null;
		try
		{
			// The thread name joins propertyNames entry 8 with the solution name, and the runnable
			// receives this manager along with the client.
			thread = new Thread(new BatchClientRunnable(this, batchClient), propertyNames[8] + batchClient.getSolutionName());
			thread.start();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		// Null if creating or starting the thread threw.
		return thread;
	}

	/**
	 * Key parts by index as used above: 0 running flag, 1 client count, 5 per-client prefix, 2, 3,
	 * 4, 6 and 7 per-client field suffixes, 8 thread name prefix.
	 */
	private static final String[] propertyNames;
	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "" };
		propertyNames = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			propertyNames[i] = decode(encoded[i]);
		}
	}

	/**
	 * Reverses the XOR masking of a string constant.
	 */
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// Position modulo 5 picks the value XORed into each char, so positions 0 and 5 both
			// use 61 and position 7 uses 29; applying the same cycle twice returns the input.
			switch (i % 5)
			{
				case 0 :
					mask = 61;
					break;
				case 1 :
					mask = 73;
					break;
				case 2 :
					mask = 29;
					break;
				case 3 :
					mask = 118;
					break;
				default :
					mask = 113;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		// Interned so equal results share one String instance.
		return new String(chars).intern();
	}
}
