/*
 * Hands out sequence values for columns whose counters live in a shared database table, keeping
 * reserved blocks of values per column in an in-memory cache. getNextSequence serves from the
 * cache when it may. Otherwise it claims the column's row by writing lockOwner into it and
 * re-reads to confirm. It then advances the stored value and caches the reserved block, all in one
 * unmanaged transaction. setNextSequence clears the cache and overwrites the stored prefix,
 * suffix, next value and step under the same claim-and-confirm protocol. syncSequence derives the
 * next value from the data table itself, stores it through setNextSequence, then reads it back
 * through getNextSequence.
 */
package com.pritalia.j2db.server.columninfo;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.ColumnInfoSequence;
import com.pritalia.j2db.persistence.IColumn;
import com.pritalia.j2db.persistence.IColumnInfoBasedSequenceProvider;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.ITransactionConnection;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Only getNextSequence is synchronized; the cache map is itself a synchronized map, so
 * setNextSequence and clearCache rely on that and on the database lock.
 */
@ThreadSafe
public class ColumnSequenceProvider implements IColumnInfoBasedSequenceProvider
{
	// reserved sequence blocks, one per column
	private Map<IColumn, ColumnInfoSequence> sequenceCache = Collections.synchronizedMap(new HashMap<IColumn, ColumnInfoSequence>());

	/**
	 * Written into the lock column to claim a row; a null owner makes getNextSequence and
	 * setNextSequence throw before any database access.
	 */
	private final String lockOwner;

	private final IServerInternal server;

	public ColumnSequenceProvider(String newlockOwner, IServerInternal serv)
	{
		lockOwner = newlockOwner;
		server = serv;
	}

	public void clearCache()
	{
		sequenceCache = Collections.synchronizedMap(new HashMap<IColumn, ColumnInfoSequence>());
	}

	/**
	 * @see com.pritalia.j2db.persistence.IColumnInfoBasedSequenceProvider#getNextSequence(com.pritalia.j2db.persistence.Column, boolean)
	 */
	@Override
	public synchronized Object getNextSequence(Column c, boolean lastPostSequenceIsSafe) throws RepositoryException
	{
		// Read once so the whole call uses one retry mode, even if the static value changes
		// meanwhile.
		int sequenceRetryMode = DatabaseServer.sequenceRetryMode;
		if (c == null) throw new RepositoryException(strings[0]);
		long seq = 0;
		String preSequenceChars = null;
		String postSequenceChars = null;
		// Multiple of the column's step to reserve in the database; 1 reserves only the value
		// returned now.
		int nextSeqStep = 1;
		if (lockOwner == null) throw new RepositoryException(Messages.getString(strings[8]));

		// hand out values from the reserved block while it lasts
		if (lastPostSequenceIsSafe)
		{
			ColumnInfoSequence cs = sequenceCache.get(c);
			if (cs != null)
			{
				// -1 signals that the cached block is used up; the entry is then dropped and the
				// database is consulted.
				long csq = cs.getNextVal();
				if (csq != -1)
				{
					return new Long(csq);
				}
				else
				{
					sequenceCache.remove(c);
					// a block used up within 9 seconds is followed by a larger one
					if ((cs.getCreationTime() + 9000) > System.currentTimeMillis())
					{
						// Example: a block with total size 3 that ran out in under 9 s gives 2 *
						// (3 + 2) = 10, so the next reservation covers ten steps.
						nextSeqStep = 2 * (cs.getTotalSeqSize() + 2);
						if (sequenceRetryMode != 0) return new Long(csq);
					}
				}
			}
		}
		ITransactionConnection con = null; // column_info connection
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			boolean sequenceRetrieved = false;
			// All reads and writes below share one transaction, so the lock claim and the counter
			// update commit or roll back together.
			con = server.getUnmanagedConnection();
			con.startTransaction();
			// At most three attempts, with a one-second sleep between them; with retry mode 0 the
			// loop stops at the first success.
			for (int i = 0; i < 3; i++)
			{
				ps = con.prepareStatement(strings[1]);
				ps.setString(1, c.getTable().getServerName());
				ps.setString(2, c.getTable().getName());
				ps.setString(3, c.getName());
				// Row columns used: 3 is the current lock owner, 5 and 6 the prefix and suffix
				// characters.
				rs = ps.executeQuery();
				if (rs.next())
				{
					String writeLockOwner = rs.getString(3);
					preSequenceChars = rs.getString(5);
					postSequenceChars = rs.getString(6);
					if (writeLockOwner != null) writeLockOwner = writeLockOwner.trim();
					rs.close();
					rs = null;
					ps.close();
					ps = null;
					if (lockOwner.equals(writeLockOwner)) // lock already held by this owner
					{
					}
					else
					{
						// Writes this owner into the lock column, then re-reads the row; only if
						// the re-read shows this owner did the claim win against a concurrent
						// writer.
						ps = con.prepareStatement(strings[7]);
						ps.setString(1, lockOwner);
						ps.setString(2, c.getTable().getServerName());
						ps.setString(3, c.getTable().getName());
						ps.setString(4, c.getName());
						ps.executeUpdate();
						ps.close();
						ps = null;
						ps = con.prepareStatement(strings[6]);
						ps.setString(1, c.getTable().getServerName());
						ps.setString(2, c.getTable().getName());
						ps.setString(3, c.getName());
						rs = ps.executeQuery();
						if (rs.next())
						{
							// Column 2 holds the value to hand out now, column 4 the step between
							// values.
							seq = rs.getLong(2);
							writeLockOwner = rs.getString(3);
							if (writeLockOwner != null) writeLockOwner = writeLockOwner.trim();
							int seqStep = rs.getInt(4);
							rs.close();
							rs = null;
							ps.close();
							ps = null;
							if (lockOwner.equals(writeLockOwner))
							{
								if (lastPostSequenceIsSafe)
								{
									ps = con.prepareStatement(strings[5]);
									// Example: seq 100, step 1, nextSeqStep 10 stores 110; 100 is
									// returned and the cache starts at 101 with a count of 9.
									ps.setLong(1, seq + seqStep * nextSeqStep);
									ps.setString(2, c.getTable().getServerName());
									ps.setString(3, c.getTable().getName());
									ps.setString(4, c.getName());
									ps.executeUpdate();
									ps.close();
									ps = null;
									if (preSequenceChars == null && postSequenceChars == null)
									{
										// Only plain numeric columns are cached, because cached
										// values are returned as bare Longs without prefix or
										// suffix.
										sequenceCache.put(c, new ColumnInfoSequence(seq + seqStep, seqStep, nextSeqStep - 1, System.currentTimeMillis()));
									}
								}
								// When nothing was reserved, or in retry mode for a plain column,
								// a further update keyed on the column runs before the commit.
								if (!lastPostSequenceIsSafe || (preSequenceChars == null && postSequenceChars == null && sequenceRetryMode != 0))
								{
									ps = con.prepareStatement(strings[2]);
									ps.setString(1, c.getTable().getServerName());
									ps.setString(2, c.getTable().getName());
									ps.setString(3, c.getName());
									ps.executeUpdate();
									ps.close();
									ps = null;
								}
								//sequence retrieved
								sequenceRetrieved = true;
								if (sequenceRetryMode == 0) break;
							}
							else continue; // someone else took the lock
						}
						else continue;
					}
				}
				else throw new RepositoryException(Messages.getString(strings[4]) + c);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
				}
			}

