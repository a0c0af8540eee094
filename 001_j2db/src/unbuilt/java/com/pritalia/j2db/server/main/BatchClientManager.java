/*
 * Keeps the server's list of headless batch clients. The constructor reads a client count and, for
 * each index, solution, user, password, argument and disabled values from the shared Settings, and
 * creates one HeadlessBatchClient per index. saveBatchClients writes the current list back under
 * indexed keys and deletes entries left over from a longer list. startBatchClients starts each
 * client on its own thread through BatchClientRunnable unless the manager-wide disabled flag is
 * set. Setting keys are taken by index from propertyKeys, which a static initializer fills once
 * before any instance exists.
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
	 * CopyOnWriteArrayList lets startBatchClients and saveBatchClients iterate over a snapshot
	 * while other threads add clients through createBatchClientProcess, without
	 * ConcurrentModificationException.
	 */
	private final List<IBatchClient> batchClients = new CopyOnWriteArrayList<IBatchClient>();
	/**
	 * Volatile, so a value set through setDisabled on one thread is seen by startBatchClients on
	 * another; loadBatchClients first sets it from settings.
	 */
	private volatile boolean disabled;

	public BatchClientManager()
	{
		// Runs during construction, so the list and the disabled flag are filled from settings
		// before any caller can start or save clients.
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
		// Both loading and saving lock the Settings singleton, so this group of reads cannot
		// interleave with saveBatchClients rewriting the same indexed entries.
		synchronized (settings)
		{
			String nrStr = settings.getProperty(propertyKeys[7]);
			disabled = Boolean.parseBoolean(settings.getProperty(propertyKeys[6], Boolean.FALSE.toString()));
			// The loop creates indices 0 to nr-1; for example, a count of 3 creates clients 0, 1
			// and 2, and a count of zero or less creates none.
			int nr = Utils.getAsInteger(nrStr);
			for (int i = 0; i < nr; i++)
			{
				String solution = settings.getProperty(propertyKeys[2] + i + propertyKeys[11]);
				String user = settings.getProperty(propertyKeys[2] + i + propertyKeys[15]);
				String password = settings.getProperty(propertyKeys[2] + i + propertyKeys[0]);
				String arguments = settings.getProperty(propertyKeys[2] + i + propertyKeys[16]);
				boolean bDisalbe = Boolean.parseBoolean(settings.getProperty(propertyKeys[2] + i +
					propertyKeys[5], Boolean.FALSE.toString()));
				// A failure for one index is logged and skipped, so the remaining indices still
				// load.
				try
				{
					createBatchClientProcess(solution, user, password, arguments, bDisalbe);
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
		// Only the manager-wide flag is checked here; each client's own disabled flag is checked
		// later, in startClient.
		if (!disabled)
		{
			for (IBatchClient batchClient : batchClients)
			{
				// The thread is started but not joined, so this method returns without waiting for
				// any client to finish starting.
				startBatchClientProcess(batchClient);
			}
		}
	}

	public void saveBatchClients()
	{
		Settings settings = Settings.getInstance();
		synchronized (settings)
		{
			// Counts the written clients; after the loop it equals the list size, is stored as the
			// count, and then becomes the first index to clean up.
			int i = 0;
			for (IBatchClient batchClient : batchClients)
			{
				// createBatchClientProcess adds only HeadlessBatchClient instances; any other
				// IBatchClient placed in the list would throw ClassCastException here.
				HeadlessBatchClient hbClient = (HeadlessBatchClient)batchClient;
				settings.put(propertyKeys[1] + i + propertyKeys[4], hbClient.getSolutionName());
				settings.put(propertyKeys[2] + i + propertyKeys[3], hbClient.getUserName());
				settings.put(propertyKeys[2] + i + propertyKeys[12], hbClient.getPassword());
				settings.put(propertyKeys[2] + i + propertyKeys[9], hbClient.getStartArguments());
				settings.put(propertyKeys[2] + i + propertyKeys[13], Boolean.toString(hbClient.isDisabled()));
				i++;
			}
			settings.put(propertyKeys[8], Integer.toString(i));
			settings.put(propertyKeys[14], Boolean.toString(disabled));
			// remove the entries of batch clients that no longer exist
			boolean done = false;
			// Walks upward from the new count, removing each leftover group of entries, and stops
			// at the first index without one or past index 100. Example: a list shrunk from 5 to 3
			// clients removes groups 3 and 4 and stops at 5.
			while (!done && i <= 100)
			{
				// The presence of this one key decides whether the whole group of five keys for
				// the index is removed.
				if (settings.keySet().contains(propertyKeys[2] + i + propertyKeys[11]))
				{
					settings.remove(propertyKeys[2] + i + propertyKeys[11]);
					settings.remove(propertyKeys[2] + i + propertyKeys[15]);
					settings.remove(propertyKeys[2] + i + propertyKeys[0]);
					settings.remove(propertyKeys[2] + i + propertyKeys[16]);
					settings.remove(propertyKeys[2] + i + propertyKeys[5]);
				}
				else
				{
					done = true;
				}
				i++;
			}
		}
	}

	public List<IBatchClient> getBatchClientProcesses()
	{
		// Returns the live list, not a copy, so callers see and affect the manager's clients
		// directly.
		return batchClients;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IBatchManager#createBatchClientProcess(java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 *      boolean)
	 */
	public IBatchClient createBatchClientProcess(String solution, String user, String password, String arguments, boolean bDisalbe) throws Exception
	{
		// The new client is only registered, not started; startBatchClientProcess or
		// startBatchClients starts it.
		HeadlessBatchClient batchClient = new HeadlessBatchClient(solution, user, password, arguments, bDisalbe);
		batchClients.add(batchClient);
		return batchClient;
	}

	/**
	 * @see com.pritalia.j2db.server.shared.IBatchManager#startBatchClientProcess(com.pritalia.j2db.server.shared.IBatchClient)
	 */
	public Thread startBatchClientProcess(IBatchClient batchClient)
	{
		Thread t = null;
		try
		{
			BatchClientRunnable bcr = new BatchClientRunnable(this, batchClient);
			// The thread name joins a fixed prefix from propertyKeys with the solution name, so
			// each client thread can be told apart.
			t = new Thread(bcr, propertyKeys[10] + batchClient.getSolutionName());
			t.start();
		}
		catch (Exception e)
		{
			Debug.error(e);
			// A null return means the thread could not be created or started; the error is logged
			// rather than thrown.
			t = null;
		}
		return t;
	}

	/*
	 * batchClient property keys, decoded from length-prefixed encoded blocks
	 */
	private static final String[] propertyKeys;
	/**
	 * Fills the 17 keys in order from the encoded blocks. The first chunk of each block is 9
	 * characters long. Each later chunk's length is the character value right after the previous
	 * chunk. Each decoded chunk is interned and stored at the next index.
	 */
	static
	{
		String[] keys = new String[17];
		int count = 0;
		String[] encodedBlocks = { "", "" };
		int[] blockSalts = { 1, 72 };
		int[] mask = { 86, 10, 65, 80, 35, 116, 116 };
		for (int block = 0; block < encodedBlocks.length; block++)
		{
			String encoded = encodedBlocks[block];
			int chunkLength = 9;
			int pos = -1;
			while (true)
			{
				pos++;
				char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
				int j = 0;
				do
				{
					// Each character is XORed with the block's salt combined with the mask entry
					// for its position modulo 7.
					chars[j] = (char)(chars[j] ^ (blockSalts[block] ^ mask[j % 7]));
					j++;
				}
				while (j < chars.length);
				keys[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= encoded.length())
				{
					break;
				}
				// The length character itself is skipped by the increment at the top of the loop,
				// so the next chunk starts just after it.
				chunkLength = encoded.charAt(pos);
			}
		}
		propertyKeys = keys;
	}

}
