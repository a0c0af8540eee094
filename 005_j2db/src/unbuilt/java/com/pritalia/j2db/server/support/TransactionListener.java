/*
 * Checks and unwinds the per-thread transaction bookkeeping of a DataServer when a data source
 * connection commits or ends. Each stack entry is an Object[] holding the connection, an optional
 * locked-transaction id and a marker. Both commitTransaction and endTransaction verify that the
 * top entry belongs to the given connection, close any locked transaction the current thread owns,
 * then pop the entry only if its marker matches. Every failed check is logged and the method
 * returns without throwing. The other callbacks do nothing.
 */
package com.pritalia.j2db.server.support;

import com.pritalia.j2db.datasource.DataSourceConnection;
import com.pritalia.j2db.datasource.ITransactionListener;
import com.pritalia.j2db.persistence.RepositoryException;

import java.sql.SQLException;
import java.util.Stack;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
class TransactionListener implements ITransactionListener
{
	/**
	 * Server whose stacks, locked-transaction map, markers and name both active callbacks read.
	 */
	final DataServer manager;

	private TransactionListener(DataServer manager)
	{
		this.manager = manager;
	}

	@Override
	public void commitTransaction(DataSourceConnection dsc)
	{
		// Only the innermost entry may be committed, so an empty or missing stack, or a top entry
		// for another connection, is logged and ignored.
		Stack stack = (Stack)DataServer.getThreadStacks(manager).get();
		if (stack == null || stack.size() == 0)
		{
			DataServer.getLog().error(stringTable[6], new Exception(stringTable[7]));
			return;
		}

		Object[] stackItem = (Object[])stack.peek();

		if (stackItem[0] != dsc)
		{
			DataServer.getLog().error(stringTable[6], new Exception(stringTable[7]));
			return;
		}

		Integer t_id = (Integer)stackItem[1];
		if (t_id != null)
		{
			Object[] transactionEntry;
			// The lookup and owner check run under the map's lock; closeTransaction runs after
			// that lock is released.
			synchronized (DataServer.getLockedTransactions(manager))
			{
				transactionEntry = (Object[])DataServer.getLockedTransactions(manager).get(t_id);
				// The entry's first slot must be the current thread, so one thread cannot close a
				// transaction that another thread locked.
				if (transactionEntry == null || transactionEntry[0] != Thread.currentThread())
				{
					DataServer.getLog().error(stringTable[6], new Exception(stringTable[1]));
					return;
				}
			}

			try
			{
				DataServer.closeTransaction(manager, t_id);
			}
			catch (RepositoryException ex)
			{
				DataServer.getLog().error(stringTable[6], ex);
				return;
			}
		}

		// The marker is checked only after any locked transaction was closed, so a mismatch leaves
		// the entry on the stack with its transaction already closed.
		if (stackItem[2] != DataServer.getCommitMarker())
		{
			DataServer.getLog().error(stringTable[6], new Exception(stringTable[8]));
			return;
		}
		stack.pop();

		DataServer.getLog().trace(manager.getName() + stringTable[9]);
	}

	@Override
	public void endTransaction(DataSourceConnection dsc)
	{
		// Same sequence as commitTransaction, except that the top entry must carry the end marker
		// and the trace also names the current thread.
		Stack stack = (Stack)DataServer.getThreadStacks(manager).get();
		if (stack == null || stack.size() == 0)
		{
			DataServer.getLog().error(stringTable[5], new Exception(stringTable[4]));
			return;
		}

		Object[] stackItem = (Object[])stack.peek();

		if (stackItem[0] != dsc)
		{
			DataServer.getLog().error(stringTable[5], new Exception(stringTable[0]));
			return;
		}

		Integer t_id = (Integer)stackItem[1];
		if (t_id != null)
		{
			Object[] transactionEntry;
			synchronized (DataServer.getLockedTransactions(manager))
			{
				transactionEntry = (Object[])DataServer.getLockedTransactions(manager).get(t_id);
				if (transactionEntry == null || transactionEntry[0] != Thread.currentThread())
				{
					DataServer.getLog().error(stringTable[5], new Exception(stringTable[1]));
					return;
				}
			}

			try
			{
				DataServer.closeTransaction(manager, t_id);
			}
			catch (RepositoryException ex)
			{
				DataServer.getLog().error(stringTable[5], ex);
				return;
			}
		}

		if (stackItem[2] != DataServer.getEndMarker())
		{
			DataServer.getLog().error(stringTable[5], new Exception(stringTable[2]));
			return;
		}
		stack.pop();

		DataServer.getLog().trace(manager.getName() + stringTable[3] + Thread.currentThread().getName());
	}

	/**
	 * Lifecycle callbacks with no bookkeeping to do in this listener.
	 */
	@Override
	public void onBegin(DataSourceConnection dsc)
	{
	}

	@Override
	public void onPrepare(DataSourceConnection dsc)
	{
	}

	@Override
	public void onRelease(DataSourceConnection dsc)
	{
	}

	@Override
	public void onSuspend(DataSourceConnection dsc)
	{
	}

	@Override
	public void onError(DataSourceConnection dsc, SQLException sqle)
	{
	}

	@Override
	public void onClose(DataSourceConnection dsc)
	{
	}

	/*
	 * _____________________________________________________________ Declaration of the string table
	 */
	private final static String[] stringTable;
	static
	{
		String[] rawStringTable = new String[] {
			"", // #0
			"", // #1
			"", // #2
			"", // #3
			"", // #4
			"", // #5
			"", // #6
			"", // #7
			"", // #8
			"", // #9
		};
		// each string is stored XOR-encoded with a five-character repeating key
		int[] key = new int[] { 70, 49, 25, 121, 126 };
		// Rewrites each table entry in place at class load; character j uses key[j % 5], so the
		// sixth character reuses the first key value.
		for (int i = rawStringTable.length - 1; i >= 0; --i)
		{
			char[] chars = rawStringTable[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				chars[j] = (char)(chars[j] ^ key[j % 5]);
			}
			rawStringTable[i] = new String(chars).intern();
		}
		stringTable = rawStringTable;
	}
}
