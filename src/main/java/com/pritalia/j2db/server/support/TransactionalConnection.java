package com.pritalia.j2db.server.support;

import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.server.transaction.CompactingRepository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/***********************************************************************************************************************
 * Change handler that manages a single transactional connection for its root object. Only one thread at a time can own
 * the open connection; other threads wait until it is released, committed or rolled back.
 */
public class TransactionalConnection extends ChangeHandler
{

	// The open transaction connection, or null
	private Connection connection;

	private Thread transactionOwner;

	private int transactionDepth;

	// Whether this wrapper is responsible to commit/rollback transactions
	private boolean ownsTransaction;

	private final Object lock = new Object();

	/*
	 * Unregisters a new object from the root object.
	 */
	@Deprecated
	public boolean discardNewObject(IPersist persist)
	{
		return rootObject.unregisterNewObject(persist);
	}

	/**
	 * Constructor I.
	 * 
	 * @param factory the connection factory used to create the root object and to obtain connections
	 */
	public TransactionalConnection(CompactingRepository factory)
	{
		this(factory, null, true);
	}

	/**
	 * Constructor II.
	 * 
	 * @param factory the connection factory used to create the root object and to obtain connections
	 * @param connection a connection to be used, or null
	 * @param ownsTransaction whether this object is responsible to commit/rollback the transaction on connection
	 */
	public TransactionalConnection(CompactingRepository factory, Connection connection, boolean ownsTransaction)
	{
		super(factory);

		// Assign properties
		this.connection = connection;
		this.transactionOwner = null;
		this.transactionDepth = 0;
		this.ownsTransaction = ownsTransaction || connection == null;
	}

	/**
	 * Gets a connection. If a transaction connection is open, waits until no other thread owns it and returns it,
	 * otherwise a new connection is obtained from the factory.
	 */
	public Connection getConnection() throws SQLException, RepositoryException
	{
		// While waiting, release the lock
		synchronized (lock)
		{
			// Wait until no other thread owns the open connection
			while (connection != null && transactionOwner != null && transactionOwner != Thread.currentThread())
			{
				// Wait this until the open connection is released
				try
				{
					lock.wait();
				}

				// Interruptions are ignored, keep waiting
				catch (InterruptedException e)
				{
				}
			}

			if (connection != null)
			{
				// Set transaction owner and increase depth
				transactionOwner = Thread.currentThread();
				++transactionDepth;

				// Return the open connection
				return connection;
			}

			// There is no open connection, get a new one from the factory
			return ((CompactingRepository)factory).openConnection();
		}
	}

