package com.pritalia.j2db.server.transaction;

import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Tracks the transaction connection of a root object and the threads that use it.
 */
public class TransactionConnection extends ChangeHandler
{
	@Deprecated
	public boolean removeNewObject(IPersist object)
	{
		return rootObject.unregisterNewObject(object);
	}

	/**
	 * Creates a handler without a transaction connection; transactions commit on release.
	 */
	public TransactionConnection(CompactingRepository revisionFactory)
	{
		this(revisionFactory, null, true);
	}

	/**
	 * Creates a handler using the given connection; commit on release is forced when no connection is given.
	 */
	public TransactionConnection(CompactingRepository revisionFactory, Connection conn, boolean b)
	{
		super(revisionFactory);
		this.connection = conn;
		lockOwner = null;
		lockCount = 0;

		commitOnRelease = b || conn == null;
	}

	private boolean commitOnRelease;
	private Connection connection;
	private Thread lockOwner;
	private int lockCount;
	private final Object lock = new Object();

	/**
	 * Returns the transaction connection.
	 * 
	 * If NO connection is available, a NEW connection will be created.
	 * 
	 */
	public Connection getConnection() throws SQLException, RepositoryException
	{
		synchronized (lock)
		{
			if (connection != null)
			{
				while (lockOwner != null && lockOwner != Thread.currentThread())
				{
					// Wait until it is OK for me to take the lock.
					try
					{
						lock.wait();
					}
					catch (InterruptedException ie)
					{
					}
				}
			}

			if (connection != null)
			{
				// If there is still a connection available, return it.
				lockOwner = Thread.currentThread();
				lockCount++;
				return connection;
			}

			// No transaction connection (yet).
			return ((CompactingRepository)factory).openConnection();
		}
	}

	/**
	 * Get current transaction connection. If there is no transaction connection for this root object create a new connection and start a transaction for it.
	 */
	public Connection beginTransaction() throws SQLException, RepositoryException
	{
		if (!isLatestRelease())
		{
			throw new RepositoryException(messages[4]);
		}

		synchronized (lock)
		{
			if (connection != null)
			{
				while (lockOwner != null && lockOwner != Thread.currentThread())
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException ie)
					{
					}
				}
			}

			if (connection == null) // if there is already a transaction connection then use that
			{
				connection = ((CompactingRepository)factory).openConnection(); // otherwise get a new connection

				try
				{
					((com.pritalia.j2db.datasource.TransactionConnection)connection).startTransaction();
				}
				catch (Exception e)
				{
					if (Debug.tracing()) Debug.trace(messages[1] + rootObject.toString() + messages[3] + Thread.currentThread().getName());
					try
					{
						connection.close();
					}
					catch (Exception ex)
					{
						Debug.error(ex);
					}
					connection = null;
					if (e instanceof SQLException)
					{
						throw (SQLException)e;
					}
					if (e instanceof RuntimeException)
					{
						throw (RuntimeException)e;
					}
					throw new RepositoryException(e);
				}
			}

			lockOwner = Thread.currentThread();
			lockCount++;

