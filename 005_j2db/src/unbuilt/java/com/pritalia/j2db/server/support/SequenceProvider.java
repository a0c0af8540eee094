/*
 * Hands out sequence values for table columns by claiming a row in a database sequence table
 * inside one transaction, and caches ranges of values in memory. getNextSequence either serves a
 * value from a cached range or claims the row, moves its stored next value forward and returns the
 * value, adding any prefix or suffix characters. setNextSequence claims the same row by
 * column-info id, writes new sequence settings and drops every cached range. syncSequence reads
 * the column's current data, derives the next value and its surrounding characters, saves them
 * through setNextSequence, and then returns getNextSequence(c, false). SQL texts and message keys
 * come from the strings array, which the static initializer fills.
 */
package com.pritalia.j2db.server.support;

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
 * getNextSequence is synchronized on the instance, and the cache is a synchronized map, so single
 * get, put and remove calls on it are atomic.
 */
@ThreadSafe
public class SequenceProvider implements IColumnInfoBasedSequenceProvider
{
	/**
	 * Written into the owner column to claim a sequence row; both reserving methods throw
	 * RepositoryException when it is null.
	 */
	private final String ownerId;
	/**
	 * Cache of reserved ranges per column, filled only by pre-mode calls for columns with no
	 * prefix or suffix characters; not final because resetSequences swaps the whole map.
	 */
	private Map<IColumn, ColumnInfoSequence> sequences = Collections.synchronizedMap(new HashMap<IColumn, ColumnInfoSequence>());
	private final IServerInternal serverInternal;

	public SequenceProvider(String ownerId, IServerInternal serverInternal)
	{
		this.ownerId = ownerId;
		this.serverInternal = serverInternal;
	}

	/**
	 * Puts a new empty map in place, so each cached range is dropped and the next pre-mode call
	 * for any column goes to the database.
	 */
	public void resetSequences()
	{
		sequences = Collections.synchronizedMap(new HashMap<IColumn, ColumnInfoSequence>());
	}

