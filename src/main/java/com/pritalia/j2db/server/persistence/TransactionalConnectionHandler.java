/*
 * Shares one transactional database connection among threads through a reentrant hold that is
 * guarded by the lock monitor. The owner field names the holding thread and holdCount counts the
 * gets it has not yet released. getTransactionConnection opens the connection and starts its
 * transaction on first use; getConnection reuses that connection when it exists and otherwise
 * hands out a plain factory connection. Each get must be paired with a releaseConnection.
 * flushRemovedObjects then pushes removed persists to the factory and commits, while rollback
 * discards the work. Both clear the shared state and wake waiting threads.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.datasource.ServerConnection;
import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Keeps track of changed persistance objects and maintains connections to do reads and writes.
 *
 */
public class TransactionalConnectionHandler extends ChangeHandler
{
	@Deprecated
	public boolean unregisterNewObject(IPersist persistToRemove)
	{
		return rootObject.unregisterNewObject(persistToRemove);
	}

	/**
	 * When true, commit and rollback act on the connection and close it; when false they leave it
	 * untouched and flip this to true, so a later factory connection is handled as owned.
	 */
	private boolean ownsConnection;
	/**
	 * Call may also have no connection (closed).
	 */
	private Connection connection;
	/**
	 * Other threads block on the lock until this is reset to null and notifyAll is called.
	 */
	private Thread owner;
	private int holdCount;
	private final Object lock = new Object();

	public TransactionalConnectionHandler(ServerConnectionFactory serverFactory)
	{
		this(serverFactory, null, true);
	}

	public TransactionalConnectionHandler(ServerConnectionFactory serverFactory, Connection connection, boolean ownsConnection)
	{
		super(serverFactory);
		this.connection = connection;
		owner = null;
		holdCount = 0;
		// Passing a null connection with false still yields true, because there is nothing
		// external to leave alone.
		this.ownsConnection = ownsConnection || connection == null; // safety for having connection set but passed false
	}

