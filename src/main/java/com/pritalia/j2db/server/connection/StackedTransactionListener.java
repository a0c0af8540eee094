/*
 * Validates and pops the top entry of a server's transaction-state stack when a transaction
 * commits or rolls back. Each entry is an array holding the transaction connection, an optional
 * Integer owner key and the expected end state. The top entry must belong to the same connection,
 * any owner key must be held by the current thread and is then released, and the recorded state
 * must match; only then is the entry popped. A failed check logs an error with a fresh Exception
 * and returns without popping. The other listener callbacks do nothing.
 */
package com.pritalia.j2db.server.connection;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.datasource.TransactionListener;
import com.pritalia.j2db.persistence.RepositoryException;

import java.sql.SQLException;
import java.util.Stack;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
class StackedTransactionListener implements TransactionListener
	{
		final DatabaseServer server;

		private StackedTransactionListener(DatabaseServer server)
		{
			this.server = server;
		}

		StackedTransactionListener(DatabaseServer server, StackedTransactionListener unused)
		{
			this(server);
		}

		@Override
		public void transactionStarted(TransactionConnection transactionConnection)
		{
		}

		@Override
		public void transactionCommitted(TransactionConnection transactionConnection)
		{
			// A null or empty stack means a commit arrived with no matching state entry to check
			// against.
			Stack stack = (Stack)DatabaseServer.getStateStack(server).get();

			if (stack == null || stack.size() == 0)
			{
				DatabaseServer.getLogger().error(lookupStrings[6], new Exception(
					lookupStrings[9]));
				return;
			}

			Object[] previousElement = (Object[])stack.peek();

			// The comparison is by identity, so only the exact connection object recorded in the
			// entry is accepted.
			if (previousElement[0] != transactionConnection)
			{
				DatabaseServer.getLogger().error(lookupStrings[6], new Exception(
					lookupStrings[8]));
				return;
			}

			if (previousElement[1] != null)
			{
				// The owner map is locked only for this lookup; releaseOwner below runs outside
				// the block.
				synchronized (DatabaseServer.getOwnerMap(server))
				{
					Object[] objects = (Object[])DatabaseServer.getOwnerMap(server).get(previousElement[1]);
					if (objects == null || objects[0] != Thread.currentThread())
					{
						DatabaseServer.getLogger().error(lookupStrings[6], new Exception(
							lookupStrings[1]));
						return;
					}
				}
				try
				{
					DatabaseServer.releaseOwner(server, (Integer)previousElement[1]);
				}
				catch (RepositoryException e)
				{
					DatabaseServer.getLogger().error(lookupStrings[6], e);
					return;
				}
			}

			// This check runs after the owner was released, so an entry whose state does not match
			// stays on the stack with its owner already given up.
			if (previousElement[2] != DatabaseServer.getCommitState())
			{
				DatabaseServer.getLogger().error(lookupStrings[6], new Exception(
					lookupStrings[5]));
				return;
			}

			stack.pop();
			DatabaseServer.getLogger().trace(new StringBuilder().append(server.getName()).append(lookupStrings[7]).append(
				Thread.currentThread().getName()).toString());
		}

		@Override
		public void transactionFailed(TransactionConnection transactionConnection, SQLException ex)
		{
		}

		@Override
		public void transactionRolledBack(TransactionConnection transactionConnection)
		{
			Stack stack = (Stack)DatabaseServer.getStateStack(server).get();

			if (stack == null || stack.size() == 0)
			{
				DatabaseServer.getLogger().error(lookupStrings[0], new Exception(
					lookupStrings[4]));
				return;
			}
			Object[] previousElement = (Object[])stack.peek();

			if (previousElement[0] != transactionConnection)
			{
				DatabaseServer.getLogger().error(lookupStrings[0], new Exception(
					lookupStrings[4]));
				return;
			}

			if (previousElement[1] != null)
			{
				synchronized (DatabaseServer.getOwnerMap(server))
				{
					Object[] objects = (Object[])DatabaseServer.getOwnerMap(server).get(previousElement[1]);
					if (objects == null || objects[0] != Thread.currentThread())
					{
						DatabaseServer.getLogger().error(lookupStrings[0], new Exception(
							lookupStrings[1]));
						return;
					}
				}
				try
				{
					DatabaseServer.releaseOwner(server, (Integer)previousElement[1]);
				}
				catch (RepositoryException e)
				{
					DatabaseServer.getLogger().error(lookupStrings[0], e);
					return;
				}
			}

			// The rollback path mirrors the commit path but expects the state from
			// DatabaseServer.getRollbackState.
			if (previousElement[2] != DatabaseServer.getRollbackState())
			{
				DatabaseServer.getLogger().error(lookupStrings[0], new Exception(
					lookupStrings[2]));
				return;
			}

			stack.pop();
			DatabaseServer.getLogger().trace(new StringBuilder().append(server.getName()).append(lookupStrings[3]).toString());
			return;

		}

		@Override
		public void transactionReleased(TransactionConnection transactionConnection)
		{
		}

		@Override
		public void transactionEnded(TransactionConnection transactionConnection)
		{
		}

		@Override
		public void connectionClosed(TransactionConnection transactionConnection)
		{
		}

		@Override
		public void connectionOpened(TransactionConnection transactionConnection)
		{
		}

		/**
		 * Commit messages use indices 5 to 9 and rollback messages use 0 to 4, with index 1 shared
		 * by both for a failed owner-thread check.
		 */
		private static final String[] lookupStrings = new String[] {decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode("")};

		// strings are stored XOR-encoded with a rolling five-value key
		private static String decode(String encoded)
		{
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				// The key repeats every five positions, so position 8 gives 8 % 5 = 3 and key 94.
				switch (i % 5)
				{
					case 0 :
						key = 86;
						break;
					case 1 :
						key = 60;
						break;
					case 2 :
						key = 56;
						break;
					case 3 :
						key = 94;
						break;
					default :
						key = 22;
						break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}

	}