			// A missing value throws here; the RepositoryException handler below rolls the
			// transaction back.
			if (!sequenceRetrieved)
			{
				throw new RepositoryException(Messages.getString(strings[3]));
			}
			else con.commit();
		}
		catch (SQLException e)
		{
			Utils.rollback(con);
			// SQL failures roll back first, so a partly written lock claim or counter update is
			// not committed.
			throw new RepositoryException(e.toString() + " " + e.getMessage()); //$NON-NLS-1$
		}
		catch (RepositoryException e)
		{
			Utils.rollback(con);
			throw e;
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(con);
		}

		// Blank prefix or suffix text counts as absent, so the result stays numeric.
		if (preSequenceChars != null && preSequenceChars.trim().length() == 0) preSequenceChars = null;
		if (postSequenceChars != null && postSequenceChars.trim().length() == 0) postSequenceChars = null;

		// a plain number unless pre or post chars are set
		if (preSequenceChars == null && postSequenceChars == null)
		{
			return new Long(seq);
		}
		else
		{
			// Example: prefix "INV-", seq 42, suffix "/A" gives the string "INV-42/A".
			StringBuffer retval = new StringBuffer();
			if (preSequenceChars != null) retval.append(preSequenceChars);
			retval.append(seq);
			if (postSequenceChars != null) retval.append(postSequenceChars);
			return retval.toString();
		}
	}

	public void setNextSequence(ColumnInfo ci) throws RepositoryException
	{
		int sequenceRetryMode = DatabaseServer.sequenceRetryMode;
		// Both an owner and a column info are required; only auto-enter type 2 is accepted.
		if (lockOwner == null || ci == null) throw new RepositoryException(Messages.getString(strings[14], new Object[] { lockOwner, ci }));
		// only sequence auto-enter columns (type 2)
		if (ci.getAutoEnterType() != 2) throw new RepositoryException(Messages.getString(strings[11]));

		// Dropping every cached block prevents values reserved under the old counter from being
		// handed out after the reset.
		clearCache();
		// Rows are addressed here by the column info id rather than by server, table and column
		// name.
		int c = ci.getID();
		ITransactionConnection con = null; // column_info connection
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			boolean sequenceSet = false;
			con = server.getUnmanagedConnection();
			con.startTransaction();
			for (int i = 0; i < 3; i++)
			{
				ps = con.prepareStatement(strings[13]);
				ps.setInt(1, c);
				rs = ps.executeQuery();
				if (rs.next())
				{
					String writeLockOwner = rs.getString(1);
					if (writeLockOwner != null) writeLockOwner = writeLockOwner.trim();
					rs.close();
					rs = null;
					ps.close();
					ps = null;

					if (lockOwner.equals(writeLockOwner)) // lock already held by this owner
					{
					}
					else
					{
						ps = con.prepareStatement(strings[10]);
						ps.setString(1, lockOwner);
						ps.setInt(2, c);
						ps.executeUpdate();
						ps.close();
						ps = null;

						ps = con.prepareStatement(strings[13]);
						ps.setInt(1, c);
						rs = ps.executeQuery();

						if (rs.next())
						{
							writeLockOwner = rs.getString(1);
							if (writeLockOwner != null) writeLockOwner = writeLockOwner.trim();
							rs.close();
							rs = null;
							ps.close();
							ps = null;
							if (lockOwner.equals(writeLockOwner))
							{
								// Writes prefix, suffix, next value and step together while the
								// claim is held.
								ps = con.prepareStatement(strings[12]);
								ps.setString(1, ci.getPreSequenceChars());
								ps.setString(2, ci.getPostSequenceChars());
								ps.setLong(3, ci.getNextSequence());
								ps.setInt(4, ci.getSequenceStepSize());
								ps.setInt(5, c);
								ps.executeUpdate();
								ps.close();
								ps = null;
								//sequence set
								sequenceSet = true;
								if (sequenceRetryMode == 0) break;
							}
							else continue; // someone else took the lock
						}
						else continue;
					}
				}
				else throw new RepositoryException(Messages.getString(strings[4]) + c);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
				}
			}

			if (!sequenceSet)
			{
				// Thrown inside the try but not rolled back here; the finally block closes the
				// connection without a commit.
				throw new RepositoryException(strings[9]);
			}
			else con.commit();
		}
		catch (SQLException e)
		{
			Utils.rollback(con);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(con);
		}
	}

	/**
	 * @see com.pritalia.j2db.persistence.IColumnInfoBasedSequenceProvider#syncSequence(com.pritalia.j2db.persistence.Column)
	 */
	@Override
	public Object syncSequence(Column column) throws RepositoryException
	{
		if (column == null) throw new RepositoryException(strings[16]);

		// Uses the server that holds the column's table, because the last value is read from the
		// data itself.
		DatabaseServer ds = (DatabaseServer)server.getServerManager().getServer(column.getTable().getServerName(), false, true);
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			String lastSequence = null;
			String preChars = null;
			String postChars = null;
			long next = 0;
			con = ds.getRawConnection();
			// Builds an aggregate select over the column with SQLGenerator; the first column of
			// the first row is taken as the last sequence.
			ps = con.prepareStatement(ds.getSQLQuerySet(SQLGenerator.createAggregateSelect(1, column.getTable(), column), null, 0, -1, false).getSelect().getSql());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				lastSequence = rs.getString(1);
			}
			rs.close();
			ps.close();
			ps = null;
			con.close();
			con = null;
			// An empty table yields the empty string, so the parsing below always gets a non-null
			// value.
			if (lastSequence == null) lastSequence = ""; //$NON-NLS-1$

			String number = Utils.findLastNumber(lastSequence);
			if (number != null)
			{
				// Example: if findLastNumber yields "42" for "A42B", the index is 1, the prefix is
				// "A", next is 43 and the suffix is "B". At index 0 the whole text is parsed and
				// no prefix or suffix is kept.
				int index = lastSequence.indexOf(number);
				if (index > 0)
				{
					preChars = lastSequence.substring(0, index);
					next = Utils.getAsLong(number) + 1;
					postChars = lastSequence.substring(index + number.length());
				}
				else
				{
					next = Utils.getAsLong(lastSequence) + 1;
				}
			}

			// Nothing is stored unless a positive next value was derived; the final read still
			// runs.
			if (next > 0)
			{
				ColumnInfo ci = column.getColumnInfo();
				ci.setPreSequenceChars(preChars);
				ci.setNextSequence(next);
				ci.setPostSequenceChars(postChars);
				ci.flagChanged();
				setNextSequence(ci);
			}
		}
		catch (SQLException e)
		{
			throw new RepositoryException(strings[15] + column, e);
		}
		finally
		{
			Utils.closeStatement(ps);
			Utils.closeConnection(con);
		}
		// Passing false skips the cache and reserves nothing, so this returns the stored next
		// value as it stands.
		return getNextSequence(column, false);
	}


	/**
	 * Message keys and SQL texts used by index throughout the class.
	 */
	private static final String[] strings;
	static
	{
		// decoded once at class load
		String[] s = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// Each entry is transformed character by character with a key that repeats every five
		// positions, then interned.
		for (int pid = 0; pid < s.length; pid++)
		{
			char[] a = s[pid].toCharArray();
			for (int pos = 0; pos < a.length; pos++)
				a[pos] ^= (char)((pos%5)==0?12:(pos%5)==1?19:(pos%5)==2?26:(pos%5)==3?7:12);
			s[pid] = new String(a).intern();
		}
		strings = s;
	}

}
