/*
 * Hands out the next value for sequence columns by reading and updating the sequence rows through
 * an unmanaged connection in a transaction. A row is claimed by writing this provider's owner into
 * its lock and reading it back. The caller gets the plain number, or the number wrapped in its pre
 * and post chars. In cached mode a whole block of values is reserved in one update, and the unused
 * values are kept in sequenceCache keyed by column, so later calls are served without the
 * database. setNextSequence rewrites a sequence's settings and drops the cache. syncSequence
 * derives the next value from the column's data, stores it through setNextSequence and then draws
 * a value without the cache.
 */
package com.pritalia.j2db.server.connection;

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

@ThreadSafe
public class DatabaseSequenceProvider implements IColumnInfoBasedSequenceProvider
{
	/**
	 * Text looked up by index below, as SQL statements, message keys and exception messages; it is
	 * filled once when the class loads.
	 */
	private final static String[] strings;
	static
	{
		String[] array = new String[17];
		String[] temp = array;
		int saveVar = 0;
		String tempString = "";
		int stringNumber = -1;
		int time = -1;
		decode : while (true)
		{
			String decodedString;
			int switchTest = stringNumber;
			char[] charArray = tempString.toCharArray();
			for (int i = 0, length = charArray.length; i < length; i++)
			{
				switch (i % 5)
				{
					case 0 :
						time = 24;
						break;
					case 1 :
						time = 69;
						break;
					case 2 :
						time = 39;
						break;
					case 3 :
						time = 68;
						break;
					default :
						time = 9;
						break;
				}
				charArray[i] = (char)(time ^ charArray[i]);
			}
			decodedString = new String(charArray);
			decodedString = decodedString.intern();// force interning
			switch (switchTest)
			{
				case 0 :
					temp[saveVar] = decodedString;
					stringNumber = 1;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 2;
					break;
				case 1 :
					temp[saveVar] = decodedString;
					stringNumber = 2;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 3;
					break;
				case 2 :
					temp[saveVar] = decodedString;
					stringNumber = 3;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 4;
					break;
				case 3 :
					temp[saveVar] = decodedString;
					stringNumber = 4;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 5;
					break;
				case 4 :
					temp[saveVar] = decodedString;
					stringNumber = 5;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 6;
					break;
				case 5 :
					temp[saveVar] = decodedString;
					stringNumber = 6;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 7;
					break;
				case 6 :
					temp[saveVar] = decodedString;
					stringNumber = 7;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 8;
					break;
				case 7 :
					temp[saveVar] = decodedString;
					stringNumber = 8;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 9;
					break;
				case 8 :
					temp[saveVar] = decodedString;
					stringNumber = 9;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 10;
					break;
				case 9 :
					temp[saveVar] = decodedString;
					stringNumber = 10;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 11;
					break;
				case 10 :
					temp[saveVar] = decodedString;
					stringNumber = 11;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 12;
					break;
				case 11 :
					temp[saveVar] = decodedString;
					stringNumber = 12;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 13;
					break;
				case 12 :
					temp[saveVar] = decodedString;
					stringNumber = 13;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 14;
					break;
				case 13 :
					temp[saveVar] = decodedString;
					stringNumber = 14;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 15;
					break;
				case 14 :
					temp[saveVar] = decodedString;
					stringNumber = 15;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 16;
					break;
				case 15 :
					temp[saveVar] = decodedString;
					strings = array;// last string decoded
					break decode;
				default :
					temp[saveVar] = decodedString;
					stringNumber = 0;
					tempString = "";
					temp = array;// now switch the res arry for the next string
					saveVar = 1;
					break;
			}
		}
	}

	/**
	 * Value written into a sequence row's lock column to claim it; every method here refuses to
	 * work while it is null.
	 */
	private final String owner;

