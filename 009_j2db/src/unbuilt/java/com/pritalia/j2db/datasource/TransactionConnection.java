package com.pritalia.j2db.datasource;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.persistence.ITransactable;
import com.pritalia.j2db.util.ITransactionConnection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.DelegatingConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction aware connection, see ITransactionConnection.
 * {@link #startTransaction()} has to be called before a transaction
 * and one {@link #commit()} or {@link #rollback()} has to be called at the end of that transaction.
 */
public class TransactionConnection extends DelegatingConnection implements ITransactionConnection
{
	private static final Set transactions = new HashSet();
	private static final Logger log = LoggerFactory.getLogger(decodeString(decodeChars(""))); //$NON-NLS-1$

	protected ConnectionListener listener;

	/**
	 * The current transaction depth.
	 */
	protected int transactionDepth = 0;

	/*
	 * Failure state (integer):
	 * 0 = no error yet
	 * 1 = During commit some error occurred, the next call can only be a rollback
	 * 2 = A rollback has been done, nested rollbacks do not roll back again
	 */
	private int failureState;

	/*
	 * The state stack of the transactions 0 == open, 1 == transaction
	 */
	private final Stack stateStack = new Stack();

	/*
	 * stack of the traces
	 */
	private Stack traceStack = null;

	private static final Integer OPEN = new Integer(0);
	private static final Integer TRANSACTION = new Integer(1);

	/*
	 * The Transactable that is informed after the outermost commit or after a rollback.
	 */
	private ITransactable pendingTransactable;

	private boolean closed;

	/*
	 * Shared switch, also read by the pooling code.
	 */
	public static int counter = 0;

	/**
	 * Wrap connection.
	 */
	public TransactionConnection(Connection parent)
	{
		this(parent, null, null);
	}

	/**
	 * Wrap connection. <br>The listener will be informed when the connection was created, opened, released or closed.
	 */
	public TransactionConnection(Connection parent, ConnectionListener listener)
	{
		this(parent, listener, null);
	}

	/**
	 * Wrap connection. <br>The listener will be informed when the connection was created, opened, released or closed.
	 */
	public TransactionConnection(Connection parent, ConnectionListener listener, AbandonedConfig config)
	{
		super(parent, config);
		this.listener = listener;
		failureState = 0;
		closed = false;
		if (log.isTraceEnabled())
		{
			traceStack = new Stack();
		}
		if (listener != null) listener.connectionCreated(this);
	}

	@Override
	protected void passivate() throws SQLException
	{
		try
		{
			List trace = getTrace();
			if (trace != null)
			{
				Iterator traces = trace.iterator();
				while (traces.hasNext())
				{
					Object instance = traces.next();
					if (instance instanceof Statement)
					{
						((Statement)instance).close();
						if (counter == 0) continue;
					}
					if (instance instanceof ResultSet)
					{
						((ResultSet)instance).close();
					}
				}
				clearTrace();
			}
			setLastUsed(0);
		}
		finally
		{
			_closed = true;
		}
	}

	/**
	 * Marks this connection as opened once more; every mark needs its own {@link #close()}.
	 */
	public void markOpen()
	{
		stateStack.push(OPEN);
		if (log.isTraceEnabled())
		{
			traceStack.push(stackTraceToString(new Exception()));
			transactions.add(this);
		}
		if (listener != null) listener.openMarked(this);
	}

	/**
	 * Informs the listener that this connection is released.
	 */
	public void release()
	{
		if (listener != null) listener.connectionReleased(this);
	}

	@Override
	public void commit() throws SQLException
	{
		if (stateStack.size() == 0 || stateStack.peek() != TRANSACTION || transactionDepth == 0)
		{
			throw new SQLException(Messages.getString(decodeString(decodeChars("")))); //$NON-NLS-1$
		}
		if (failureState != 0)
		{
			throw new SQLException(Messages.getString(decodeString(decodeChars("")))); //$NON-NLS-1$
		}
		if (transactionDepth == 1)
		{
			try
			{
				if (this.getMetaData().supportsTransactions())
				{
					super.commit();
				}
				if (pendingTransactable != null)
				{
					try
					{
						pendingTransactable.processPostCommit();
					}
					catch (Throwable e)
					{
						log.error("", e); //$NON-NLS-1$
					}
					pendingTransactable = null;
				}
			}
			catch (SQLException sqe)
			{
				// see failure state description
				failureState = 1;

				throw sqe; // we could not commit, we had a connection problem
			}
		}

		// as we come here we are happy commit did not fail.
		stateStack.pop();
		if (log.isTraceEnabled())
		{
			traceStack.pop();
		}
		transactionDepth--;
		if (listener != null) listener.transactionCommitted(this);
	}

	@Override
	public void rollback() throws SQLException
	{
		// see failure state description
		if (failureState != 0 && transactionDepth > 1)
		{// if there is already a failure we only leave the nested transaction
			// a transaction started before the failure left its state on the stack, one started after it has none
			if (Collections.frequency(stateStack, TRANSACTION) == transactionDepth && stateStack.peek() == TRANSACTION)
			{
				stateStack.pop();
				if (log.isTraceEnabled())
				{
					traceStack.pop();
				}
			}
			transactionDepth--;
			return;
		}

		if (stateStack.size() == 0 || stateStack.peek() != TRANSACTION || transactionDepth == 0)
		{
			throw new SQLException(Messages.getString(decodeString(decodeChars("")))); //$NON-NLS-1$
		}

		stateStack.pop();
		if (log.isTraceEnabled())
		{
			traceStack.pop();
		}

		transactionDepth--;

		SQLException sqe = null;

		// only if there was no rollback yet.
		if (failureState != 2)
		{
			if (this.getMetaData().supportsTransactions())
			{
				try
				{
					super.rollback();
				}
				catch (SQLException sqe2) { sqe = sqe2; }
			}

			failureState = 2;

			if (pendingTransactable != null)
			{
				try
				{
					pendingTransactable.processPostRollBack();
				}
				catch (Throwable e)
				{
					log.error("", e); //$NON-NLS-1$
				}
				pendingTransactable = null;
			}
		}

		if (transactionDepth == 0)
		{// if we leave the last transaction reset failure state
			failureState = 0;
		}

		if (listener != null) listener.transactionRolledBack(this, sqe);


		if (sqe != null) throw sqe; // we could not rollback, we had a connection problem

	}

	@Override
	public void close() throws SQLException
	{
		if (stateStack.size() == 0 || stateStack.peek() != OPEN)
		{
			throw new SQLException(Messages.getString(decodeString(decodeChars("")))); //$NON-NLS-1$
		}

		stateStack.pop();
		if (log.isTraceEnabled())
		{
			traceStack.pop();
			transactions.remove(this);
		}

		if (listener != null) listener.openUnmarked(this);

		// the last close is the real close
		if (stateStack.size() == 0)
		{
			pendingTransactable = null;

			if (listener != null) listener.connectionClosed(this);

			closed = true;
			super.close();
		}
	}

	@Override
	public void startTransaction() throws SQLException
	{
		// the depth is still incremented so a failed transaction can be rolled back at the same depth
		if (failureState != 0)
		{
			transactionDepth++;
			throw new SQLException(Messages.getString(decodeString(decodeChars(""))));//$NON-NLS-1$
		}

		// if its not yet in a transaction disable autocommit
		if (transactionDepth == 0 && this.getMetaData().supportsTransactions())
		{
			super.setAutoCommit(false);
		}

		transactionDepth++;
		stateStack.push(TRANSACTION);
		if (log.isTraceEnabled())
		{
			traceStack.push(stackTraceToString(new Exception()));
		}
		if (listener != null) listener.transactionStarted(this);
	}

	public int getTransactionDepth()
	{
		return transactionDepth;
	}


	private String stackTraceToString(Exception e)
	{
		StringWriter w = new StringWriter();
		PrintWriter pw = new PrintWriter(w);
		e.printStackTrace(pw);
		return w.toString();
	}

	public ITransactable getPendingTransactable()
	{
		return pendingTransactable;
	}

	public void setPendingTransactable(ITransactable transactable)
	{
		if (pendingTransactable != null) throw new IllegalStateException(Messages.getString(decodeString(decodeChars("")))); //$NON-NLS-1$
		pendingTransactable = transactable;
	}

	/**
	 * Returns whether this connection was really closed by its last {@link #close()}.
	 * This is not synchronized as it is in DelegatingConnection.
	 *
	 * @see com.pritalia.j2db.util.ITransactionConnection#isClosed()
	 */
	@Override
	public boolean isClosed() throws SQLException
	{
		return closed;
	}

	@Override
	public String toString()
	{
		return decodeString(decodeChars("")) + transactionDepth + decodeString(decodeChars("")) + stateStack + ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * First step of decoding an encoded string literal.
	 */
	private static char[] decodeChars(String encoded)
	{
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x6f;
		}
		return chars;
	}

	/**
	 * Second step of decoding an encoded string literal.
	 */
	private static String decodeString(final char[] cbuf)
	{
		for (int i = 0; i < cbuf.length; i++)
		{
			char mask;
			switch (i % 5)
			{
				case 0 :
					mask = 63;
					break;

				case 1 :
					mask = 36;
					break;

				case 2 :
					mask = 51;
					break;

				case 3 :
					mask = '\104';
					break;

				default :
					mask = 'o';
			}
			cbuf[i] = (char)(cbuf[i] ^ mask);
		}
		return new String(cbuf).intern();
	}
}
