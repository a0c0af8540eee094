/*
 * Wraps a pooled JDBC connection so nested code can share it: markOpened and close push and pop
 * OPEN markers, and startTransaction, commit and rollback push and pop TRANSACTION markers while
 * depth counts open transactions. Only the outermost commit reaches the database, and the delegate
 * is closed only when the last OPEN scope closes. After a failed commit or a rollback,
 * failureState refuses further commits and starts until rollbacks bring depth back to zero.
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

/**
 * DelegatingConnection that maintains a transaction scope and a stack trace so that cursor and other sql leaks
 * can be identified
 * 
 *
 */
public class TransactionConnection extends DelegatingConnection implements ITransactionConnection
{
	/**
	 * Shared by every instance; with trace logging on, connections are added on markOpened and
	 * removed on close, so it lists scopes never closed.
	 */
	private static final Set transactions = new HashSet();
	private static final Logger log = LoggerFactory.getLogger(TransactionConnection.class);
	protected ConnectionListener listener;
	/**
	 * Open startTransaction calls not yet matched by commit or rollback, including refused starts,
	 * which push no marker.
	 */
	protected int depth = 0;

	/**
	 * Zero when healthy, 1 after a failed database commit, 2 after a database rollback; nonzero
	 * refuses commit and startTransaction.
	 */
	private int failureState;

	private final Stack scopeStack = new Stack();
	private Stack traceStack = null;
	/**
	 * Distinct Integer instances compared by reference in the peek checks, so only these two
	 * objects may be pushed on scopeStack.
	 */
	private final static Integer OPEN = new Integer(0);
	private final static Integer TRANSACTION = new Integer(1);

	private ITransactable transactable;
	private boolean closed;

	public static int traceCount = 0;
	public static boolean traceEnabled;
	public static int counter = 0;

	/**
	 * Ctor for a TransactionConnection
	 * 
	 * @param conn
	 */
	public TransactionConnection(Connection conn)
	{
		this(conn, null, null);
	}

	public TransactionConnection(Connection conn, ConnectionListener listener)
	{
		this(conn, listener, null);
	}

	public TransactionConnection(Connection conn, ConnectionListener listener, AbandonedConfig config)
	{
		super(conn, config);
		this.listener = listener;
		failureState = 0;
		closed = false;
		// The trace stack exists only if trace logging is on at construction; each later push and
		// pop repeats that check.
		if (log.isTraceEnabled()) traceStack = new Stack();
		if (listener != null) listener.onResume(this);
	}