	/**
	 * Returns the transaction connection, opening a connection and starting a transaction on it when none is open.
	 */
	public Connection beginTransaction() throws SQLException, RepositoryException
	{
		// Assert that we are actually working on the latest release
		if (!isLatestRelease())
			throw new RepositoryException(stringTable[10]);

		// While waiting, release the lock
		synchronized (lock)
		{
			// Wait until no other thread owns the open connection
			while (connection != null && transactionOwner != null && transactionOwner != Thread.currentThread())
			{
				// Wait this until the open connection is released
				try
				{
					lock.wait();
				}

				// Interruptions are ignored, keep waiting
				catch (InterruptedException e)
				{
				}
			}

			// Check whether there is no open connection
			if (connection == null)
			{
				// Get a connection and start a transaction on it
				connection = ((CompactingRepository)factory).openConnection();
				try
				{
					((TransactionConnection)connection).startTransaction();
				}

				// Close the connection when the transaction could not be started
				catch (Exception ex)
				{
					if (Debug.tracing())
					{
						Debug.trace(stringTable[5] + rootObject.toString() + stringTable[11] + Thread.currentThread().getName());
					}

					// No transaction: close and forget the connection and rethrow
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

			// Set the transaction owner and transaction depth
			transactionOwner = Thread.currentThread();
			++transactionDepth;

			// Return connection
			return connection;
		}
	}

	/**
	 * Discards the removed objects and commits the open connection, if any, by calling its commit method.
	 * 
	 * @exception RepositoryException if the commit fails or the connection is still in use
	 */
	public void commitTransaction() throws RepositoryException
	{
		// Discard the removed objects in the factory
		for (Iterator e = rootObject.getRegisteredRemovedObjects(); e.hasNext();)
		{
			((CompactingRepository)factory).discardRemovedObject((IPersist)e.next());
		}
		rootObject.clearRegisteredRemovedObjects();

		// Only if there is a connection
		if (connection != null)
		{
			// Synchronize with the lock object
			synchronized (lock)
			{
				// While waiting, release the lock
				while (connection != null && transactionOwner != null && transactionOwner != Thread.currentThread())
				{
					// Wait this until the open connection is released
					try
					{
						lock.wait();
					}

					// Interruptions are ignored, keep waiting
					catch (InterruptedException ex)
					{
					}
				}

				// Check whether the connection exists and its depth matches the current thread's
				if (connection != null &&
					(transactionDepth == 1 && transactionOwner == Thread.currentThread() || transactionDepth == 0 &&
						transactionOwner == null))
				{
					try
					{
						// If the object owns the transaction, commit it
						if (ownsTransaction)
						{
							// Message interaction if debugging
							try
							{
								if (Debug.tracing())
								{
									Debug.trace(stringTable[5] + rootObject.toString() + stringTable[1] + Thread.currentThread().getName());
								}
								connection.commit();
								if (Debug.tracing())
								{
									Debug.trace(stringTable[5] + rootObject.toString() + stringTable[7] + Thread.currentThread().getName());
								}
							}
							catch (SQLException ex)
							{
								if (Debug.tracing())
								{
									Debug.trace(stringTable[5] + rootObject.toString() + stringTable[2] + Thread.currentThread().getName());
								}
								throw rollbackTransaction(connection, ex);
							}

							// Close connection
							try
							{
								connection.close();
							}
							catch (SQLException ex)
							{
								throw new RepositoryException(ex);
							}
						}

						// Do not commit: someone else owns the connection
						else
						{
							// Debug interaction
							if (Debug.tracing())
							{
								Debug.trace(stringTable[4] + rootObject.getUUID() + stringTable[0] + Thread.currentThread().getName());
							}

							// Do own after all
							ownsTransaction = true;
						}
					}

					// Always release this object's resources
					finally
					{
						// Reset transaction and connection owners, error processing done
						transactionOwner = null;
						transactionDepth = 0;

						// Reset other resources
						connection = null;

						// Notify all waiting threads of this change
						lock.notifyAll();
					}

					// Explicitly return, to avoid exception
					return;
				}

				// Throw an internal error
				throw new RepositoryException(stringTable[4] + rootObject.getUUID() + stringTable[6] + transactionDepth + stringTable[3] +
					Thread.currentThread().getName());
			}
		}
	}

	/**
	 * Rolls back the given connection by calling its rollback method if it is the open connection, otherwise releases
	 * it.
	 * 
	 * @param conn the connection to rollback
	 * @param ex the exception triggering a rollback
	 * @return a new repository exception wrapping ex, a rollback exception in case the rollback fails, or null
	 */
	public RepositoryException rollbackTransaction(Connection conn, Exception ex)
	{
		// Check whether a connection is given and if yes, whether it is the open connection
		if (conn != null)
		{
			// Synchronize with the lock object
			synchronized (lock)
			{
				// Check whether the given connection is the open connection
				if (connection == conn)
				{
					// While waiting, release the lock
					while (transactionOwner != null && transactionOwner != Thread.currentThread())
					{
						// Wait this until the open connection is released
						try
						{
							lock.wait();
						}

						// Interruptions are ignored, keep waiting
						catch (InterruptedException ex2)
						{
						}
					}

					// Perform the rollback
					try
					{
						// If the object owns the transaction, roll it back
						if (ownsTransaction)
						{
							// Message interaction if debugging
							try
							{
								if (Debug.tracing())
								{
									Debug.trace(stringTable[5] + rootObject.toString() + stringTable[8] + Thread.currentThread().getName());
								}
								connection.rollback();
							}
							catch (SQLException ex2)
							{
								if (Debug.tracing())
								{
									Debug.trace(stringTable[5] + rootObject.toString() + stringTable[9] + Thread.currentThread().getName());
								}

								// Return a rollback exception only if an exception was not supplied
								if (ex != null)
								{
									Debug.error(ex2);
									return new RepositoryException(202, ex);
								}
								else
								{
									return new RepositoryException(202, ex2);
								}
							}
						}
						else
						{
							// Remove connection: someone else owns it
							conn = null;

							// Do own after all
							ownsTransaction = true;
						}
					}

					// Always release this object's resources
					finally
					{
						// Always close the connection
						Utils.closeConnection(conn);

						// Reset transaction and connection owners, error processing done
						transactionOwner = null;
						transactionDepth = 0;

						// Reset other resources
						connection = null;

						// Notify all waiting threads of this change
						lock.notifyAll();
					}
				}
				else
				{
					// Not the open connection: just release it
					return releaseConnection(conn, ex);
				}
			}
		}

		// Return null if no exception was given, otherwise wrap it
		return ex == null ? null : new RepositoryException(ex);
	}

	/**
	 * Rollback piece. Throws an exception if the actual rollback fails.
	 * 
	 * @param conn the connection wrapped
	 */
	void rollbackTransaction(Connection conn) throws RepositoryException
	{
		RepositoryException newException = rollbackTransaction(conn, null);
		if (newException != null)
			throw newException;
	}

	/**
	 * Rolls back the open connection, see rollbackTransaction(Connection, Exception).
	 * 
	 * @param ex the exception triggering a rollback
	 * @return a new repository exception wrapping ex, a rollback exception in case the rollback fails, or null
	 */
	public RepositoryException rollbackTransaction(Exception ex)
	{
		return rollbackTransaction(connection, ex);
	}

	/**
	 * Rolls back the open connection. Throws an exception if the actual rollback fails.
	 */
	void rollbackCurrentTransaction() throws RepositoryException
	{
		rollbackTransaction(connection);
	}

	/**
	 * Releases the connection given. The open connection is only released by this thread (it stays open until commit
	 * or rollback), any other connection is closed.
	 * 
	 * @param conn the connection to release
	 * @param ex the exception triggering a release
	 * @return a new repository exception wrapping ex or a release exception in case the release fails
	 */
	RepositoryException releaseConnection(Connection conn, Exception ex)
	{
		// Check whether a connection is given and if yes, whether it is the open connection
		if (conn != null)
		{
			// Synchronize with the lock object
			synchronized (lock)
			{
				// Check whether the given connection is the open connection
				if (connection == conn)
				{
					// Assert no other thread is owner
					if (transactionOwner != Thread.currentThread())
					{
						// Return illegal state
						RepositoryException illegal =
							new RepositoryException(stringTable[5] + rootObject.toString() + stringTable[14] + transactionOwner + stringTable[3] +
								Thread.currentThread().getName());

						// If there was already an exception, return that one, logging the illegal state
						if (ex != null)
						{
							Debug.error(illegal);
							return new RepositoryException(ex);
						}

						// There was no other exception, so just return the illegal state
						else
						{
							return illegal;
						}
					}

					Debug.tracing();

					// Decrease depth and see whether we actually release the lock of the object
					--transactionDepth;
					if (transactionDepth == 0)
					{
						// Forget about the original owner
						transactionOwner = null;

						// Notify all others that the connection was released
						lock.notifyAll();
					}
				}
				else
				{
					try
					{
						// Close the connection unless it is already closed
						if (Debug.tracing())
						{
							Debug.trace(stringTable[5] + rootObject.toString() + stringTable[13] + Thread.currentThread().getName());
						}
						if (!conn.isClosed())
						{
							conn.close();
						}
					}
					// If closing the connection fails, log the closing exception and return the original exception, if any
					catch (SQLException ex2)
					{
						if (ex != null)
						{
							Debug.error(ex2);
							return new RepositoryException(ex);
						}
						return new RepositoryException(ex2);
					}
				}
			}
		}

		// If all went well, return whatever was embedded (or simply null)
		return ex == null ? null : new RepositoryException(ex);
	}

	/**
	 * Release piece. Throws a repository exception if the release fails.
	 * 
	 * @param conn the connection to release
	 */
	public void releaseConnection(Connection conn) throws RepositoryException
	{
		RepositoryException newException = releaseConnection(conn, null);
		if (newException != null)
			throw newException;
	}

	/**
	 * Clean up piece. Logs and rolls back a connection that is still open.
	 */
	void closeOrphanedConnection()
	{
		// Synchronize with the lock object
		synchronized (lock)
		{
			// Check whether a connection is open and remove it if so (no matter what)
			if (connection != null)
			{
				// Log the fact
				Debug.error(new Exception(stringTable[5] + rootObject.toString() + stringTable[12]));

				// No matter what the backend does, this will now be forgotten about
				rollbackTransaction(connection, null);
			}
		}
	}

	/**
	 * Checks whether this object has any pending changes waiting to be saved.
	 */
	public boolean hasPendingChanges()
	{
		// Synchronize with the lock object
		synchronized (lock)
		{
			// Return true if there is a connection object, if there are new objects or if there are
			// removed objects, false otherwise
			return connection != null || rootObject.getRegisteredNewObjects().hasNext() || rootObject.getRegisteredRemovedObjects().hasNext();
		}
	}

	/**
	 * Checks whether the release number of this object is the latest release.
	 */
	public boolean isLatestRelease() throws RepositoryException
	{
		// If there are pending changes (open connection, new objects or removed objects), this is always ok
		if (hasPendingChanges())
		{
			return true;
		}

		// Compare the latest release number with the release number of the root object
		return ((CompactingRepository)factory).getLatestReleaseNumber(rootObject.getID()) == rootObject.getReleaseNumber();
	}

	/**
	 * Commits all pending changes, after updating the last modified time of the root object. Does nothing if there are
	 * no pending changes.
	 * 
	 * @exception RepositoryException if the save fails
	 */
	public void saveChanges() throws RepositoryException
	{
		// Only when there are pending changes
		if (hasPendingChanges())
		{
			// Update the last modified time of the root object
			rootObject.updateLastModifiedTime();

			// Commit the root object
			commitTransaction();
		}
	}

	/**
	 * Closes any orphaned connection once the root object is flushed.
	 */
	@Override
	public void rootObjectIsFlushed()
	{
		super.rootObjectIsFlushed();
		closeOrphanedConnection();
	}


	private static final String[] stringTable = new String[] { //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode(""), //
		decode("") //
	};

	// Decodes an obfuscated string constant
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 32;
					break;
				case 1 :
					key = 31;
					break;
				case 2 :
					key = 7;
					break;
				case 3 :
					key = 88;
					break;
				default :
					key = 118;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
