/*
 * Hands out sequence values for a column from a shared sequence row in the repository database,
 * optionally reserving a block of values in an in-memory cache so later calls need no database
 * round trip. getNextSequence claims the column's row by writing ownerId into it, re-reads it to
 * confirm the claim, and only then advances the stored value, retrying up to three times inside
 * one transaction. setNextSequence uses the same claim-and-confirm loop to overwrite the stored
 * prefix, suffix, next value and step, and it empties the cache first. syncSequence reads an
 * aggregate of the column's actual data, derives the next number and affixes from it, persists
 * them through setNextSequence, then returns a fresh value from getNextSequence.
 */
package com.pritalia.j2db.server.transaction;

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
 * getNextSequence is synchronized and the cache is a synchronized map, but resetCache and
 * setNextSequence are not synchronized; resetCache swaps in a new map rather than clearing the old
 * one.
 */
@ThreadSafe
public class ColumnSequenceProvider implements IColumnInfoBasedSequenceProvider
{
	/**
	 * Written into a sequence row to claim it; a row counts as claimed only when its trimmed owner
	 * text equals this value, and a null owner makes getNextSequence and setNextSequence throw.
	 */
	private final String ownerId;

	public ColumnSequenceProvider(String owner, IServerInternal server)
	{
		ownerId = owner;
		this.server = server;
	}

	/**
	 * Drops every cached block for every column, so the next getNextSequence call with reuseCache
	 * goes back to the database.
	 */
	public void resetCache()
	{
		sequenceCache = Collections.synchronizedMap(new HashMap<IColumn, ColumnInfoSequence>());
	}

