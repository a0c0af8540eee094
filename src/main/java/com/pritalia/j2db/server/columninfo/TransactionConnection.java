/*
 * Hands one shared JDBC transaction connection to one owning thread at a time, with a count that
 * lets the same thread take it more than once. beginTransaction creates and starts that
 * connection. getConnection reuses it when a transaction is pending, and otherwise hands out a
 * fresh untracked connection from the factory. release gives back one acquisition. commit first
 * deletes the root object's registered removed objects, then commits and closes, but only for the
 * sole holder. rollback undoes and closes, or passes a foreign connection to release. The
 * connection, owner and lockCount fields are read and changed under the lock monitor, and blocked
 * threads are woken with notifyAll when ownership clears.
 */
package com.pritalia.j2db.server.columninfo;

import com.pritalia.j2db.datasource.TransactionalConnection;
import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public class TransactionConnection extends ChangeHandler
{
	@Deprecated
	public boolean discardNewObject(IPersist object)
	{
		// Returns whatever the root object's unregisterNewObject reports; no connection state is
		// touched.
		return rootObject.unregisterNewObject(object);
	}

	/**
	 * Monitor for connection, owner and lockCount; threads waiting for another owner block on it.
	 */
	private final Object lock = new Object();

	/**
	 * When false, the next commit or rollback of the pending connection does no database commit or
	 * rollback; it only clears the state and sets this back to true.
	 */
	private boolean autoCommit = true;

	/**
	 * The pending transaction connection; null means no transaction is open.
	 */
	private Connection connection;

	/**
	 * Thread currently allowed to use the connection; null when no one holds it.
	 */
	private Thread owner;

	/**
	 * Number of acquisitions by owner that have not been released yet.
	 */
	private int lockCount;

	// encoded message texts, decoded once at class load
	private static final String[] TEXTS = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * XORs each char with a key picked by position mod 5, so position 7 gives 7 % 5 = 2 and key
	 * 52, then interns the result.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 12;
					break;
				case 1 :
					key = 121;
					break;
				case 2 :
					key = 52;
					break;
				case 3 :
					key = 116;
					break;
				default :
					key = 115;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * No connection is given, so the other constructor forces autoCommit to true.
	 */
	public TransactionConnection(ApplicationServerRepository factory)
	{
		this(factory, null, true);
	}

	public TransactionConnection(ApplicationServerRepository factory, Connection connection, boolean autoCommit)
	{
		super(factory);
		this.connection = connection;
		owner = null;
		lockCount = 0;
		// A false autoCommit only sticks when a connection is supplied; with a null connection the
		// flag is always true.
		this.autoCommit = autoCommit || connection == null;

	}

	/**
	 * Waits while another thread owns the pending connection. If a transaction is pending, the
	 * caller becomes owner and the count rises, so it must call release once per call. Otherwise
	 * it returns a new connection that this object does not track.
	 */
	public Connection getConnection() throws SQLException, RepositoryException
	{
		Connection c;

		synchronized (lock)
		{
			// engage lock so a connection is not closed while used
			while (connection != null && owner != null && !(owner == Thread.currentThread()))
			{
				try
				{
					// wait() gives up the monitor while blocked; an interrupt is swallowed and the
					// loop tests ownership again.
					lock.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			if (connection != null)
			{
				// Calling twice from the owning thread gives lockCount 2, and two releases are
				// then needed before other threads may proceed.
				owner = Thread.currentThread();
				lockCount++;
				return connection;
			}
			else
			{
				// This connection is never stored, so a later release with it will not match the
				// field, and release closes it instead.
				c = ((ApplicationServerRepository)factory).createConnection();
			}
		}
		return c;
	}

	public Connection beginTransaction() throws SQLException, RepositoryException
	{
		// isLatestRelease answers true while changes are pending, so the release check only has
		// effect when nothing is pending yet.
		if (!isLatestRelease())
		{
			throw new RepositoryException(TEXTS[2]);
		}
		synchronized (lock)
		{
			while (connection != null && owner != null && !(owner == Thread.currentThread()))
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			// already a pending transaction; this will be an inner transaction
			if (connection == null)
			{
				connection = ((ApplicationServerRepository)factory).createConnection();
				try
				{
					((TransactionalConnection)connection).startTransaction();
				}
				catch (Exception e)
				{
					if (Debug.tracing())
					{
						Debug.trace(TEXTS[0] + rootObject.toString() + TEXTS[1] + Thread.currentThread().getName());
					}
					try
					{
						connection.close();
					}
					catch (Exception ex)
					{
						Debug.error(ex);
					}
					// Cleared so later calls see no pending transaction. SQL and runtime
					// exceptions are rethrown as they are; any other exception is wrapped.
					connection = null;
					if (e instanceof SQLException)
					{
						throw (SQLException)e;
					}
					else if (e instanceof RuntimeException)
					{
						throw (RuntimeException)e;
					}
					else
					{
						throw new RepositoryException(e);
					}
				}
			}
			// A nested begin by the same thread reuses the connection and raises the count; commit
			// then refuses until the count is back at 1.
			owner = Thread.currentThread();
			lockCount++;
			return connection;
		}
	}

	/**
	 * Only the sole holder (count 1, owner is the caller) or nobody at all (count 0, no owner) may
	 * commit. For example, two nested begins give count 2, and commit then throws a
	 * RepositoryException carrying the count and the thread name.
	 */
	public void commit() throws RepositoryException
	{
		// first deregister all removed objects
		for (Iterator it = rootObject.getRegisteredRemovedObjects(); it.hasNext();)
		{
			((ApplicationServerRepository)factory).deleteObject((IPersist)it.next());
		}
		rootObject.clearRegisteredRemovedObjects();

		// Commit changes
		if (connection != null)
		{
			synchronized (lock)
			{
				// engage lock so a connection is not closed while used
				while (connection != null && owner != null && !(owner == Thread.currentThread()))
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				if (connection != null && ((lockCount == 1 && owner == Thread.currentThread()) || (lockCount == 0 && owner == null)))
				{
					try
					{
						if (autoCommit)
						{
							try
							{
								if (Debug.tracing())
								{
									Debug.trace(TEXTS[0] + rootObject.toString() + TEXTS[9] + Thread.currentThread().getName());
								}
								connection.commit();
								if (Debug.tracing())
								{
									Debug.trace(TEXTS[0] + rootObject.toString() + TEXTS[5] + Thread.currentThread().getName());
								}
							}
							catch (SQLException e)
							{
								if (Debug.tracing())
								{
									Debug.trace(TEXTS[0] + rootObject.toString() + TEXTS[4] + Thread.currentThread().getName());
								}
								// rollback closes and clears the connection and returns a non-null
								// exception here, because an original exception is always passed.
								throw rollback(connection, e);
							}
							try
							{
								connection.close();
							}
							catch (SQLException e)
							{
								throw new RepositoryException(e);
							}
						}
						else
						{
							// commit within inner transaction ignored
							if (Debug.tracing())
							{
								Debug.trace(TEXTS[3] + rootObject.getUUID() + TEXTS[7] + Thread.currentThread().getName());
							}
							// The connection is dropped without a database commit, and the flag
							// goes back to true for the next transaction.
							autoCommit = true;
						}
					}
					finally
					{
						// Ownership is cleared whether the commit succeeded or threw, and waiting
						// threads are woken.
						owner = null;
						lockCount = 0;
						connection = null;
						lock.notifyAll();
					}
				}
				else
				{
					throw new RepositoryException(TEXTS[3] + rootObject.getUUID() + TEXTS[6] + lockCount +
							TEXTS[8] + Thread.currentThread().getName());
				}
			}
		}
	}

	/**
	 * Returns an exception instead of throwing it. A null result means no error happened and no
	 * original exception was given. If the database rollback fails, the result carries code 202
	 * and wraps the original exception when there is one (the rollback error is then only logged),
	 * or else the rollback error itself.
	 */
	public RepositoryException rollback(Connection rollbackConnection, Exception originalException)
	{
		if (rollbackConnection != null)
		{
			synchronized (lock)
			{
				if (connection == rollbackConnection)
				{
					// engage lock so a connection is not closed while used
					while (connection != null && owner != null && !(owner == Thread.currentThread()))
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException e)
						{
						}
					}
					try
					{
						if (autoCommit)
						{
							try
							{
								if (Debug.tracing())
								{
									Debug.trace(TEXTS[0] + rootObject.toString() + TEXTS[12] + Thread.currentThread().getName());
								}
								connection.rollback();
							}
							catch (SQLException e)
							{
								if (Debug.tracing())
								{
									Debug.trace(TEXTS[0] + rootObject.toString() + TEXTS[13] + Thread.currentThread().getName());
								}
								if (originalException != null)
								{
									Debug.error(e);
									return new RepositoryException(202, originalException);
								}
								return new RepositoryException(202, e);
							}
						}
						else
						{
							// Nulled here, so the close call in finally gets null instead of this
							// connection.
							connection = null;
							// rollback (error) within inner transaction ignored
							autoCommit = true;
						}
					}
					finally
					{
						// On the autoCommit path, this closes the connection after the rollback,
						// even if the rollback threw.
						Utils.closeConnection(connection);
						owner = null;
						lockCount = 0;
						connection = null;
						lock.notifyAll();
					}
				}
				else
				{
					// A connection that is not the pending one goes to release, which closes it.
					return release(rollbackConnection, originalException);
				}
			}
		}
		if (originalException != null)
		{
			return new RepositoryException(originalException);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Throwing form of rollback; it succeeds silently when no exception results.
	 */
	void rollback(Connection rollbackConnection) throws RepositoryException
	{
		RepositoryException repositoryException = rollback(rollbackConnection, null);
		if (repositoryException != null)
		{
			throw repositoryException;
		}
	}

	public RepositoryException rollback(Exception originalException)
	{
		// With no pending connection, this returns the wrapped original exception, or null.
		return rollback(connection, originalException);
	}

	void rollbackCurrent() throws RepositoryException
	{
		rollback(connection);
	}

	/**
	 * For the pending connection, only the owner may release it. Each release lowers the count,
	 * and at zero the owner is cleared while the connection stays set, so the transaction remains
	 * pending until commit or rollback. A non-owner gets an error naming the owner; if an original
	 * exception exists, that error is logged and the original is wrapped instead.
	 */
	RepositoryException release(Connection releaseConnection, Exception originalException)
	{
		if (releaseConnection != null)
		{
			synchronized (lock)
			{
				if (connection == releaseConnection)
				{
					if (owner != Thread.currentThread())
					{
						RepositoryException re = new RepositoryException(TEXTS[0] + rootObject.toString() + TEXTS[10] + owner +
								TEXTS[8] + Thread.currentThread().getName());
						if (originalException != null)
						{
							Debug.error(re);
							return new RepositoryException(originalException);
						}
						return re;
					}
					else
					{
						Debug.tracing();
						lockCount--;
						if (lockCount == 0)
						{
							// For example, after two getConnection calls and two releases the
							// count is 0, and another thread blocked in getConnection can now take
							// ownership.
							owner = null;
							lock.notifyAll();
						}
					}
				}
				else
				{
					// either already released or invalid one: close it
					try
					{
						if (Debug.tracing())
						{
							Debug.trace(TEXTS[0] + rootObject.toString() + TEXTS[11] + Thread.currentThread().getName());
						}
						// Any other connection is closed only when it is still open; a close
						// failure is wrapped, or logged when an original exception exists.
						if (!releaseConnection.isClosed())
						{
							releaseConnection.close();
						}
					}
					catch (SQLException e)
					{
						if (originalException != null)
						{
							Debug.error(e);
							return new RepositoryException(originalException);
						}
						return new RepositoryException(e);
					}
				}
			}
		}
		if (originalException != null)
		{
			return new RepositoryException(originalException);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Throwing form of release; it is silent on success.
	 */
	public void release(Connection releaseConnection) throws RepositoryException
	{
		RepositoryException repositoryException = release(releaseConnection, null);
		if (repositoryException != null)
		{
			throw repositoryException;
		}
	}

	void closeLeakedConnection()
	{
		synchronized (lock)
		{
			if (connection != null)
			{
				// A connection still set at this point counts as leaked; it is logged and then
				// rolled back, which closes it and clears ownership.
				Debug.error(new Exception(TEXTS[0] + rootObject.toString() + TEXTS[14]));
				// close it to clean-up
				rollback(connection, null);
			}
		}
	}

	public boolean hasPendingChanges()
	{
		boolean b;
		synchronized (lock)
		{
			// Pending means an open transaction, or registered new or removed objects on the root
			// object.
			b = (connection != null) || rootObject.getRegisteredNewObjects().hasNext() || rootObject.getRegisteredRemovedObjects().hasNext();
		}
		return b;
	}

	public boolean isLatestRelease() throws RepositoryException
	{
		if (hasPendingChanges())
		{
			return true;
		}

		// Compares the factory's active release number for the root object's id with the root
		// object's own release number.
		return ((ApplicationServerRepository)factory).getActiveReleaseNumber(rootObject.getID()) == rootObject.getReleaseNumber();
	}

	public void save() throws RepositoryException
	{
		// With nothing pending, no timestamp is set and no commit happens.
		if (hasPendingChanges())
		{
			// update modification time
			rootObject.updateLastModifiedTime();

			commit();
		}
	}

	@Override
	public void rootObjectIsFlushed()
	{
		super.rootObjectIsFlushed();
		// After a flush, any transaction still held is closed as leaked.
		closeLeakedConnection();
	}

}
