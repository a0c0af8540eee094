/*
 * Shares one transactional database connection per root object among threads.
 * getTransactionConnection creates the connection and starts a transaction, or re-enters it for
 * the owning thread, counting nesting in depth. releaseConnection undoes one such call. commit and
 * rollback end the transaction and reset connection, owner and depth. Threads wait on the lock
 * object, and each path that frees the connection calls notifyAll so blocked callers recheck
 * owner. DatabaseServer.transactionMode decides whether each waiting loop checks the owner before
 * its first wait.
 */
package com.pritalia.j2db.server.connection;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public class TransactionHandler extends ChangeHandler
{
	/**
	 * Delegates straight to the root object and leaves the connection, owner and depth untouched.
	 */
	@Deprecated
	public boolean unregisterNewObject(IPersist object)
	{
		return rootObject.unregisterNewObject(object);
	}

	/**
	 * Monitor guarding connection, owner and depth; callers block on it until notifyAll signals
	 * that the connection was freed.
	 */
	private final Object lock = new Object();
	/**
	 * The open transactional connection, or null when no transaction is active.
	 */
	private Connection connection;
	/**
	 * Thread currently holding the connection, or null when the next caller may take it.
	 */
	private Thread owner;
	/**
	 * Get calls by owner not yet matched by releases; two gets and one release leave 1, so the
	 * connection stays held.
	 */
	private int depth;

	/**
	 * False when the caller supplied the connection: commit and rollback then drop it without
	 * committing, rolling back or closing it, and set this back to true.
	 */
	private boolean ownsConnection;

	private static final String[] messages;

	static
	{
		// the messages are stored XOR-scrambled and decoded once when the class is loaded
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			messages[i] = decode(encoded[i]);
		}
	}

	/**
	 * Each character is XORed with a key chosen by its position modulo 5, so index 7 uses the key
	 * for 7 % 5 = 2; interning makes equal results share one instance.
	 */
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 44;
					break;
				case 1 :
					key = 6;
					break;
				case 2 :
					key = 33;
					break;
				case 3 :
					key = 103;
					break;
				default :
					key = 42;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public TransactionHandler(ConnectionFactory2 factory)
	{
		this(factory, null, true);
	}

	public TransactionHandler(ConnectionFactory2 factory, Connection connection, boolean ownsConnection)
	{
		super(factory);
		this.connection = connection;
		this.owner = null;
		this.depth = 0;
		// A null connection counts as owned, since any later connection comes from the factory.
		this.ownsConnection = ownsConnection || connection == null;
	}

	public Connection getConnection() throws SQLException, RepositoryException
	{
		// when non-zero, the owner is only checked after a first wait
		final int lockOption = DatabaseServer.transactionMode;

		synchronized (lock)
		{
			if (connection != null)
			{
				// In mode 0 the loop only waits while another thread owns the connection; in any
				// other mode it waits once before checking.
				boolean checkOwner = lockOption == 0;

				while (!checkOwner || (owner != null && owner != Thread.currentThread()))
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException ex)
					{
						// keep waiting until the owner releases the connection
					}
					checkOwner = true;
				}
			}

			// Rechecked after waiting, because a commit or rollback in another thread may have
			// cleared the connection.
			if (connection != null)
			{
				owner = Thread.currentThread();
				depth++;

				return connection;
			}
			else
			{
				// With no transaction open, a separate factory connection is returned and owner
				// and depth stay unchanged.
				return ((ConnectionFactory2)factory).createConnection();
			}
		}
	}

	/**
	 * Joins or opens the shared transaction; each successful call must be matched by
	 * releaseConnection, commit or rollback so depth can return to zero.
	 */
	public Connection getTransactionConnection() throws SQLException, RepositoryException
	{
		final int lockOption = DatabaseServer.transactionMode;

		// Refused when the root object's release number differs from the factory's latest, unless
		// changes are already pending.
		if (!isLatestRelease())
			throw new RepositoryException(messages[2]);

		synchronized (lock)
		{
			if (connection != null)
			{
				boolean checkOwner = lockOption == 0;

				while (!checkOwner || (owner != null && owner != Thread.currentThread()))
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException ex)
					{
						// keep waiting until the owner releases the connection
					}
					checkOwner = true;
				}
			}

			if (connection == null)
			{
				connection = ((ConnectionFactory2)factory).createConnection();

				try
				{
					((TransactionConnection)connection).startTransaction();
				}
				catch (Exception ex)
				{
					if (Debug.tracing())
					{
						Debug.trace(messages[1] + rootObject.toString() + messages[0] + Thread.currentThread().getName());
					}

					// The half-opened connection is closed and the field reset so the next caller
					// creates a fresh one; the exception is rethrown keeping its type where it
					// can.
					try
					{
						connection.close();
					}
					catch (Exception ex2)
					{
						Debug.error(ex2);
					}
					connection = null;

					if (ex instanceof SQLException)
					{
						throw (SQLException)ex;
					}
					else if (ex instanceof RuntimeException)
					{
						throw (RuntimeException)ex;
					}
					else
					{
						throw new RepositoryException(ex);
					}
				}
			}

			owner = Thread.currentThread();
			depth++;

			return connection;
		}
	}

	public void commit() throws RepositoryException
	{
		final int lockOption = DatabaseServer.transactionMode;

		{
			// Removed objects are unregistered from the factory before the transaction ends, then
			// the list is cleared.
			Iterator<IPersist> it = rootObject.getRegisteredRemovedObjects();
			boolean checkNext = lockOption == 0;

			while (!checkNext || it.hasNext())
			{
				((ConnectionFactory2)factory).unregisterRemovedObject(it.next());
				checkNext = true;
			}
		}
		rootObject.clearRegisteredRemovedObjects();

		// Checked outside the lock to skip locking when there is no transaction, and again inside
		// because another thread may have ended it meanwhile.
		if (connection != null)
		{
			synchronized (lock)
			{
				if (connection != null)
				{
					boolean checkOwner = lockOption == 0;

					while (!checkOwner || (owner != null && owner != Thread.currentThread()))
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException ex)
						{
							// keep waiting until the owner releases the connection
						}
						checkOwner = true;
					}
				}

				// Commits only at the outermost level: the owner at depth 1, or a connection
				// nobody holds; an owner at depth 2 falls through to the exception below.
				if (connection != null && ((depth == 1 && owner == Thread.currentThread()) || (depth == 0 && owner == null)))
				{
					try
					{
						if (ownsConnection)
						{
							try
							{
								if (Debug.tracing())
								{
									Debug.trace(messages[1] + rootObject.toString() + messages[10] + Thread.currentThread().getName());
								}

								connection.commit();

								if (Debug.tracing())
								{
									Debug.trace(messages[1] + rootObject.toString() + messages[12] + Thread.currentThread().getName());
								}
							}
							catch (SQLException ex)
							{
								if (Debug.tracing())
								{
									Debug.trace(messages[1] + rootObject.toString() + messages[11] +
										Thread.currentThread().getName());
								}

								// A failed commit is rolled back, and the exception that rollback
								// returns is thrown.
								throw rollback(connection, ex);
							}

							try
							{
								connection.close();
							}
							catch (SQLException ex)
							{
								throw new RepositoryException(ex);
							}
						}
						else
						{
							if (Debug.tracing())
							{
								Debug.trace(messages[8] + rootObject.getUUID() + messages[6] + Thread.currentThread().getName());
							}

							ownsConnection = true;
						}
					}
					finally
					{
						// Runs even when commit or close fails, so the handler is always left free
						// and waiting threads are woken.
						owner = null;
						depth = 0;
						connection = null;
						lock.notifyAll();
					}

					if (lockOption == 0)
					{
						return;
					}
				}

				// Reached whenever the method has not returned above; the message carries the
				// current depth.
				throw new RepositoryException(messages[8] + rootObject.getUUID() + messages[7] + depth +
					messages[9] + Thread.currentThread().getName());
			}
		}
	}

	/**
	 * Returns the exception for the caller to throw instead of throwing it; when oldExcp is given
	 * it is wrapped in the result, so the triggering error is kept.
	 */
	public RepositoryException rollback(Connection conn, Exception oldExcp)
	{
		if (conn != null)
		{
			final int lockOption = DatabaseServer.transactionMode;

			synchronized (lock)
			{
				// Only the shared connection is rolled back; any other connection is just
				// released.
				if (connection == conn)
				{
					boolean checkOwner = lockOption == 0;

					while (!checkOwner || (owner != null && owner != Thread.currentThread()))
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException ex)
						{
							// keep waiting until the owner releases the connection
						}
						checkOwner = true;
					}

					try
					{
						if (ownsConnection)
						{
							try
							{
								if (Debug.tracing())
								{
									Debug.trace(messages[1] + rootObject.toString() + messages[3] + Thread.currentThread().getName());
								}

								connection.rollback();
							}
							catch (SQLException e)
							{
								if (Debug.tracing())
								{
									Debug.trace(messages[1] + rootObject.toString() + messages[4] +
										Thread.currentThread().getName());
								}

								if (oldExcp != null)
								{
									Debug.error(e);

									return new RepositoryException(202, oldExcp);
								}
								else
								{
									return new RepositoryException(202, e);
								}
							}
						}
						else
						{
							// A borrowed connection is neither rolled back nor closed: nulling it
							// first means the close in finally receives null.
							connection = null;
							ownsConnection = true;
						}
					}
					finally
					{
						Utils.closeConnection(connection);

						owner = null;
						depth = 0;
						connection = null;
						lock.notifyAll();
					}

					if (lockOption != 0)
					{
						return releaseConnection(conn, oldExcp);
					}
				}
				else
				{
					return releaseConnection(conn, oldExcp);
				}
			}
		}

		return (oldExcp == null) ? null : new RepositoryException(oldExcp);
	}

	void rollbackConnection(Connection connection) throws RepositoryException
	{
		RepositoryException e = rollback(connection, null);
		if (e != null)
		{
			throw e;
		}
	}

	public RepositoryException rollbackOn(Exception oldExcp)
	{
		return rollback(connection, oldExcp);
	}

	void rollbackCurrent() throws RepositoryException
	{
		rollbackConnection(connection);
	}

	/**
	 * Undoes one get call on the shared connection, or closes any other connection. An owner at
	 * depth 2 drops to 1 and keeps it; at depth 1 it drops to 0, frees it and wakes waiters.
	 */
	RepositoryException releaseConnection(Connection conn, Exception oldExcp)
	{
		if (conn != null)
		{
			synchronized (lock)
			{
				boolean closeConnection = true;

				if (connection == conn)
				{
					if (owner == Thread.currentThread())
					{
						if (Debug.tracing());

						if (--depth == 0)
						{
							owner = null;
							lock.notifyAll();

							// At depth zero the shared connection is closed only in a nonzero
							// transactionMode; in mode 0 it stays open for commit or rollback.
							closeConnection = DatabaseServer.transactionMode != 0;
						}
						else
						{
							closeConnection = false;
						}
					}
					else
					{
						// A release from a thread that does not hold the connection changes
						// nothing and yields an error.
						RepositoryException newExcp = new RepositoryException(messages[1] + rootObject.toString() + messages[14] +
							owner + messages[9] + Thread.currentThread().getName());

						if (oldExcp != null)
						{
							Debug.error(newExcp);

							return new RepositoryException(oldExcp);
						}
						else
						{
							return newExcp;
						}
					}
				}

				if (closeConnection)
				{
					try
					{
						if (Debug.tracing())
						{
							Debug.trace(messages[1] + rootObject.toString() + messages[13] + Thread.currentThread().getName());
						}

						// The isClosed check skips a second close of a connection that is already
						// closed.
						if (!conn.isClosed()) conn.close();
					}
					catch (SQLException e)
					{
						if (oldExcp != null)
						{
							Debug.error(e);

							return new RepositoryException(oldExcp);
						}
						else
						{
							return new RepositoryException(e);
						}
					}
				}
			}
		}

		return (oldExcp == null) ? null : new RepositoryException(oldExcp);
	}

	public void releaseConnectionOrThrow(Connection connection) throws RepositoryException
	{
		RepositoryException e = releaseConnection(connection, null);
		if (e != null) throw e;
	}

	/**
	 * Rolls back any open transaction after logging where the request came from; the monitor is
	 * reentrant, so rollback can lock it again.
	 */
	void forceRollback()
	{
		synchronized (lock)
		{
			if (connection != null)
			{
				// the exception is only created to log a stack trace
				Debug.error(new Exception(messages[1] + rootObject.toString() + messages[5]));
				rollback(connection, null);
			}
		}
	}

	public boolean hasPendingChanges()
	{
		synchronized (lock)
		{
			// True while a transaction is open or any object is registered as new or removed.
			return connection != null || rootObject.getRegisteredNewObjects().hasNext() ||
				rootObject.getRegisteredRemovedObjects().hasNext();
		}
	}

	public boolean isLatestRelease() throws RepositoryException
	{
		// Pending work means this root object is already being edited, so the release comparison
		// is skipped.
		if (hasPendingChanges()) return true;

		if (((ConnectionFactory2)factory).getLatestReleaseNumber(rootObject.getID()) == rootObject.getReleaseNumber()) return true;

		return false;
	}

	public void saveChanges() throws RepositoryException
	{
		// Nothing is committed without pending changes; the last-modified time is updated before
		// the commit.
		if (hasPendingChanges())
		{
			rootObject.updateLastModifiedTime();
			commit();
		}
	}

	@Override
	public void rootObjectIsFlushed()
	{
		super.rootObjectIsFlushed();
		// Flushing the root object also discards any open transaction on it.
		forceRollback();
	}
}
