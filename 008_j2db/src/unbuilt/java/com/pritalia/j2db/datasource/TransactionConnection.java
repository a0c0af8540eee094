/*
 * Wraps a pooled JDBC connection so that nested open/close and start/commit/rollback calls are
 * tracked, and only the outermost transaction reaches the real database. Each open() pushes OPEN
 * and each startTransaction() pushes TRANSACTION onto stateStack, and close(), commit() and
 * rollback() check the top entry before popping it, so calls must nest strictly. rollbackState
 * poisons every enclosing level after a failed commit or a real rollback, until depth returns to
 * zero. An optional listener is told of each step, and an ITransactable gets one post-commit or
 * post-rollback callback.
 */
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

public class TransactionConnection extends DelegatingConnection implements ITransactionConnection
{
	/**
	 * Only filled while trace logging is on; open() adds this connection and close() removes it,
	 * so it holds the connections that are currently open.
	 */
	private static final Set transactions = new HashSet();
	private static final Logger log = LoggerFactory.getLogger(TransactionConnection.class);

	protected TransactionListener listener = null;
	protected int              transactionDepth = 0;

	private int                  rollbackState  = 0;
	/**
	 * Markers are compared with != and ==, which works because OPEN and TRANSACTION are distinct
	 * Integer objects created with new, so a TRANSACTION entry can never match OPEN.
	 */
	private final Stack          stateStack     = new Stack();
	private Stack                traceStack     = null;
	private final static Integer OPEN           = new Integer(0);
	private final static Integer TRANSACTION    = new Integer(1);

	private ITransactable transactable; // an object that wants to be called back during commit() or rollback()
	/**
	 * Set only when the last OPEN is popped in close(); isClosed() reports this flag rather than
	 * the state of the delegate.
	 */
	private boolean connectionClosed;
	public static boolean traceEnabled;

	public TransactionConnection(Connection con)
	{
		this(con, null, null);
	}

	public TransactionConnection(Connection con, TransactionListener listener)
	{
		this(con, listener, null);
	}

	public TransactionConnection(Connection con, TransactionListener listener, AbandonedConfig config)
	{
		super(con, config);
		this.listener = listener;
		rollbackState = 0;
		connectionClosed = false;
		if (log.isTraceEnabled())
		{
			traceStack = new Stack();
		}
		if (listener != null)
		{
			listener.connectionCreated(this);
		}
	}

	/**
	 * @see org.apache.commons.dbcp.DelegatingConnection#passivate()
	 */
	protected void passivate() throws SQLException
	{
		// When traceEnabled is false, check starts true and each traced Statement or ResultSet is
		// closed before the trace is cleared.
		boolean close = traceEnabled;
		try
		{
			List l = getTrace();
			if (l != null)
			{
				Iterator it = l.iterator();
				boolean check = !close;
				while (true)
				{
					if (check)
					{
						if (!it.hasNext())
						{
							// clear Statements when they are left open
							clearTrace();
							break;
						}
					}
					Object o = it.next();
					if (o instanceof Statement)
					{
						((Statement)o).close();
						if (!close)
						{
							check = true;
							continue;
						}
					}
					if (o instanceof ResultSet)
					{
						((ResultSet)o).close();
					}
					check = true;
				}
			}
			setLastUsed(0);
		}
		finally
		{
			// In finally so that the connection is marked closed even if closing a traced
			// statement throws.
			_closed = true;
		}
	}

	public void open()
	{
		stateStack.push(OPEN);
		if (log.isTraceEnabled())
		{
			traceStack.push(stackTraceToString(new Exception()));
			transactions.add(this);
		}

		if (listener != null)
		{
			listener.connectionOpened(this);
		}
	}

	public void release()
	{
		if (listener != null)
		{
			listener.connectionReleased(this);
		}
	}

	public void commit() throws SQLException
	{
		// Guards against committing without a matching startTransaction() or across an unclosed
		// open().
		if (stateStack.size() == 0 || stateStack.peek() != TRANSACTION || transactionDepth == 0)
		{
			throw new SQLException(Messages.getString(strings[1]));
		}
		if (rollbackState != 0)
		{
			throw new SQLException(Messages.getString(strings[0]));
		}

		try
		{
			// Nested commits only pop a level; the real commit and the transactable callback
			// happen once, at the outermost level.
			if (transactionDepth == 1)
			{
				if (getMetaData().supportsTransactions())
				{
					super.commit();
				}
				if (transactable != null)
				{
					try
					{
						transactable.processPostCommit();
					}
					catch (Throwable e)
					{
						log.error("", e); //$NON-NLS-1$
					}
					transactable = null;
				}
			}
		}
		catch (SQLException e)
		{
			// A failed real commit leaves the stack and depth untouched, so the caller must still
			// call rollback() to unwind this level.
			rollbackState = 1;
			throw e;
		}

		stateStack.pop();
		if (log.isTraceEnabled())
		{
			traceStack.pop();
		}
		transactionDepth--;

		if (listener != null)
		{
			listener.transactionCommitted(this);
		}
	}