			return connection;
		}
	}

	/**
	 * Commit the current transaction.
	 * 
	 * @throws RepositoryException When lockCount not equal 1 or fails commit when commitOnRelease is true or lockOwner doesn't match Thread.currentThread().
	 */
	public void commit() throws RepositoryException
	{
		// Remove pending deletions
		Iterator it = rootObject.getRegisteredRemovedObjects();
		while (it.hasNext())
		{
			((CompactingRepository)factory).discardRemovedObject((IPersist)it.next());
		}
		rootObject.clearRegisteredRemovedObjects();

		if (connection != null)
		{
			synchronized (lock)
			{
				if (connection != null)
				{
					while (lockOwner != null && lockOwner != Thread.currentThread())
					{
						// Wait until it is OK for me to take the lock.
						try
						{
							lock.wait();
						}
						catch (InterruptedException ie)
						{
						}
					}
				}

				if (connection != null && ((lockCount == 1 && lockOwner == Thread.currentThread()) || (lockCount == 0 && lockOwner == null)))
				{
					try
					{
						if (commitOnRelease)
						{
							try
							{
								if (Debug.tracing())
									Debug.trace(messages[1] + rootObject.toString() + messages[8] + Thread.currentThread().getName());
								connection.commit();
								if (Debug.tracing())
									Debug.trace(messages[1] + rootObject.toString() + messages[10] + Thread.currentThread().getName());
							}
							catch (SQLException e)
							{
								if (Debug.tracing())
									Debug.trace(messages[1] + rootObject.toString() + messages[11] + Thread.currentThread().getName());
								throw rollbackConnection(connection, e);
							}

							try
							{
								connection.close();
							}
							catch (SQLException e1)
							{
								throw new RepositoryException(e1);
							}
						}
						else
						{
							if (Debug.tracing())
								Debug.trace(messages[7] + rootObject.getUUID() + messages[9] + Thread.currentThread().getName());
							commitOnRelease = true;
						}
					}
					finally
					{
						lockOwner = null;
						lockCount = 0;
						connection = null;
						lock.notifyAll();
					}
				}
				else
				{
					throw new RepositoryException(messages[7] + rootObject.getUUID() + messages[5] + lockCount + messages[6] + Thread.currentThread().getName());
				}
			}
		}
	}


	public RepositoryException rollbackConnection(Connection conn, Exception thisException)
	{
		if (conn == null) return thisException != null ? new RepositoryException(thisException) : null;

		synchronized (lock)
		{
			if (connection == conn)
			{
				while (lockOwner != null && lockOwner != Thread.currentThread())
				{
					// Wait until it is OK for me to take the lock.
					try
					{
						lock.wait();
					}
					catch (InterruptedException ie)
					{
					}
				}

				try
				{
					if (commitOnRelease)
					{
						try
						{
							if (Debug.tracing())
								Debug.trace(messages[1] + rootObject.toString() + messages[0] + Thread.currentThread().getName());
							connection.rollback();
						}
						catch (SQLException e)
						{
							if (Debug.tracing())
								Debug.trace(messages[1] + rootObject.toString() + messages[2] + Thread.currentThread().getName());
							if (thisException != null)
							{
								Debug.error(e);
								return new RepositoryException(202, thisException);
							}
							return new RepositoryException(202, e);
						}
					}
					else // !commitOnRelease
					{
						// The connection is not owned here, so it is not closed.
						connection = null;
						commitOnRelease = true;
					}
				}
				finally
				{
					Utils.closeConnection(connection);

					lockOwner = null;
					lockCount = 0;
					connection = null;
					lock.notifyAll();
				}

				return thisException != null ? new RepositoryException(thisException) : null;
			}

			return releaseConnection(conn, thisException);
		}
	}

	/**
	 * Rollback the given transaction connection, throwing any resulting error.
	 */
	void rollbackOrThrow(Connection conn) throws RepositoryException
	{
		RepositoryException thrown = rollbackConnection(conn, null);
		if (thrown != null) throw thrown;
		return;
	}

	public RepositoryException rollbackWithError(Exception thisException)
	{
		return rollbackConnection(connection, thisException);
	}

	/**
	 * Rolls back the current transaction connection.
	 */
	void rollbackCurrent() throws RepositoryException
	{
		rollbackOrThrow(connection);
	}

	/**
	 * Releases the connection.
	 * 
	 * For the transaction connection the lock count is decremented; any other connection is closed.
	 */
	RepositoryException releaseConnection(Connection conn, Exception thisException)
	{
		if (conn != null)
		{
			synchronized (lock)
			{
				// Only release the lock if it is the transaction connection
				if (connection == conn)
				{
					if (lockOwner != Thread.currentThread())
					{
						RepositoryException thrown = new RepositoryException(
							messages[1] + rootObject.toString() + messages[12] + lockOwner + messages[6] + Thread.currentThread().getName());
						if (thisException != null)
						{
							Debug.error(thrown);
							return new RepositoryException(thisException);
						}
						return thrown;
					}

					Debug.tracing();
					if (--lockCount == 0)
					{
						lockOwner = null;
						lock.notifyAll();
					}
				}
				else
				{
					try
					{
						if (Debug.tracing())
							Debug.trace(messages[1] + rootObject.toString() + messages[13] + Thread.currentThread().getName());
						if (!conn.isClosed()) conn.close(); // not the transaction connection, close it
					}
					catch (SQLException e)
					{
						if (thisException != null)
						{
							Debug.error(e);
							return new RepositoryException(thisException);
						}
						return new RepositoryException(e);
					}
				}
			}
		}

		return thisException != null ? new RepositoryException(thisException) : null;
	}

	/**
	 * Releases the connection, throwing any resulting error.
	 */
	public void releaseOrThrow(Connection conn) throws RepositoryException
	{
		RepositoryException thrown = releaseConnection(conn, null);
		if (thrown != null) throw thrown;
		return;
	}

	void forceRollback()
	{
		synchronized (lock)
		{
			if (connection != null)
			{
				Exception ex = new Exception(messages[1] + rootObject.toString() + messages[14]);
				Debug.error(ex);
				rollbackConnection(connection, null);
			}
		}
	}

	public boolean hasPendingChanges()
	{
		synchronized (lock)
		{
			return connection != null || rootObject.getRegisteredNewObjects().hasNext() || rootObject.getRegisteredRemovedObjects().hasNext();
		}
	}

	/**
	 * Gets whether this root object's current working release is the latest release.
	 * @return the result.
	 * @throws RepositoryException
	 */
	public boolean isLatestRelease() throws RepositoryException
	{
		if (hasPendingChanges()) return true;
		if (((CompactingRepository)factory).getLatestReleaseNumber(rootObject.getID()) != rootObject.getReleaseNumber()) return false;
		return true;
	}

	/**
	 * If there are pending changes on this root object, set its "last modified" time and commit the transaction.
	 * @throws RepositoryException thrown by commit.
	 */
	public void commitIfPending() throws RepositoryException
	{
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
		forceRollback();
	}

	private static final String[] messages = new String[15];
	static
	{
		// each message is XOR-decoded with a repeating five-value key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		for (int j = 0; j < encoded.length; j++)
		{
			char[] array = encoded[j].toCharArray();
			for (int i = 0; i < array.length; i++)
			{
				int base;
				switch (i % 5)
				{
					case 0 :
						base = 97;
						break;

					case 1 :
						base = 95;
						break;

					case 2 :
						base = 68;
						break;

					case 3 :
						base = 92;
						break;

					default :
						base = 6;
				}
				array[i] = (char)(array[i] ^ base);
			}
			messages[j] = new String(array).intern();
		}
	}
}