	/**
	 * In pre mode, a cached range is tried first and a database reservation is made only when
	 * there is none or it is used up.
	 */
	@Override
	public synchronized Object getNextSequence(Column c, boolean pre) throws RepositoryException
	{
		if (c == null)
		{
			throw new RepositoryException(strings[12]);
		}
		String preSequenceChars = null;
		String postSequenceChars = null;
		// Stays 0 unless the recheck query below reserves a value.
		long nextS = 0;
		// Number of steps reserved in one database update; 1 leaves no spare values for the cache.
		int loop = 1;
		if (ownerId == null) throw new RepositoryException(Messages.getString(strings[14]));

		if (pre)
		{
			ColumnInfoSequence seq = sequences.get(c);
			if (seq != null)
			{
				long ret = seq.getNextVal();
				if (ret != -1)
				{
					return Long.valueOf(ret);
				}

				// cached range is used up, drop it and reserve a new one from the database
				sequences.remove(c);
				// used up again within 9 seconds: reserve a larger range this time
				if (seq.getCreationTime() + 9000 > System.currentTimeMillis())
				{
					// Example: a range with total size 3 that ran out within 9000 ms gives loop =
					// (3 + 2) * 2 = 10, so the next reservation takes ten steps.
					loop = (seq.getTotalSeqSize() + 2) * 2;
				}
			}
		}

		ITransactionConnection transactionConnection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Claim, read and update run on one unmanaged connection in one transaction, so they
			// commit or roll back together.
			transactionConnection = serverInternal.getUnmanagedConnection();
			transactionConnection.startTransaction();

			boolean ok = false;
			// At most three claim attempts, with a one-second sleep after each attempt that does
			// not reserve a value.
			for (int tries = 0; tries < 3; tries++)
			{ // retry 3 times
				String owner;

				// get owner
				ps = transactionConnection.prepareStatement(strings[13]);
				ps.setString(1, c.getTable().getServerName());
				ps.setString(2, c.getTable().getName());
				ps.setString(3, c.getName());
				rs = ps.executeQuery();
				// Reads the owner (column 3), prefix (column 5) and suffix (column 6); a missing
				// row is fatal and is not retried.
				if (rs.next())
				{
					owner = rs.getString(3);
					preSequenceChars = rs.getString(5);
					postSequenceChars = rs.getString(6);
				}
				else
				{
					throw new RepositoryException(Messages.getString(strings[3]) + c);
				}
				// Trimmed so that a blank-padded owner value still compares equal to ownerId.
				if (owner != null) owner = owner.trim();
				rs.close();
				rs = null;
				ps.close();
				ps = null;

				// The reservation runs inside this branch, after this provider writes its own id
				// as owner and reads it back.
				if (!ownerId.equals(owner))
				{
					// owner not properly set, reset and recheck
					ps = transactionConnection.prepareStatement(strings[9]);
					ps.setString(1, ownerId);
					ps.setString(2, c.getTable().getServerName());
					ps.setString(3, c.getTable().getName());
					ps.setString(4, c.getName());
					ps.executeUpdate();
					ps.close();
					ps = null;

					// recheck
					ps = transactionConnection.prepareStatement(strings[11]);
					ps.setString(1, c.getTable().getServerName());
					ps.setString(2, c.getTable().getName());
					ps.setString(3, c.getName());
					rs = ps.executeQuery();
					// No row or another owner on the recheck means another writer holds the row,
					// so the attempt is retried.
					if (!rs.next())
					{
						continue;
					}
					// Column 2 is the next value handed out and column 4 is the step size.
					nextS = rs.getLong(2);
					owner = rs.getString(3);
					if (owner != null) owner = owner.trim();
					int step = rs.getInt(4);
					rs.close();
					rs = null;
					ps.close();
					ps = null;
					if (!ownerId.equals(owner))
					{
						continue;
					}

					// we have the sequence reserved
					if (pre)
					{
						ps = transactionConnection.prepareStatement(strings[8]);
						// Example: with nextS 100, step 1 and loop 10, the stored value becomes
						// 110 and this call returns 100.
						ps.setLong(1, nextS + (step * loop));
						ps.setString(2, c.getTable().getServerName());
						ps.setString(3, c.getTable().getName());
						ps.setString(4, c.getName());
						ps.executeUpdate();
						ps.close();
						ps = null;
						// only plain numeric sequences are cached
						if (preSequenceChars == null && postSequenceChars == null)
						{
							// Continuing the example, the cache starts at 101 with step 1 and loop
							// - 1 = 9 values left.
							sequences.put(c, new ColumnInfoSequence(nextS + step, step, loop - 1, System.currentTimeMillis()));
						}
					}
					else
					{
						// Non-pre path: runs one update keyed by server, table and column, with no
						// value bound from this code.
						ps = transactionConnection.prepareStatement(strings[7]);
						ps.setString(1, c.getTable().getServerName());
						ps.setString(2, c.getTable().getName());
						ps.setString(3, c.getName());
						ps.executeUpdate();
						ps.close();
						ps = null;
					}
					ok = true;
					break;
				}
				try
				{
					// An interruption is ignored and the retry loop continues.
					Thread.sleep(1000); // sleep 1 sec...
				}
				catch (InterruptedException iex)
				{
				}
			}
			if (!ok)
			{
				throw new RepositoryException(Messages.getString(strings[10]));
			}
			// Committed only after an attempt has reserved a value.
			transactionConnection.commit();
		}
		catch (SQLException e)
		{
			// SQL errors roll back and are wrapped; a RepositoryException thrown inside the loop
			// also rolls back and is rethrown as is.
			Utils.rollback(transactionConnection);
			throw new RepositoryException(e.toString() + " " + e.getMessage()); //$NON-NLS-1$
		}
		catch (RepositoryException e)
		{
			Utils.rollback(transactionConnection);
			throw e;
		}
		finally
		{
			// Closes any statement or result set left open by an early throw, and always closes
			// the connection.
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(transactionConnection);
		}
		// Whitespace-only prefix or suffix counts as absent; the result is a Long when both are
		// absent, otherwise a String, e.g. prefix "INV-" and 42 give "INV-42".
		boolean hasPre = (preSequenceChars != null && preSequenceChars.trim().length() != 0);
		boolean hasPost = (postSequenceChars != null && postSequenceChars.trim().length() != 0);
		if (!hasPre && !hasPost)
		{
			return Long.valueOf(nextS);
		}
		else
		{
			StringBuffer ret = new StringBuffer();
			if (hasPre) ret.append(preSequenceChars);
			ret.append(nextS);
			if (hasPost) ret.append(postSequenceChars);
			return ret.toString();
		}
	}

	/**
	 * Checks its input, requires auto-enter type 2, clears the cache, then claims the row by
	 * column-info id and writes prefix, suffix, next value and step size.
	 */
	public void setNextSequence(ColumnInfo ci) throws RepositoryException
	{
		if (ownerId == null || ci == null)
		{
			throw new RepositoryException(Messages.getString(strings[5], new Object[] { ownerId, ci }));
		}
		// 2 is the sequence auto-enter type
		if (ci.getAutoEnterType() != 2) throw new RepositoryException(Messages.getString(strings[6]));

		// Cleared before the database update so that no range reserved under the old settings is
		// handed out afterwards.
		resetSequences();

		int id = ci.getID();
		ITransactionConnection transactionConnection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			transactionConnection = serverInternal.getUnmanagedConnection();
			transactionConnection.startTransaction();

			boolean ok = false;
			for (int tries = 0; tries < 3; tries++)
			{ // retry 3 times
				String owner;

				// get owner
				ps = transactionConnection.prepareStatement(strings[4]);
				// Owner lookup keyed only by the column-info id.
				ps.setInt(1, id);
				rs = ps.executeQuery();
				if (rs.next())
				{
					owner = rs.getString(1);
				}
				else
				{
					// A missing row is fatal and is not retried.
					throw new RepositoryException(Messages.getString(strings[3]) + id);
				}
				if (owner != null) owner = owner.trim();
				rs.close();
				rs = null;
				ps.close();
				ps = null;

				if (!ownerId.equals(owner))
				{
					// owner not properly set, reset and recheck
					ps = transactionConnection.prepareStatement(strings[1]);
					ps.setString(1, ownerId);
					ps.setInt(2, id);
					ps.executeUpdate();
					ps.close();
					ps = null;

					// recheck
					ps = transactionConnection.prepareStatement(strings[4]);
					ps.setInt(1, id);
					rs = ps.executeQuery();
					if (rs.next())
					{
						owner = rs.getString(1);
					}
					else
					{
						continue;
					}
					if (owner != null) owner = owner.trim();
					rs.close();
					rs = null;
					ps.close();
					ps = null;

					if (!ownerId.equals(owner))
					{
						continue;
					}

					// ok, we have the sequence reserved, set it
					ps = transactionConnection.prepareStatement(strings[2]);
					// Writes the caller's prefix, suffix, next value and step size to the claimed
					// row.
					ps.setString(1, ci.getPreSequenceChars());
					ps.setString(2, ci.getPostSequenceChars());
					ps.setLong(3, ci.getNextSequence());
					ps.setInt(4, ci.getSequenceStepSize());
					ps.setInt(5, id);
					ps.executeUpdate();
					ps.close();
					ps = null;

					// OK
					ok = true;
					break;
				}

				try
				{
					Thread.sleep(1000); // sleep 1 sec...
				}
				catch (InterruptedException iex)
				{
				}
			}
			if (!ok)
			{
				// All three attempts failed to claim the row.
				throw new RepositoryException(strings[0]);
			}
			transactionConnection.commit();
		}
		catch (SQLException e)
		{
			Utils.rollback(transactionConnection);
			// SQL errors roll back the transaction and are wrapped with the original cause.
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(transactionConnection);
		}
	}

	/**
	 * Derives the next value from the column's current data, stores it, then reserves a value
	 * without the cache.
	 */
	@Override
	public Object syncSequence(Column c) throws RepositoryException
	{
		if (c == null)
		{
			throw new RepositoryException(strings[15]);
		}
		// Data server found by the table's server name, so the aggregate query runs against the
		// table's own database.
		DataServer ds = (DataServer)serverInternal.getServerManager().getServer(c.getTable().getServerName(), false, true);

		Connection cc = null;
		PreparedStatement st = null;
		try
		{
			String postSequenceChars = null;
			long nextS = 0;
			String preSequenceChars = null;
			cc = ds.getConnection();
			// Runs a single aggregate select over this column and table, and reads the first
			// column of the first row as text.
			st = cc.prepareStatement(ds.getSQLQuerySet(SQLGenerator.createAggregateSelect(1, c.getTable(), c), null, 0, -1, false).getSelect().getSql());
			ResultSet solve = st.executeQuery();
			String next = null;
			if (solve.next())
			{
				next = solve.getString(1);
			}
			solve.close();
			st.close();
			st = null;
			cc.close();
			cc = null;

			// No row or a null value becomes empty text, in which findLastNumber may find no
			// number.
			if (next == null) next = ""; //$NON-NLS-1$
			String maxVal = Utils.findLastNumber(next);
			if (maxVal != null)
			{
				int index = next.indexOf(maxVal);
				// Example: "ORD-17A" with last number "17" at index 4 gives prefix "ORD-", next
				// value 18 and suffix "A"; at index 0 the whole text is converted with getAsLong.
				if (index > 0)
				{
					preSequenceChars = next.substring(0, index);
					nextS = Utils.getAsLong(maxVal) + 1;
					postSequenceChars = next.substring(index + maxVal.length());
				}
				else
				{
					nextS = Utils.getAsLong(next) + 1;
				}
			}

			//reset if needed
			if (nextS > 0)
			{
				ColumnInfo ci = c.getColumnInfo();
				ci.setPreSequenceChars(preSequenceChars);
				ci.setNextSequence(nextS);
				ci.setPostSequenceChars(postSequenceChars);
				// Marks the column info as changed before setNextSequence saves it.
				ci.flagChanged();
				setNextSequence(ci);
			}
		}
		catch (SQLException e)
		{
			// SQL errors from the aggregate query are wrapped together with the column.
			throw new RepositoryException(strings[16] + c, e);
		}
		finally
		{
			Utils.closeStatement(st);
			Utils.closeConnection(cc);
		}
		// Non-pre call, so the value comes from the database and not from a cached range.
		return getNextSequence(c, false);
	}



	/**
	 * Fills a 17-slot array in order: the first pass (state -1) writes slot 0, each state k then
	 * writes slot k + 1, and state 15 writes slot 16 and ends the loop. Each character is XORed
	 * with one of five keys chosen by its position.
	 */
	static
	{
		final String[] decoded = new String[17];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int state = -1;
		outer:
		while (true)
		{
			final int currentState = state;
			final char[] chars = encoded.toCharArray();
			final int length = chars.length;
			int pos = 0;
			int remaining = length;
			char[] buffer = chars;
			int decodeDone;
			if (length <= 1)
			{
				decodeDone = 0;
			}
			else
			{
				decodeDone = 1;
			}
			while (true)
			{
				if (decodeDone == 0)
				{
					char[] work = buffer;
					int workPos = pos;
					while (true)
					{
						final char original = work[workPos];
						final int key;
						// The key cycles through five values as pos % 5 goes from 0 to 4.
						switch (pos % 5)
						{
							case 0:
							{
								key = 0x66;
								break;
							}
							case 1:
							{
								key = 0x2f;
								break;
							}
							case 2:
							{
								key = 0x7a;
								break;
							}
							case 3:
							{
								key = 0x6d;
								break;
							}
							default:
							{
								key = 0x4d;
								break;
							}
						}
						work[workPos] = (char)(original ^ key);
						pos++;
						if (remaining != 0) break;
						work = buffer;
						workPos = remaining;
					}
					decodeDone = 1;
					continue;
				}
				if (remaining <= pos)
				{
					// The interned value goes into the current slot, and the switch then sets up
					// the next slot and state.
					final String value = new String(buffer).intern();
					switch (currentState)
					{
						case 0:
						{
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							state = 1;
							continue outer;
						}
						case 1:
						{
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							state = 2;
							continue outer;
						}
						case 2:
						{
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							state = 3;
							continue outer;
						}
						case 3:
						{
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							state = 4;
							continue outer;
						}
						case 4:
						{
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							state = 5;
							continue outer;
						}
						case 5:
						{
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							state = 6;
							continue outer;
						}
						case 6:
						{
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							state = 7;
							continue outer;
						}
						case 7:
						{
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "";
							state = 8;
							continue outer;
						}
						case 8:
						{
							target[index] = value;
							target = decoded;
							index = 10;
							encoded = "";
							state = 9;
							continue outer;
						}
						case 9:
						{
							target[index] = value;
							target = decoded;
							index = 11;
							encoded = "";
							state = 10;
							continue outer;
						}
						case 10:
						{
							target[index] = value;
							target = decoded;
							index = 12;
							encoded = "";
							state = 11;
							continue outer;
						}
						case 11:
						{
							target[index] = value;
							target = decoded;
							index = 13;
							encoded = "";
							state = 12;
							continue outer;
						}
						case 12:
						{
							target[index] = value;
							target = decoded;
							index = 14;
							encoded = "";
							state = 13;
							continue outer;
						}
						case 13:
						{
							target[index] = value;
							target = decoded;
							index = 15;
							encoded = "";
							state = 14;
							continue outer;
						}
						case 14:
						{
							target[index] = value;
							target = decoded;
							index = 16;
							encoded = "";
							state = 15;
							continue outer;
						}
						case 15:
						{
							target[index] = value;
							break outer;
						}
						default:
						{
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							state = 0;
							continue outer;
						}
					}
				}
				decodeDone = 0;
			}
		}
		// Assigned once, after all 17 slots are set.
		strings = decoded;
	}

	/**
	 * Indexes 0 to 16 are used by the methods above as SQL statements, message keys and message
	 * texts.
	 */
	private static final String[] strings;
}