	/**
	 * Close all outstanding statements and result sets and mark this connection as passivated
	 * 
	 * 
	 * @see org.apache.commons.dbcp.DelegatingConnection#passivate()
	 */
	@Override
	protected void passivate() throws SQLException
	{
		try
		{
			// Closes each Statement and ResultSet still in the dbcp trace list, then clears it;
			// the finally marks the delegate closed even if one of those closes throws.
			List trace = getTrace();
			if (trace != null)
			{
				Iterator it = trace.iterator();
				while (it.hasNext())
				{
					Object obj = it.next();
					if ((obj instanceof Statement))
					{
						((Statement)obj).close();
					}
					if ((obj instanceof ResultSet))
					{
						((ResultSet)obj).close();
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
	 * Indicate that a connection has been opened in the connection set
	 * 
	 */
	public void markOpened()
	{
		// Each call must be matched by one close, and until then this marker also blocks commit
		// and rollback of an enclosing transaction.
		scopeStack.push(OPEN);
		if (log.isTraceEnabled())
		{
			traceStack.push(stackTraceToString(new Exception()));
			transactions.add(this);
		}
		if (listener != null) listener.onOpen(this);
	}

	public void release()
	{
		if (listener != null) listener.onSuspend(this);
	}

	/**
	 * Commit a transaction
	 * 
	 * 
	 * @see java.sql.Connection#commit()
	 */
	@Override
	public void commit() throws SQLException
	{
		// The top marker must be TRANSACTION, so an OPEN scope begun inside the transaction must
		// be closed first.
		if ((scopeStack.size() == 0) || (scopeStack.peek() != TRANSACTION) || (depth == 0))
		{
			throw new SQLException(Messages.getString(strings[1]));
		}
		if (failureState != 0) throw new SQLException(Messages.getString(strings[2]));
		if (depth == 1)
		{
			try
			{
				// Without database transaction support the database commit is skipped, but
				// post-commit processing and the pops still run.
				if (getMetaData().supportsTransactions()) super.commit();
				if (transactable != null)
				{

					try
					{
						// Errors here are only logged, so the commit still counts as done;
						// clearing transactable lets setTransactable accept a new one.
						transactable.processPostCommit();
					}
					catch (Throwable t)
					{
						log.error("", t);
					}
					transactable = null;
				}
			}
			catch (SQLException e)
			{
				// Marker and depth stay, so the caller's rollback at depth 1 takes the normal
				// branch, pops them and rolls the database back.
				failureState = 1;
				throw e;
			}
		}
		// An inner commit (depth above 1) does only this bookkeeping; the database commit waits
		// for the outermost.
		scopeStack.pop();
		if (log.isTraceEnabled()) traceStack.pop();
		depth--;
		if (listener != null) listener.onCommit(this);
	}

	/**
	 * Roll back a transaction
	 * 
	 * @see java.sql.Connection#rollback()
	 */
	@Override
	public void rollback() throws SQLException
	{
		// Example: two starts give depth 2 and two markers; the inner rollback pops one and sets
		// state 2; a later start raises depth to 2 without a marker and throws; its rollback here
		// counts one marker against depth 2, so it only lowers depth to 1.
		if ((failureState != 0) && (depth > 1))
		{
			// a transaction started before the failure left its marker on the stack, one started after it has none
			if (Collections.frequency(scopeStack, TRANSACTION) == depth && scopeStack.peek() == TRANSACTION)
			{
				scopeStack.pop();
				if (log.isTraceEnabled()) traceStack.pop();
			}
			depth--;
		}
		else
		{
			if ((scopeStack.size() == 0) || (scopeStack.peek() != TRANSACTION) || (depth == 0))
			{
				throw new SQLException(Messages.getString(strings[1]));
			}
			scopeStack.pop();
			if (log.isTraceEnabled()) traceStack.pop();
			depth--;
			SQLException rollbackException = null;
			// State 2 means an inner rollback already rolled the database back, so outer rollbacks
			// only unwind the stack.
			if (failureState != 2)
			{
				if (getMetaData().supportsTransactions())
				{
					try
					{
						super.rollback();
					}
					catch (SQLException e)
					{
						// Held until stack, depth, state and listener are updated, so bookkeeping
						// stays consistent when the database rollback fails.
						rollbackException = e;
					}
				}
				failureState = 2;

				if (transactable != null)
				{
					try
					{
						transactable.processPostRollBack();
					}
					catch (Throwable t)
					{
						log.error("", t);
					}
					transactable = null;
				}
			}
			// Reaching depth zero clears the failure so the next startTransaction is accepted.
			if (depth == 0) failureState = 0;
			if (listener != null) { listener.onRollback(this); if (rollbackException != null) listener.onException(this, rollbackException); }
			if (rollbackException != null) throw rollbackException;
		}
	}

	/**
	 * Release this connection from this scope
	 * 
	 * 
	 * @see java.sql.Connection#close()
	 */
	@Override
	public void close() throws SQLException
	{
		// Transactions started inside this scope must be committed or rolled back before it can
		// close.
		if ((scopeStack.size() == 0) || (scopeStack.peek() != OPEN))
		{
			throw new SQLException(Messages.getString(strings[0]));
		}
		scopeStack.pop();
		if (log.isTraceEnabled())
		{
			traceStack.pop();
			transactions.remove(this);
		}
		if (listener != null) listener.onClose(this);

		// Close the connection if no out standing connection refs
		if (scopeStack.size() == 0)
		{
			// Only after the last scope closes is the transactable dropped, the listener told of
			// suspension and the delegate closed.
			transactable = null;
			if (listener != null) listener.onSuspend(this);
			closed = true;
			super.close();
		}
	}

	/**
	 * Start a (nested) transaction, autocommit is turned off for the outermost one
	 */
	@Override
	public void startTransaction() throws SQLException
	{
		// Depth rises although the start is refused, so the caller's matching rollback balances
		// it.
		if (failureState != 0)
		{
			depth++;
			throw new SQLException(Messages.getString(strings[2]));
		}
		if (depth == 0)
		{
			// Auto-commit is switched off only for the outermost transaction and is not switched
			// back on here.
			if (getMetaData().supportsTransactions()) super.setAutoCommit(false);
		}
		depth++;
		scopeStack.push(TRANSACTION);
		if (log.isTraceEnabled()) traceStack.push(stackTraceToString(new Exception()));
		if (listener != null) listener.onBegin(this);
	}

	/**
	 * @return Returns the depth.
	 */
	public int getDepth()
	{
		return depth;
	}

	/**
	 * Convert a stack trace to a string
	 * 
	 * @param ex
	 * @return the printed stack trace
	 */
	private String stackTraceToString(Exception ex)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		return sw.toString();
	}

	public ITransactable getTransactable()
	{
		return transactable;
	}


	public void setTransactable(ITransactable transactable)
	{
		// One transactable at a time; it is cleared by an outermost commit, a database rollback or
		// the last close.
		if (this.transactable != null) throw new IllegalStateException(Messages.getString(strings[5]));
		this.transactable = transactable;

	}

	/**
	 * @see java.sql.Connection#isClosed()
	 */
	@Override
	public boolean isClosed() throws SQLException
	{
		// Reports this wrapper's own flag from the last close, not the delegate's state.
		return closed;
	}

	// JDBC 4.1 methods (Java 7+) that the commons-dbcp 1 DelegatingConnection does not have
	public void setSchema(String schema) throws SQLException
	{
		getInnermostDelegate().setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return getInnermostDelegate().getSchema();
	}

	public void abort(java.util.concurrent.Executor executor) throws SQLException
	{
		getInnermostDelegate().abort(executor);
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException
	{
		getInnermostDelegate().setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return getInnermostDelegate().getNetworkTimeout();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Example: depth 2 with markers OPEN, TRANSACTION, TRANSACTION prints the stack as [0, 1,
		// 1].
		return strings[4] + depth + strings[3] + scopeStack + ""; //$NON-NLS-1$
	}
	/**
	 * Indices 0, 1, 2 and 5 are keys for Messages.getString; 3 and 4 are pieces of toString.
	 */
	private static final String[] strings;
	static
	{
		final String[] s = new String[6];
		String[] data = s;
		int strIdx = 0;
		String cst = "";
		int enumCst = -1;
		// Each pass XORs one stored constant with a five-value repeating key and stores it at the
		// next index, filling entries 0 to 5 in order; case 4 stores the last and ends the loop.
		outer: do
		{
			final int enumCstF = enumCst;
			final char[] tmp = cst.toCharArray();
			final int j;
			final int L = j = tmp.length;
			int cIndex = 0;
			int xorIndex = 0;
			char[] value = tmp;
			int destNbChars = 0;
			if (L != 1)
			{
				destNbChars = 1;
			}
			while (true)
			{
				if (destNbChars == 0)
				{
					xorIndex = cIndex;
					do
					{
						char c = value[xorIndex];
						int xorCode = 0;
						switch (cIndex % 5)
						{
							case 0 :
								xorCode = '<';
								break;

							case 1 :
								xorCode = '{';
								break;

							case 2 :
								xorCode = 'P';
								break;

							case 3 :
								xorCode = 15;
								break;

							default :
								xorCode = 'g';
								break;
						}
						value[xorIndex] = (char)(c ^ xorCode);
						cIndex++;
					}
					while ((destNbChars = j) == 0);
					destNbChars = 1;
				}
				else
				{
					if ((destNbChars = j) > cIndex)
					{
						destNbChars = 0;
						continue;
					}
					String value2 = new String(value).intern();
					int sourceNbChars = destNbChars;
					switch (enumCstF)
					{
						case 0 :
							data[strIdx] = value2;
							data = s;
							strIdx = 2;
							cst = "";
							enumCst = 1;
							continue outer;

						case 1 :
							data[strIdx] = value2;
							data = s;
							strIdx = 3;
							cst = "";
							enumCst = 2;
							continue outer;

						case 2 :
							data[strIdx] = value2;
							data = s;
							strIdx = 4;
							cst = "";
							enumCst = 3;
							continue outer;

						case 3 :
							data[strIdx] = value2;
							data = s;
							strIdx = 5;
							cst = "";
							enumCst = 4;
							continue outer;

						case 4 :
							break;

						default :
							data[strIdx] = value2;
							data = s;
							strIdx = 1;
							cst = "";
							enumCst = 0;
							continue outer;
					}
					data[strIdx] = value2;
					strings = s;
					break outer;
				}
				destNbChars = 1;
			}
		}
		while (true);
	}
}