	/**
	 * Reserved but not yet handed out values per column; only blocks without pre or post chars are
	 * ever stored here.
	 */
	private Map<IColumn, ColumnInfoSequence> sequenceCache = Collections.synchronizedMap(new HashMap<IColumn, ColumnInfoSequence>());
	private final IServerInternal serverInternal;

	public DatabaseSequenceProvider(String owner, IServerInternal serverInternal)
	{
		this.owner = owner;
		this.serverInternal = serverInternal;
	}

	/**
	 * Swaps in a new map rather than clearing the old one, so every cached block is forgotten at
	 * once.
	 */
	public void clearCache()
	{
		sequenceCache = Collections.synchronizedMap(new HashMap<IColumn, ColumnInfoSequence>());
	}

	@Override
	public synchronized Object getNextSequence(Column col, boolean useCache) throws RepositoryException
	{
		Object retval = null;

		if (col == null)
		{
			throw new RepositoryException(strings[6]);
		}

		String pre = null;
		String pop = null;
		long seq = 0;
		int size = 1;

		if (owner == null)
		{
			throw new RepositoryException(Messages.getString(strings[4]));
		}

		if (useCache)
		{
			ColumnInfoSequence ready = sequenceCache.get(col);
			if (ready != null)
			{
				// A getNextVal of -1 means the block is used up, so the column falls through to
				// the database.
				long localSeq = ready.getNextVal();
				if (localSeq != -1)
				{
					return new Long(localSeq);
				}
				//cache is empty now
				sequenceCache.remove(col);
				// the cached block was used up within 9 seconds, so reserve a larger one
				if (ready.getCreationTime() + 9000 > System.currentTimeMillis())
				{
					// Example: a used-up block with a total size of 10, created 5 seconds ago,
					// makes the next reservation (10 + 2) * 2 = 24 values; an older block keeps
					// the size at 1.
					size = (ready.getTotalSeqSize() + 2) * 2;
				}
			}
		}

		ITransactionConnection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			conn = serverInternal.getUnmanagedConnection();
			conn.startTransaction();

			boolean bInit = false;
			// do three runs, so we dont get stuck
			for (int x = 0; x < 3; x++)
			{
				st = conn.prepareStatement(strings[7]);
				st.setString(1, col.getTable().getServerName());
				st.setString(2, col.getTable().getName());
				st.setString(3, col.getName());
				rs = st.executeQuery();

				// A missing row is an error at once, not a retry, because further passes could not
				// create it.
				if (!rs.next())
				{
					throw new RepositoryException(Messages.getString(strings[8]) + col);
				}

				String lock = rs.getString(3);
				pre = rs.getString(5);
				pop = rs.getString(6);
				// The lock is trimmed before it is compared, because the stored value may come
				// back padded.
				if (lock != null) lock = lock.trim();
				rs.close();
				rs = null;
				st.close();
				st = null;

				if (!owner.equals(lock))
				{
					st = conn.prepareStatement(strings[3]);
					st.setString(1, owner);
					st.setString(2, col.getTable().getServerName());
					st.setString(3, col.getTable().getName());
					st.setString(4, col.getName());
					st.executeUpdate();
					st.close();
					st = null;

					st = conn.prepareStatement(strings[10]);
					st.setString(1, col.getTable().getServerName());
					st.setString(2, col.getTable().getName());
					st.setString(3, col.getName());
					rs = st.executeQuery();

					if (!rs.next())
					{
						continue;
					}

					seq = rs.getLong(2);
					lock = rs.getString(3);
					if (lock != null) lock = lock.trim();
					int step = rs.getInt(4);
					rs.close();
					rs = null;
					st.close();
					st = null;

					// Another provider wrote its owner after ours, so this pass gives up and waits
					// for the next one.
					if (!owner.equals(lock))
					{
						continue;
					}

					if (useCache)
					{
						st = conn.prepareStatement(strings[9]);
						// Moves the stored value past the whole block. Example: seq 100, step 1,
						// size 24 stores 124; this call returns 100 and the cache holds the values
						// from 101 on, size - 1 = 23 of them.
						st.setLong(1, seq + step * size);
						st.setString(2, col.getTable().getServerName());
						st.setString(3, col.getTable().getName());
						st.setString(4, col.getName());
						st.executeUpdate();
						st.close();
						st = null;

						if (pre == null && pop == null)
						{
							// Only plain numeric sequences are cached; with pre or post chars the
							// block is still reserved in the database, but nothing is kept for
							// later calls.
							sequenceCache.put(col, new ColumnInfoSequence(seq + step, step, size - 1, System.currentTimeMillis()));
						}
					}
					else
					{
						st = conn.prepareStatement(strings[2]);
						st.setString(1, col.getTable().getServerName());
						st.setString(2, col.getTable().getName());
						st.setString(3, col.getName());
						st.executeUpdate();
						st.close();
						st = null;
					}

					bInit = true;
					break;
				}

				// The one second pause gives a competing provider time to finish before the lock
				// is read again; an interrupt only cuts this pause short.
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					//ignore
				}
			}