	@Override
	public synchronized Object getNextSequence(Column c, boolean reuseCache) throws RepositoryException
	{
		if (c == null)
		{
			throw new RepositoryException(strings[6]);
		}

		String preChar = null;
		String postChar = null;
		long sequence = 0;
		int maxSeqSize = 1;

		// Checked after the null column, so a null column is reported first.
		if (ownerId == null)
		{
			throw new RepositoryException(Messages.getString(strings[1]));
		}

		// A cached block is used only while it still yields values; when getNextVal gives -1 the
		// block is dropped and a new, possibly larger, block is reserved below.
		if (reuseCache)
		{
			ColumnInfoSequence seq = sequenceCache.get(c);
			if (seq != null)
			{
				long nextVal = seq.getNextVal();
				// -1 means the cached block is used up
				if (nextVal == -1L)
				{
					sequenceCache.remove(c);
					// If the used-up block was created less than 9000 ms (15 * 600) ago, the next
					// block grows: a block whose total size is 4 gives (4 + 2) * 2 = 12; otherwise
					// maxSeqSize stays 1.
					if (seq.getCreationTime() + 15 * 600 > System.currentTimeMillis())
					{
						// start 2x the previous sequence size.
						maxSeqSize = (seq.getTotalSeqSize() + 2) * 2;
					}
				}
				else
				{
					return new Long(nextVal);
				}
			}
		}
		ITransactionConnection conn = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try
		{
			// The claim, the re-read and the advance all run in one transaction on an unmanaged
			// connection, so a rollback undoes a claim that was written but never confirmed.
			conn = server.getUnmanagedConnection();
			conn.startTransaction();
			boolean done = false;
			String usetableid = null;
			int usetableStep = 1;
			// At most three attempts; an attempt that returns to the top through continue skips
			// the one-second pause at the bottom of the loop.
			for (int x = 0; x < 3; x++)
			{
				// Result columns 3, 5 and 6 hold the owner, prefix and suffix; the owner is
				// trimmed because it is compared with equals against ownerId.
				preparedStatement = conn.prepareStatement(strings[5]);
				preparedStatement.setString(1, c.getTable().getServerName());
				preparedStatement.setString(2, c.getTable().getName());
				preparedStatement.setString(3, c.getName());
				rs = preparedStatement.executeQuery();
				if (rs.next())
				{
					usetableid = rs.getString(3);
					preChar = rs.getString(5);
					postChar = rs.getString(6);
					if (usetableid != null) usetableid = usetableid.trim();
				}
				else
				{
					// A missing row is not retried: the exception leaves the loop at once and the
					// catch below rolls back.
					throw new RepositoryException(Messages.getString(strings[8]) + c);
				}
				rs.close();
				rs = null;
				preparedStatement.close();
				preparedStatement = null;

				// The claim, re-read and advance happen only when the owner read differs from
				// ownerId.
				if (!ownerId.equals(usetableid))
				{
					// Writes ownerId as the owner of this column's row, then re-reads the row; the
					// claim holds only if the owner read back is ownerId.
					preparedStatement = conn.prepareStatement(strings[4]);
					preparedStatement.setString(1, ownerId);
					preparedStatement.setString(2, c.getTable().getServerName());
					preparedStatement.setString(3, c.getTable().getName());
					preparedStatement.setString(4, c.getName());
					preparedStatement.executeUpdate();
					preparedStatement.close();
					preparedStatement = null;

					preparedStatement = conn.prepareStatement(strings[2]);
					preparedStatement.setString(1, c.getTable().getServerName());
					preparedStatement.setString(2, c.getTable().getName());
					preparedStatement.setString(3, c.getName());
					rs = preparedStatement.executeQuery();
					if (rs.next())
					{
						// Column 2 is the current stored value, which becomes the value returned
						// by this call; column 4 is the step between values.
						sequence = rs.getLong(2);
						usetableid = rs.getString(3);
						if (usetableid != null) usetableid = usetableid.trim();
						usetableStep = rs.getInt(4);
					}
					else
					{
						continue;
					}
					rs.close();
					rs = null;
					preparedStatement.close();
					preparedStatement = null;

					if (!ownerId.equals(usetableid))
					{
						continue;
					}

					if (reuseCache)
					{
						// increment DB-value all at once.
						preparedStatement = conn.prepareStatement(strings[0]);
						// Advances the stored value past the whole block at once: with sequence
						// 100, step 1 and maxSeqSize 12 the row is set to 112, this call returns
						// 100, and the cache is seeded with 101 and 11 remaining values.
						preparedStatement.setLong(1, sequence + usetableStep * maxSeqSize);
						preparedStatement.setString(2, c.getTable().getServerName());
						preparedStatement.setString(3, c.getTable().getName());
						preparedStatement.setString(4, c.getName());
						preparedStatement.executeUpdate();
						preparedStatement.close();
						preparedStatement = null;

						// values with pre or post chars are not cached
						if (preChar == null && postChar == null)
						{
							// set pointer at first, others in cache.
							sequenceCache.put(c, new ColumnInfoSequence(sequence + usetableStep, usetableStep, maxSeqSize - 1, System.currentTimeMillis()));
						}
					}
					else
					{
						// Without a cache, a single update keyed only by the column is run and no
						// value is computed here.
						preparedStatement = conn.prepareStatement(strings[3]);
						preparedStatement.setString(1, c.getTable().getServerName());
						preparedStatement.setString(2, c.getTable().getName());
						preparedStatement.setString(3, c.getName());
						preparedStatement.executeUpdate();
						preparedStatement.close();
						preparedStatement = null;
					}

					// done
					done = true;
					break;
				}
				try
				{
					// An interrupted sleep is ignored and the next attempt proceeds.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
			}
			if (!done)
			{
				// Reached when none of the three attempts confirmed the claim; the catch below
				// rolls back before rethrowing.
				throw new RepositoryException(Messages.getString(strings[7]));
			}
			conn.commit();
		}
		catch (SQLException sqlE)
		{
			Utils.rollback(conn);
			// Both SQL failures and repository failures roll back the transaction; the finally
			// block then closes whatever result set, statement and connection are still open.
			throw new RepositoryException(sqlE.toString() + ' ' + sqlE.getMessage());
		}
		catch (RepositoryException repositoryE)
		{
			Utils.rollback(conn);
			throw repositoryE;
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(preparedStatement);
			Utils.closeConnection(conn);
		}

		// Prefix and suffix are applied only when non-blank after trimming; in that case the
		// result is a String such as prefix + 100 + suffix, otherwise a Long.
		boolean hasPre = preChar != null && preChar.trim().length() != 0;
		boolean hasPost = postChar != null && postChar.trim().length() != 0;
		if (hasPre || hasPost)
		{
			StringBuffer build = new StringBuffer();
			if (hasPre)
			{
				build.append(preChar);
			}
			build.append(sequence);
			if (hasPost)
			{
				build.append(postChar);
			}
			return build.toString();
		}

		return new Long(sequence);
	}

	public void setNextSequence(ColumnInfo columnInfo) throws RepositoryException
	{
		if (ownerId == null || columnInfo == null)
		{
			throw new RepositoryException(Messages.getString(strings[12], new Object[] { ownerId, columnInfo }));
		}
		// Only columns whose auto-enter type is 2 may have their sequence set here.
		if (columnInfo.getAutoEnterType() != 2)
		{
			throw new RepositoryException(Messages.getString(strings[14]));
		}

		// Cached blocks were reserved against the old stored value, so they must not outlive the
		// overwrite below.
		resetCache();//throw away current values

		int column_id = columnInfo.getID();
		ITransactionConnection conn = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try
		{
			conn = server.getUnmanagedConnection();
			conn.startTransaction();
			boolean done = false;
			// The same claim-and-confirm loop as getNextSequence, but the row is found by column
			// id rather than by server, table and column name.
			for (int x = 0; x < 3; x++)
			{
				String usetableid = null;
				preparedStatement = conn.prepareStatement(strings[11]);
				preparedStatement.setInt(1, column_id);
				rs = preparedStatement.executeQuery();
				if (rs.next())
				{
					usetableid = rs.getString(1);
					if (usetableid != null) usetableid = usetableid.trim();
				}
				else
				{
					throw new RepositoryException(Messages.getString(strings[8]) + column_id);
				}
				rs.close();
				rs = null;
				preparedStatement.close();
				preparedStatement = null;

				if (!ownerId.equals(usetableid))
				{
					preparedStatement = conn.prepareStatement(strings[13]);
					preparedStatement.setString(1, ownerId);
					preparedStatement.setInt(2, column_id);
					preparedStatement.executeUpdate();
					preparedStatement.close();
					preparedStatement = null;

					preparedStatement = conn.prepareStatement(strings[11]);
					preparedStatement.setInt(1, column_id);
					rs = preparedStatement.executeQuery();
					if (rs.next())
					{
						usetableid = rs.getString(1);
						if (usetableid != null) usetableid = usetableid.trim();
					}
					else
					{
						continue;
					}
					rs.close();
					rs = null;
					preparedStatement.close();
					preparedStatement = null;

					if (!ownerId.equals(usetableid))
					{
						continue;
					}

					// Overwrites prefix, suffix, next value and step in one update, taking all
					// four from columnInfo.
					preparedStatement = conn.prepareStatement(strings[9]);
					preparedStatement.setString(1, columnInfo.getPreSequenceChars());
					preparedStatement.setString(2, columnInfo.getPostSequenceChars());
					preparedStatement.setLong(3, columnInfo.getNextSequence());
					preparedStatement.setInt(4, columnInfo.getSequenceStepSize());
					preparedStatement.setInt(5, column_id);
					preparedStatement.executeUpdate();
					preparedStatement.close();
					preparedStatement = null;

					// done
					done = true;
					break;
				}
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
			}
			if (!done)
			{
				throw new RepositoryException(strings[10]);
			}
			conn.commit();
		}
		catch (SQLException e)
		{
			Utils.rollback(conn);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(preparedStatement);
			Utils.closeConnection(conn);
		}
	}

	/**
	 * Rebuilds the column's sequence from its real data and then returns a value with reuseCache
	 * false, so the result always comes from the database rather than from a cached block.
	 */
	@Override
	public Object syncSequence(Column column) throws RepositoryException
	{
		if (column == null)
		{
			throw new RepositoryException(strings[16]);
		}

		// The aggregate runs against the data server that holds the column's table, on its own
		// connection, which is closed before setNextSequence opens a repository connection.
		DatabaseServer dbServer = (DatabaseServer)server.getServerManager().getServer(column.getTable().getServerName(), false, true);
		Connection connection = null;
		PreparedStatement statement = null;

		try
		{
			long maxNumber = 0;
			String prefix = null;
			String postfix = null;
			connection = dbServer.createConnection();
			// SQLGenerator builds the aggregate select with argument 1 over this column, and the
			// server turns it into SQL with no extra arguments, starting at 0 with no row limit
			// (-1).
			statement = connection.prepareStatement(dbServer.getSQLQuerySet(
				SQLGenerator.createAggregateSelect(1, column.getTable(), column), null, 0, -1, false).getSelect().getSql());
			ResultSet resultset = statement.executeQuery();
			String maxdata = null;
			if (resultset.next())
			{
				maxdata = resultset.getString(1);
			}
			resultset.close();
			statement.close();
			statement = null;
			connection.close();
			connection = null;

			// An empty or null result leaves lastNumber as whatever findLastNumber gives for an
			// empty string, and maxNumber stays 0 unless a number is found.
			if (maxdata == null) maxdata = "";
			String lastNumber = Utils.findLastNumber(maxdata);
			if (lastNumber != null)
			{
				// Worked case: if findLastNumber yields "42" for "AB42C", the index is 2, so the
				// prefix is "AB", the next number 43 and the suffix "C"; at index 0 the whole text
				// is parsed and prefix and suffix stay null.
				int index = maxdata.indexOf(lastNumber);
				if (index > 0)
				{
					prefix = maxdata.substring(0, index);
					maxNumber = Utils.getAsLong(lastNumber) + 1;
					postfix = maxdata.substring(index + lastNumber.length());
				}
				else
				{
					maxNumber = Utils.getAsLong(maxdata) + 1;
				}
			}

			// Only a positive next number is persisted; otherwise the stored sequence is left as
			// it is and the final call simply draws the next value from it.
			if (maxNumber > 0)
			{
				ColumnInfo columnInfo = column.getColumnInfo();
				columnInfo.setPreSequenceChars(prefix);
				columnInfo.setNextSequence(maxNumber);
				columnInfo.setPostSequenceChars(postfix);
				columnInfo.flagChanged();
				setNextSequence(columnInfo);
			}
		}
		catch (SQLException e)
		{
			// SQL failures from the aggregate query are wrapped with the column in the message;
			// failures from setNextSequence already arrive as RepositoryException.
			throw new RepositoryException(strings[15] + column, e);
		}
		finally
		{
			Utils.closeStatement(statement);
			Utils.closeConnection(connection);
		}
		return getNextSequence(column, false);
	}

	/**
	 * Maps each column to its reserved block of values; only getNextSequence with reuseCache fills
	 * it.
	 */
	private Map<IColumn, ColumnInfoSequence> sequenceCache = Collections.synchronizedMap(new HashMap<IColumn, ColumnInfoSequence>());
	private final IServerInternal server;

	/**
	 * Statement texts and message keys that the methods above look up by fixed index, from 0 to
	 * 16.
	 */
	private static final String[] strings;

	/**
	 * Fills the table once at class load: the first pass writes index 0, each later state writes
	 * the next index, and strings is assigned only after index 16 has been written, so the array
	 * must keep 17 slots.
	 */
	static
	{
		String[] decoded = new String[17];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int state = -1;
		outer : while (true)
		{
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			if (length == 1) // an empty input has nothing to unmask
			{
				phase = 0;
			}
			else
			{
				phase = 1;
			}
			while (true)
			{
				if (phase == 0)
				{
					char[] work = buffer;
					int slot = pos;
					while (true)
					{
						char ch = work[slot];
						int key;
						switch (pos % 5)
						{
							case 0 :
								key = 57;
								break;
							case 1 :
								key = 63;
								break;
							case 2 :
								key = 44;
								break;
							case 3 :
								key = 55;
								break;
							default :
								key = 62;
								break;
						}
						work[slot] = (char)(ch ^ key);
						pos++;
						if ((limit = limit) != 0)
						{
							break;
						}
						work = buffer;
						slot = limit;
					}
					phase = 1;
					continue;
				}
				if ((limit = limit) <= pos)
				{
					String value = new String(buffer).intern();
					int remaining = limit;
					switch (currentState)
					{
						case 0 :
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							state = 1;
							continue outer;
						case 1 :
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							state = 2;
							continue outer;
						case 2 :
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							state = 3;
							continue outer;
						case 3 :
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							state = 4;
							continue outer;
						case 4 :
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							state = 5;
							continue outer;
						case 5 :
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							state = 6;
							continue outer;
						case 6 :
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							state = 7;
							continue outer;
						case 7 :
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "";
							state = 8;
							continue outer;
						case 8 :
							target[index] = value;
							target = decoded;
							index = 10;
							encoded = "";
							state = 9;
							continue outer;
						case 9 :
							target[index] = value;
							target = decoded;
							index = 11;
							encoded = "";
							state = 10;
							continue outer;
						case 10 :
							target[index] = value;
							target = decoded;
							index = 12;
							encoded = "";
							state = 11;
							continue outer;
						case 11 :
							target[index] = value;
							target = decoded;
							index = 13;
							encoded = "";
							state = 12;
							continue outer;
						case 12 :
							target[index] = value;
							target = decoded;
							index = 14;
							encoded = "";
							state = 13;
							continue outer;
						case 13 :
							target[index] = value;
							target = decoded;
							index = 15;
							encoded = "";
							state = 14;
							continue outer;
						case 14 :
							target[index] = value;
							target = decoded;
							index = 16;
							encoded = "";
							state = 15;
							continue outer;
						case 15 :
							target[index] = value;
							strings = decoded;
							break outer;
						default :
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							state = 0;
							continue outer;
					}
				}
				phase = 0;
			}
		}
	}
}