	public Connection getConnection() throws java.sql.SQLException, RepositoryException
	{
		synchronized (lock)
		{
			// don't have a connection, give normal (assume is a database connection which was not yet used for writes)
			if (connection == null) return ((ServerConnectionFactory)factory).getConnection();
			// wait releases the monitor while blocked; an interrupt is swallowed and the loop
			// rechecks the owner.
			while (owner != null && owner != Thread.currentThread())
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					// interrupted, check the owner again
				}
			}
			// Rechecked because the holder may have flushed or rolled back during the wait, which
			// sets the connection to null.
			if (connection != null)
			{
				// Each successful get adds one hold, so two gets need two releases before another
				// thread can proceed.
				owner = Thread.currentThread();
				holdCount++;
				return connection;
			}
			return ((ServerConnectionFactory)factory).getConnection();
		}
	}

	public Connection getTransactionConnection() throws java.sql.SQLException, RepositoryException
	{
		// Writes are refused unless there are pending changes or the root object is on the active
		// release.
		if (!isLatestRelease())
		{
			throw new RepositoryException(messages[5]);
		}

		synchronized (lock)
		{
			if (connection != null)
			{
				while (owner != null && owner != Thread.currentThread())
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException e)
					{
						// interrupted, check the owner again
					}
				}
			}

			// Lazily opened, so the transaction starts only on the first transactional request.
			if (connection == null)
			{
				connection = ((ServerConnectionFactory)factory).getConnection();
				try
				{
					((ServerConnection)connection).startTransaction();
				}
				catch (Exception e)
				{
					if (Debug.tracing()) Debug.trace(messages[8] + rootObject.toString() + messages[4] + Thread.currentThread().getName());

					try
					{
						connection.close();
					}
					catch (Exception ex)
					{
						Debug.error(ex);
					}
					// Cleared so the next call retries with a fresh connection; the error is
					// rethrown as SQLException or RuntimeException when it is one, otherwise
					// wrapped.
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
			owner = Thread.currentThread();
			holdCount++;
			return connection;
		}
	}

	public void flushRemovedObjects() throws RepositoryException
	{
		// Removed persists go to the factory before and outside the lock, even when no connection
		// is open.
		for (Iterator it = rootObject.getRegisteredRemovedObjects(); it.hasNext();)
		{
			((ServerConnectionFactory)factory).removePersist((IPersist)it.next());
		}
		rootObject.clearRegisteredRemovedObjects();

		// Unlocked check skips the lock when idle; it is repeated inside the lock.
		if (connection != null)
		{
			synchronized (lock)
			{
				if (connection != null)
				{
					while (owner != null && owner != Thread.currentThread())
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException e)
						{
							// interrupted, check the owner again
						}
					}
				}
				// only commit when this thread holds the connection once, or nobody holds it
				if (connection == null || !(holdCount == 1 && owner == Thread.currentThread() || holdCount == 0 && owner == null))
				{
					// For example, a thread that got the connection twice without releasing once
					// (holdCount 2) cannot commit.
					throw new RepositoryException(messages[12] + rootObject.getUUID() + messages[17] + holdCount + messages[1] +
						Thread.currentThread().getName());
				}
				try
				{
					if (ownsConnection)
					{
						try
						{
							if (Debug.tracing())
								Debug.trace(messages[8] + rootObject.toString() + messages[10] + Thread.currentThread().getName());

							connection.commit();
							if (Debug.tracing())
								Debug.trace(messages[8] + rootObject.toString() + messages[3] + Thread.currentThread().getName());
						}
						catch (SQLException e)
						{
							if (Debug.tracing())
								Debug.trace(messages[8] + rootObject.toString() + messages[0] + Thread.currentThread().getName());

							// rollback sees this handler's own connection, rolls it back, closes
							// it and returns the exception thrown here; the finally below still
							// runs.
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
						if (Debug.tracing())
							Debug.trace(messages[9] + rootObject.getUUID() + messages[13] +
								Thread.currentThread().getName());

						// The supplier keeps the commit; only the reference is dropped in the
						// finally.
						ownsConnection = true;
					}
				}
				finally
				{
					// Reset whatever the outcome, so blocked threads always wake and a new
					// transaction can start.
					owner = null;
					holdCount = 0;
					connection = null;
					lock.notifyAll();
				}
			}
		}
	}

	public RepositoryException rollbackWithError(Exception e)
	{
		return rollback(connection, e);
	}

	public RepositoryException rollback(Connection connection, Exception cause)
	{
		// Nothing to roll back; the result is the wrapped cause, or null when there is none.
		if (connection == null)
		{
			return cause != null ? new RepositoryException(cause) : null;
		}
		synchronized (lock)
		{
			// Only this handler's transaction connection is rolled back; any other connection is
			// treated as a plain factory connection and released.
			if (this.connection == connection)
			{
				while (owner != null && owner != Thread.currentThread())
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException e)
					{
						// interrupted, check the owner again
					}
				}
				try
				{
					if (ownsConnection)
					{
						try
						{
							if (Debug.tracing())
								Debug.trace(messages[8] + rootObject.toString() + messages[15] +
									Thread.currentThread().getName());

							this.connection.rollback();
						}
						catch (SQLException e)
						{
							if (Debug.tracing())
								Debug.trace(messages[8] + rootObject.toString() + messages[2] + Thread.currentThread().getName());

							// Error code 202 wraps the caller's cause when given, logging the
							// rollback failure, otherwise it wraps the SQL error; the finally
							// still closes and resets.
							if (cause != null)
							{
								Debug.error(e);
								return new RepositoryException(202, cause);
							}
							return new RepositoryException(202, e);
						}
					}
					else
					{
						// Nulled before the finally block, so the closeConnection call there
						// receives null rather than the supplied connection.
						this.connection = null;
						ownsConnection = true;
					}
				}
				finally
				{
					Utils.closeConnection(this.connection);
					owner = null;
					holdCount = 0;
					this.connection = null;
					lock.notifyAll();
				}
			}
			else
			{
				return releaseConnection(connection, cause);
			}
		}
		// Reached after a successful rollback or release; null means success without a cause.
		return cause != null ? new RepositoryException(cause) : null;
	}

	void rollbackConnection(Connection connection) throws RepositoryException
	{
		// Null cause means a null result on success, so only real failures are thrown.
		RepositoryException exception = rollback(connection, null);
		if (exception != null) throw exception;
	}

	void rollbackCurrent() throws RepositoryException
	{
		rollbackConnection(connection);
	}

	/**
	 * Returns the exception instead of throwing it, so rollback and the throwing wrapper can each
	 * decide what to do.
	 */
	RepositoryException releaseConnection(Connection connection, Exception cause)
	{
		if (connection != null)
		{
			synchronized (lock)
			{
				if (this.connection == connection)
				{
					// A release from a thread that does not hold the connection is an error; when
					// a cause is given, that error is logged and the cause is returned instead.
					if (owner != Thread.currentThread())
					{
						RepositoryException exception = new RepositoryException(messages[16] + rootObject.toString() + messages[11] +
							owner + messages[6] + Thread.currentThread().getName());
						if (cause != null)
						{
							Debug.error(exception);
							return new RepositoryException(cause);
						}
						return exception;
					}
					if (Debug.tracing());
					// For example, holdCount 2 becomes 1 and the thread keeps ownership; 1 becomes
					// 0, which frees the connection and wakes waiters.
					--holdCount;
					if (holdCount == 0)
					{
						owner = null;
						lock.notifyAll();
					}
				}
				else
				{
					// This is a plain connection handed out by getConnection's fallback, so
					// releasing means closing it.
					try
					{
						if (Debug.tracing())
							Debug.trace(messages[8] + rootObject.toString() + messages[14] + Thread.currentThread().getName());
						if (!connection.isClosed()) connection.close();
					}
					catch (SQLException e)
					{
						if (cause != null)
						{
							Debug.error(e);
							return new RepositoryException(cause);
						}
						return new RepositoryException(e);
					}
				}
			}
		}
		return cause != null ? new RepositoryException(cause) : null;
	}

	public void releaseConnection(Connection connection) throws RepositoryException
	{
		RepositoryException exception = releaseConnection(connection, null);
		if (exception != null) throw exception;
	}

	void closeUnreleased()
	{
		synchronized (lock)
		{
			// A transaction connection still set when the root is flushed was never committed; it
			// is logged as an error and rolled back.
			if (connection != null)
			{
				Debug.error(new Exception(messages[8] + rootObject.toString() + messages[7]));
				//safety for closing unreleased connections
				rollback(connection, null);
			}
		}
	}

	public boolean hasPendingChanges()
	{
		synchronized (lock)
		{
			// Pending means an open transaction connection or a non-empty new or removed registry.
			return connection != null || rootObject.getRegisteredNewObjects().hasNext() || rootObject.getRegisteredRemovedObjects().hasNext();
		}
	}

	public boolean isLatestRelease() throws RepositoryException
	{
		// Short-circuits, so the release number is looked up only when nothing is pending.
		return hasPendingChanges() || ((ServerConnectionFactory)factory).getActiveReleaseNumber(rootObject.getID()) == rootObject.getReleaseNumber();
	}

	public void saveChanges() throws RepositoryException
	{
		if (hasPendingChanges())
		{
			// Updates the modified time before flushing, so it is written as part of the same
			// commit.
			rootObject.updateLastModifiedTime();
			flushRemovedObjects();
		}
	}

	/**
	 * @see com.pritalia.j2db.persistence.ChangeHandler#rootObjectIsFlushed()
	 */
	@Override
	public void rootObjectIsFlushed()
	{
		super.rootObjectIsFlushed();
		// Runs after the parent's flush handling, so any transaction left open is rolled back.
		closeUnreleased();
	}

	/**
	 * Filled once by the static block and indexed directly by the diagnostic and exception text
	 * above.
	 */
	private final static String[] messages;
	static
	{
		String[] decoded = new String[18];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = 24;
		int position = -1;
		int key = 20;
		boolean secondBlock = false;
		// decode the length-prefixed parts of both packed blocks
		while (true)
		{
			// Each part starts one character after the previous length character, and its length
			// comes from that character.
			String part = packed.substring(++position, position + partLength);
			char[] chars = part.toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 8;
						break;
					case 1:
						mask = 112;
						break;
					case 2:
						mask = 72;
						break;
					case 3:
						mask = 102;
						break;
					case 4:
						mask = 72;
						break;
					case 5:
						mask = 82;
						break;
					default:
						mask = 124;
						break;
				}
				// Each character is XORed with the block key combined with a mask that cycles over
				// seven values by index.
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);
			// Interned so that repeated message text shares one instance.
			decoded[count++] = new String(chars).intern();
			if ((position += partLength) < packedLength)
			{
				partLength = packed.charAt(position);
				continue;
			}
			if (secondBlock)
			{
				break;
			}
			// After the first block is used up, the loop restarts once on the second block with
			// its own key and first part length, then stops.
			packed = "";
			packedLength = packed.length();
			partLength = '\r';
			position = -1;
			key = 57;
			secondBlock = true;
		}
		messages = decoded;
	}
}