			// After three failed passes nothing has been written that should stay, and the catch
			// below rolls the transaction back.
			if (!bInit)
			{
				throw new RepositoryException(Messages.getString(strings[5]));
			}

			conn.commit();
		}
		catch (SQLException e)
		{
			// Every SQL failure and repository error rolls back before it is rethrown, so a partly
			// written claim is never committed.
			Utils.rollback(conn);
			throw new RepositoryException(e.toString() + " " + e.getMessage());
		}
		catch (RepositoryException e)
		{
			Utils.rollback(conn);
			throw e;
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(st);

			Utils.closeConnection(conn);
		}

		//if we reach here it is because we didn't have any unemptied cached sequences for this column so we must have created a new one.
		//the sequence will be in seq, pre, and pop

		boolean hasOnlyNumber = (pre == null || pre.trim().length() == 0) && (pop == null || pop.trim().length() == 0);
		if (!hasOnlyNumber)
		{
			//construct the string representation
			StringBuffer resultString = new StringBuffer();
			if (pre != null && pre.trim().length() > 0) resultString.append(pre);
			resultString.append(seq);
			if (pop != null && pop.trim().length() > 0) resultString.append(pop);

			retval = resultString.toString();
		}
		else
		{
			retval = new Long(seq);
		}

		return retval;
	}

	/**
	 * Writes new pre chars, post chars, next value and step size into the sequence row with the
	 * ColumnInfo's id, using the same three-pass lock claim as getNextSequence.
	 */
	public void setNextSequence(ColumnInfo columnInfo) throws RepositoryException
	{
		if (owner == null || columnInfo == null)
		{
			throw new RepositoryException(Messages.getString(strings[12], new Object[] { owner, columnInfo }));
		}

		// Only auto enter type 2 is accepted. The cache is dropped before the write, so no block
		// reserved under the old settings is handed out afterwards.
		if (columnInfo.getAutoEnterType() == 2)
		{
			clearCache();
		}
		else throw new RepositoryException(Messages.getString(strings[15]));

		int id = columnInfo.getID();

		ITransactionConnection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			conn = serverInternal.getUnmanagedConnection();
			conn.startTransaction();

			boolean bInit = false;
			// do three runs, so we dont get stuck
			for (int x = 0; x < 3; x++)
			{
				st = conn.prepareStatement(strings[16]);
				st.setInt(1, id);
				rs = st.executeQuery();

				if (!rs.next())
				{
					// As in getNextSequence, a missing row fails at once instead of being retried.
					throw new RepositoryException(Messages.getString(strings[8]) + id);
				}

				String lock = rs.getString(1);

				if (lock != null) lock = lock.trim();

				rs.close();
				rs = null;
				st.close();
				st = null;

				if (!owner.equals(lock))
				{
					st = conn.prepareStatement(strings[14]);
					st.setString(1, owner);
					st.setInt(2, id);
					st.executeUpdate();
					st.close();
					st = null;

					st = conn.prepareStatement(strings[16]);
					st.setInt(1, id);
					rs = st.executeQuery();

					if (!rs.next())
					{
						continue;
					}

					lock = rs.getString(1);
					if (lock != null) lock = lock.trim();

					rs.close();
					rs = null;
					st.close();
					st = null;

					if (!owner.equals(lock))
					{
						continue;
					}

					// Runs only after this owner's lock has been read back, so the settings are
					// written by the holder of the row.
					st = conn.prepareStatement(strings[13]);
					st.setString(1, columnInfo.getPreSequenceChars());
					st.setString(2, columnInfo.getPostSequenceChars());
					st.setLong(3, columnInfo.getNextSequence());
					st.setInt(4, columnInfo.getSequenceStepSize());
					st.setInt(5, id);
					st.executeUpdate();
					st.close();
					st = null;

					bInit = true;
					break;
				}

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// ignore
				}
			}

			if (!bInit)
			{
				// Reached when all three passes failed to take the lock; the connection is still
				// closed in the finally block.
				throw new RepositoryException(strings[11]);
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
			Utils.closeStatement(st);

			Utils.closeConnection(conn);
		}
	}

	@Override
	public Object syncSequence(Column col) throws RepositoryException
	{
		if (col == null)
		{
			throw new RepositoryException(strings[1]);
		}

		DatabaseServer ds = (DatabaseServer)serverInternal.getServerManager().getServer(col.getTable().getServerName(), false, true);

		Connection conn = null;
		PreparedStatement st = null;
		try
		{
			String pre = null;
			String pop = null;
			long seq = 0;

			conn = ds.getRawConnection();

			// Runs an aggregate select of type 1 over the column, built by SQLGenerator and turned
			// into SQL by the server.
			st = conn.prepareStatement(ds.getSQLQuerySet(SQLGenerator.createAggregateSelect(1, col.getTable(), col), null, 0, -1, false).getSelect().getSql());
			ResultSet rs = st.executeQuery();
			String dbSeq = null;
			if (rs.next())
			{
				dbSeq = rs.getString(1);
			}
			rs.close();
			st.close();
			st = null;

			// The raw connection is closed here, before setNextSequence and getNextSequence open
			// their own connections below.
			conn.close();
			conn = null;

			if (dbSeq == null)
			{
				dbSeq = "";
			}

			String lastNumber = Utils.findLastNumber(dbSeq);
			if (lastNumber != null)
			{
				// a number after some leading chars splits the value into pre chars, number and post chars
				int idx = dbSeq.indexOf(lastNumber);
				// Example: if dbSeq is "AB41X" and findLastNumber gives "41", idx is 2, so pre is
				// "AB", seq is 42 and pop is "X". At idx 0 the whole value is parsed as the number
				// instead.
				if (idx > 0)
				{
					pre = dbSeq.substring(0, idx);
					seq = Utils.getAsLong(lastNumber) + 1;
					pop = dbSeq.substring(idx + lastNumber.length());
				}
				else
				{
					seq = Utils.getAsLong(dbSeq) + 1;
				}
			}

			// When the column yields no number, seq stays 0 and the stored settings are left
			// unchanged.
			if (seq > 0)
			{
				ColumnInfo ci = col.getColumnInfo();
				ci.setPreSequenceChars(pre);
				ci.setNextSequence(seq);
				ci.setPostSequenceChars(pop);
				ci.flagChanged();

				setNextSequence(ci);
			}
		}
		catch (SQLException e)
		{
			throw new RepositoryException(strings[0] + col, e);
		}
		finally
		{
			Utils.closeStatement(st);
			Utils.closeConnection(conn);
		}

		// The cache is bypassed, so the value comes from the row that was just written.
		return getNextSequence(col, false);
	}
}
