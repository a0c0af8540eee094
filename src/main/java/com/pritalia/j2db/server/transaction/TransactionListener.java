/*
 * Tracks a connection's use through a stack of usage-state arrays that it gets from the owning
 * DatabaseServer. Only onClose and onSuspend do any work; every other callback is empty. Both look
 * at the top entry: slot 0 must be the same provider object, and slot 1, if set, is a transaction
 * id. That id's usage-table entry must belong to the current thread, and its lock is then
 * released. Slot 2 must be the expected marker. Only when all checks pass is the entry popped. Any
 * mismatch logs an error with a fresh Exception and returns, leaving the stack unchanged.
 */
package com.pritalia.j2db.server.transaction;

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
	 * Ten message texts, decoded once at class load and indexed by the close and suspend paths.
	 */
	private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	private TransactionListener(DatabaseServer owner)
	{
		this.owner = owner;
	}

	@Override
	public void onBegin(TransactionConnection provider)
	{
	}

	@Override
	public void onOpen(TransactionConnection provider)
	{
	}

	@Override
	public void onRollback(TransactionConnection provider)
	{
	}

	@Override
	public void onCommit(TransactionConnection provider)
	{
	}

	@Override
	public void onResume(TransactionConnection provider)
	{
	}

	@Override
	public void onClose(TransactionConnection provider)
	{
		// The stack comes from the owner on every call and is never cached here.
		Stack stack = (Stack)DatabaseServer.accessThreadStacks(owner).get();

		if (stack != null && stack.size() != 0)
		{
			Object[] usageState = (Object[])stack.peek();

			// Compared by identity, so the entry must hold this exact provider object.
			if (usageState[0] != provider)
			{
				// The new Exception only carries the caller's stack trace into the log; returning
				// here leaves the entry on the stack.
				DatabaseServer.accessLog().error(strings[6], new Exception(strings[7]));
				return;
			}

			if (usageState[1] != null)
			{
				Object[] table;
				// The ownership check runs under the usage map's lock, but the release below runs
				// after that lock is dropped.
				synchronized (DatabaseServer.accessTransactionUsage(owner))
				{
					table = (Object[])DatabaseServer.accessTransactionUsage(owner).get(usageState[1]);
					if (table == null || table[0] != Thread.currentThread())
					{
						DatabaseServer.accessLog().error(strings[6], new Exception(strings[1]));
						return;
					}
				}
				try
				{
					// A non-Integer id would throw ClassCastException here; a RepositoryException
					// is logged and stops the close before the pop.
					DatabaseServer.accessReleaseTransactionLock(owner, (Integer)usageState[1]); // release it
				}
				catch (RepositoryException e)
				{
					DatabaseServer.accessLog().error(strings[6], e);
					return;
				}
			}

			// This runs after the lock release, so a marker mismatch leaves the lock released but
			// the entry still on the stack.
			if (usageState[2] != DatabaseServer.accessExpectClose())
			{
				DatabaseServer.accessLog().error(strings[6], new Exception(strings[5]));
				return;
			}

			// Reached only when every check has passed.
			stack.pop();

			DatabaseServer.accessLog().trace(owner.getName() + strings[9] + Thread.currentThread().getName());
			return;
		}

		// Reached when there is no stack or it is empty.
		DatabaseServer.accessLog().error(strings[6], new Exception(strings[8]));
	}

	@Override
	public void onSuspend(TransactionConnection provider)
	{
		Stack stack = (Stack)DatabaseServer.accessThreadStacks(owner).get();
		// Unlike onClose, an empty stack or a foreign top entry returns here without any log.
		if (stack == null || stack.size() == 0 || ((Object[])stack.peek())[0] != provider) return; // the last close() of a connection also ends in onSuspend

		if (stack != null && stack.size() != 0)
		{
			Object[] usageState = (Object[])stack.peek();

			if (usageState[0] != provider)
			{
				DatabaseServer.accessLog().error(strings[2], new Exception(strings[3]));
				return;
			}

			if (usageState[1] != null)
			{
				Object[] table;
				synchronized (DatabaseServer.accessTransactionUsage(owner))
				{
					table = (Object[])DatabaseServer.accessTransactionUsage(owner).get(usageState[1]);
					if (table == null || table[0] != Thread.currentThread())
					{
						DatabaseServer.accessLog().error(strings[2], new Exception(strings[1]));
						return;
					}
				}

				try
				{
					DatabaseServer.accessReleaseTransactionLock(owner, (Integer)usageState[1]); // release it
				}
				catch (RepositoryException e)
				{
					DatabaseServer.accessLog().error(strings[2], e);
					return;
				}
			}

			// Compared by identity with the release marker, not the close marker.
			if (usageState[2] != DatabaseServer.accessExpectRelease())
			{
				DatabaseServer.accessLog().error(strings[2], new Exception(strings[0]));
				return;
			}

			stack.pop();

			DatabaseServer.accessLog().trace(owner.getName() + strings[4]);
			return;
		}

		DatabaseServer.accessLog().error(strings[2], new Exception(strings[3]));
	}

	@Override
	public void onException(TransactionConnection provider, SQLException e)
	{
	}

	final DatabaseServer owner;

	/**
	 * Chains to the private constructor, which sets owner.
	 */
	TransactionListener(DatabaseServer owner, TransactionListener transactionListener)
	{
		this(owner);
	}

	// xors every character with a five step key; the first character is always touched
	private static String decode(String s)
	{
		char[] data = s.toCharArray();
		// Empty input is returned as is; otherwise the masks cycle 51, 92, 61, 36, 42, so index 5
		// uses 51 again.
		if (data.length == 0) return s;
		int i = 0;
		do
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 51;
					break;
				case 1 :
					mask = 92;
					break;
				case 2 :
					mask = 61;
					break;
				case 3 :
					mask = 36;
					break;
				default :
					mask = 42;
					break;
			}
			data[i] = (char)(data[i] ^ mask);
			i++;
		}
		while (i < data.length);
		return new String(data).intern();
	}

}
