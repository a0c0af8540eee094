/*
 * Tracks the end of transactions and sessions for the owning DatabaseServer; every callback except
 * endTransaction and endSession is empty. Both working callbacks peek at the calling thread's
 * stack of transaction entries and check that the top entry belongs to the given connection. If
 * the entry holds a table lock that the current thread owns, they release it, then check the
 * entry's state and pop it. Any failed check logs an error with a new Exception to record the
 * stack trace, and returns without popping.
 */
package com.pritalia.j2db.server.columninfo;

import com.pritalia.j2db.datasource.ConnectionListener;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.RepositoryException;

import java.sql.SQLException;
import java.util.Stack;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
class TransactionListener implements ConnectionListener
{
	/**
	 * Supplies the per-thread transaction stacks, the shared lock map and releaseTableLock; the
	 * listener keeps no other state.
	 */
	final DatabaseServer owner;

	// XOR-masked log and exception texts, unmasked once at class load
	private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * The private constructor means instances can only be created from within this class.
	 */
	private TransactionListener(DatabaseServer databaseServer)
	{
		owner = databaseServer;
	}

	/*
	 * @see
	 * com.pritalia.j2db.datasource.ConnectionListener#onBegin(com.pritalia.j2db.datasource
	 * .TransactionConnection)
	 */
	@Override
	public void onBegin(TransactionConnection c)
	{
	}

	/*
	 * @see
	 * com.pritalia.j2db.datasource.ConnectionListener
	 * #onCommit(com.pritalia.j2db.datasource.TransactionConnection )
	 */
	@Override
	public void onCommit(TransactionConnection c)
	{
	}

	/*
	 * @see
	 * com.pritalia.j2db.datasource.ConnectionListener#onPrepare(com.pritalia.j2db
	 * .datasource.TransactionConnection)
	 */
	@Override
	public void onPrepare(TransactionConnection c)
	{
	}

	/*
	 * @see
	 * com.pritalia.j2db.datasource.ConnectionListener
	 * #onError(com.pritalia.j2db.datasource.
	 * TransactionConnection, java.sql.SQLException )
	 */
	@Override
	public void onError(TransactionConnection c, SQLException e)
	{

	}

	/*
	 * @see
	 * com.pritalia.j2db.datasource.ConnectionListener#endTransaction(com.pritalia.j2db
	 * .datasource.TransactionConnection)
	 */
	@Override
	public void endTransaction(TransactionConnection c)
	{
		// Each entry is an Object[] of connection, lock key (an Integer or null) and transaction
		// state; only the top entry is examined.
		Stack<Object[]> stack = owner.transactionsPerThread.get();
		if (stack ==null || stack.size() == 0)
		{
			DatabaseServer.log.error(strings[6], new Exception(strings[5]));// gather stacktrace
			return;
		}
		// Peek rather than pop, so the entry stays on the stack until every check has passed.
		Object[] objs = stack.peek();
		// Compared by identity, so only the same connection object matches.
		if (objs[0] != c)
		{
			DatabaseServer.log.error(strings[6],
					new Exception(strings[8]));// gather stacktrace
			return;
		}
		if (objs[1] != null)
		{
			// Holding the map's monitor keeps this ownership check in step with other code that
			// synchronizes on owner.locks; lock[0] holds the owning thread.
			synchronized (owner.locks)
			{
				Object[] lock = owner.locks.get(objs[1]);
				if (lock == null || lock[0] != Thread.currentThread())
				{
					DatabaseServer.log.error(strings[6],
							new Exception(strings[2]));// gather stacktrace
					return;
				}
			}
			try
			{
				// The release runs outside the synchronized block; if it throws, the entry is left
				// on the stack.
				owner.releaseTableLock((Integer) objs[1]);
			}
			catch (RepositoryException e1)
			{
				DatabaseServer.log.error(strings[6],
						e1);
				return;
			}
		}
		// A transaction may only end from the STARTED state.
		if (objs[2] != DatabaseServer.TRANSACTION_STATES.STARTED)
		{
			DatabaseServer.log.error(strings[6],
					new Exception(strings[7]));// gather stacktrace
			return;
		}
		// Popped only after every check has passed, so the stacks stay balanced.
		stack.pop();
		DatabaseServer.log.trace(owner.getName()
				+ strings[9] + Thread.currentThread().getName());
	}

	/*
	 * @see
	 * com.pritalia.j2db.datasource.ConnectionListener#onRollback(com.pritalia.j2db
	 * .datasource.TransactionConnection)
	 */
	@Override
	public void onRollback(TransactionConnection c)
	{
	}

	/*
	 * @see
	 * com.pritalia.j2db.datasource.ConnectionListener#onFinish(com.pritalia.j2db
	 * .datasource.TransactionConnection)
	 */
	@Override
	public void onFinish(TransactionConnection c)
	{
	}

	/*
	 * @see
	 * com.pritalia.j2db.datasource.ConnectionListener#endSession(com.pritalia.j2db
	 * .datasource.TransactionConnection)
	 */
	@Override
	public void endSession(TransactionConnection c)
	{
		Stack<Object[]> stack = owner.transactionsPerThread.get();
		if (stack ==null || stack.size() == 0)
		{
			DatabaseServer.log.error(strings[1], new Exception(strings[4]));// gather stacktrace
			return;
		}
		Object[] objs = stack.peek();
		if (objs[0] != c)
		{
			DatabaseServer.log.error(strings[1],
					new Exception(strings[4]));// gather stacktrace
			return;
		}
		if (objs[1] != null)
		{
			synchronized (owner.locks)
			{
				Object[] lock = owner.locks.get(objs[1]);
				if (lock == null || lock[0] != Thread.currentThread())
				{
					DatabaseServer.log.error(strings[1],
								new Exception(strings[2]));// gather stacktrace
					return;
				}
			}
			try
			{
				owner.releaseTableLock((Integer) objs[1]);
			}
			catch (RepositoryException e1)
			{
				DatabaseServer.log.error(strings[1],
							e1);
				return;
			}
		}
		// A session may only end once its transaction state is ENDED.
		if (objs[2] != DatabaseServer.TRANSACTION_STATES.ENDED)
		{
			DatabaseServer.log.error(strings[1],
					new Exception(strings[0]));// gather stacktrace
			return;
		}
		stack.pop();
		DatabaseServer.log.trace(owner.getName()
				+ strings[3]);
	}

	/**
	 * Unmasks a string by XORing each char with a key chosen by position modulo 5; for example,
	 * index 7 gives 7 % 5 = 2, so key 13 is used.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 30; break;
			case 1:
				key = 101; break;
			case 2:
				key = 13; break;
			case 3:
				key = 52; break;
			default:
				key = 76; break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		// Interned so that equal decoded texts share one instance.
		return new String(chars).intern();
	}
}