	public void rollback() throws SQLException
	{
		// Example: a commit fails at depth 1 (state 1), then startTransaction() raises depth to 2
		// without a push and throws. The next rollback() takes the else branch, and depth becomes
		// 1. The following rollback() lands here, pops, reaches depth 0, rolls back, and resets
		// the state to 0.
		if (rollbackState == 0 || transactionDepth <= 1)
		{
			if (stateStack.size() == 0 || stateStack.peek() != TRANSACTION || transactionDepth == 0)
			{
				throw new SQLException(Messages.getString(strings[1]));
			}
			stateStack.pop();
			if (log.isTraceEnabled())
			{
				traceStack.pop();
			}
			transactionDepth--;

			SQLException error = null;
			// State 2 means a real rollback already ran at a deeper level, so outer levels skip
			// repeating it.
			if (rollbackState != 2)
			{
				if (getMetaData().supportsTransactions())
				{
					try
					{
						super.rollback();
					}
					catch (SQLException e)
					{
						error = e;
					}
				}
				rollbackState = 2;
				if (transactable != null)
				{
					try
					{
						transactable.processPostRollBack();
					}
					catch (Throwable e)
					{
						log.error("", e); //$NON-NLS-1$
					}
					transactable = null;
				}
			}
			// Only at depth 0 is the connection usable for new transactions again.
			if (transactionDepth == 0)
			{
				rollbackState = 0;
			}

			if (listener != null)
			{
				listener.transactionRolledBack(this, error);
			}
			if (error != null)
			{
				throw error;
			}
		}
		else
		{
			// a transaction started before the failure left its state on the stack, one started after it has none
			if (Collections.frequency(stateStack, TRANSACTION) == transactionDepth && stateStack.peek() == TRANSACTION)
			{
				stateStack.pop();
				if (log.isTraceEnabled())
				{
					traceStack.pop();
				}
			}
			// With state 2, say at depth 2 with two TRANSACTION entries, the counts match, so the
			// entry is popped and depth drops to 1.
			transactionDepth--;
		}
	}

	public void close() throws SQLException
	{
		// close() must match the most recent open(); an unfinished transaction on top makes it
		// fail.
		if (stateStack.size() == 0 || stateStack.peek() != OPEN)
		{
			throw new SQLException(Messages.getString(strings[5]));
		}
		stateStack.pop();
		if (log.isTraceEnabled())
		{
			traceStack.pop();
			transactions.remove(this);
		}

		if (listener != null)
		{
			listener.connectionClosed(this);
		}
		// Nested open() calls only pop; the delegate is closed once the last level is released.
		if (stateStack.size() == 0)
		{
			transactable = null;
			if (listener != null)
			{
				listener.connectionDisposed(this);
			}
			connectionClosed = true;

			super.close(); // will call passivate() where the prepared statements get closed.
		}
	}

	// transaction support
	public void startTransaction() throws SQLException
	{
		// Depth is raised before throwing so that the caller's matching rollback() has a level to
		// unwind; no TRANSACTION is pushed.
		if (rollbackState != 0)
		{
			transactionDepth++;
			throw new SQLException(Messages.getString(strings[0]));
		}
		// Autocommit is turned off only when the outermost transaction starts.
		if (transactionDepth == 0 && getMetaData().supportsTransactions())
		{
			super.setAutoCommit(false);
		}
		transactionDepth++;
		stateStack.push(TRANSACTION);
		if (log.isTraceEnabled())
		{
			traceStack.push(stackTraceToString(new Exception()));
		}

		if (listener != null)
		{
			listener.transactionStarted(this);
		}
	}

	public int getTransactionDepth()
	{
		return transactionDepth;
	}

	private String stackTraceToString(Exception e)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public ITransactable getTransactable()
	{
		return transactable;
	}

	public void setTransactable(ITransactable transactable)
	{
		// Only one callback object may be registered per transaction; it is cleared after commit,
		// rollback or final close.
		if (this.transactable != null)
			throw new IllegalStateException(Messages.getString(strings[4]));
		this.transactable = transactable;
	}

	/**
	 * @see java.sql.Connection#isClosed()
	 */
	public boolean isClosed() throws SQLException
	{
		return connectionClosed;
	}

	public String toString()
	{
		// Shows the depth and the current OPEN/TRANSACTION stack, which helps to spot unbalanced
		// calls.
		return new StringBuilder(strings[3]).append(transactionDepth).append(strings[2]).append(stateStack).append("").toString();
	}
	
	private static final String[] strings;

	/**
	 * Each message character is XORed with a key chosen by its position modulo 5. The results are
	 * interned and used as keys for Messages.getString.
	 */
	static
	{
		// the messages are stored xor-encoded
		String[] encoded = { "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] c = encoded[n].toCharArray();
			for (int i = 0; i < c.length; i++)
			{
				switch (i%5)
	        	{
	        	case 0 : c[i] = (char)(c[i] ^ 118);
	        			 break;
	        	case 1 : c[i] = (char)(c[i] ^ 51);
	        			 break;
	        	case 2 : c[i] = (char)(c[i] ^ 103);
	        		     break;
	        	case 3 : c[i] = (char)(c[i] ^ 126);
	    		     	 break;
	        	default: c[i] = (char)(c[i] ^ 68);
	        			 break;
	    		}
			}
			decoded[n] = new String(c).intern();
		}
		strings = decoded;
	}
}
