/*
 * Keeps per-column metadata (ColumnInfo) for a table in step with rows in the repository database
 * that the server connects to. loadAllColumnInfo reads the stored rows for one table and attaches
 * a ColumnInfo to each matching Column. For columns still lacking one, it calls
 * createNewColumnInfo and then saveColumnInfo, but only when a developer repository is present.
 * saveColumnInfo either updates or inserts depending on whether the info is already stored.
 * removeColumnInfo and removeAllColumnInfo delete rows inside explicit transactions. SQL text and
 * messages come from the static strings array, which is filled once at class load.
 */
package com.pritalia.j2db.server.support;

import com.pritalia.j2db.dataprocessing.SQLGenerator;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ColumnInfo;
import com.pritalia.j2db.persistence.IColumnInfoManager;
import com.pritalia.j2db.persistence.IDeveloperRepository;
import com.pritalia.j2db.persistence.IServerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ITransactionConnection;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.XMLUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

public class ServerColumnInfoManager implements IColumnInfoManager
{
	/**
	 * Supplies pooled connections, used for reads, and unmanaged connections, used with explicit
	 * transactions for every write.
	 */
	private final IServerInternal server;
	/**
	 * May be null, in which case loadAllColumnInfo creates no infos for missing columns.
	 * createNewColumnInfo uses it to allocate new element ids.
	 */
	private final IDeveloperRepository developerRepository;

	public ServerColumnInfoManager(IServerInternal server, IDeveloperRepository developerRepository)
	{
		this.server = server;
		this.developerRepository = developerRepository;
	}

	/**
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#loadAllColumnInfo(Table)
	 */
	@Override
	public void loadAllColumnInfo(Table t) throws RepositoryException
	{
		ITransactionConnection con = null;
		PreparedStatement ps = null;
		ResultSet set = null;
		try
		{
			// The query text is assembled from fixed entries in a fixed order. The result columns
			// are read below by position 1 to 27, so the order must match those reads.
			StringBuilder sql = new StringBuilder();
			sql.append(strings[23]);
			sql.append(strings[10]);
			sql.append(strings[17]);
			sql.append(strings[13]);
			sql.append(strings[25]);
			sql.append(strings[9]);
			sql.append(strings[20]);
			sql.append(strings[18]);
			sql.append(strings[27]);
			sql.append(strings[19]);
			sql.append(strings[33]);
			sql.append(strings[8]);
			sql.append(strings[15]);
			sql.append(strings[30]);
			sql.append(strings[12]);
			sql.append(strings[35]);
			sql.append(strings[21]);
			sql.append(strings[22]);
			sql.append(strings[32]);
			sql.append(strings[14]);
			sql.append(strings[16]);
			sql.append(strings[29]);
			sql.append(strings[28]);
			sql.append(strings[34]);
			sql.append(strings[26]);
			sql.append(strings[7]);
			sql.append(strings[31]);
			sql.append(strings[24]);

			con = server.getConnection();
			ps = con.prepareStatement(sql.toString());
			// Parameter 1 is the table name and parameter 2 is the server name.
			// removeAllColumnInfo binds them in the opposite order.
			ps.setString(1, RepositoryHelper.limitSQLName(t.getName()));
			ps.setString(2, RepositoryHelper.limitSQLName(t.getServerName()));

			set = ps.executeQuery();
			// Counts rows whose name matched an existing column. A count of zero is one of the
			// conditions for seeding a row-ident sequence below.
			int counter = 0;
			while (set.next())
			{
				String columnName = set.getString(1);
				if (columnName != null)
				{
					columnName = columnName.trim();
				}

				// The flag true marks the info as already stored persistently, which makes a later
				// saveColumnInfo take the update path.
				ColumnInfo ci = new ColumnInfo(set.getInt(2), true);
				ci.setAutoEnterType(set.getInt(3));
				ci.setAutoEnterSubType(set.getInt(4));
				ci.setPreSequenceChars(set.getString(5));
				ci.setPostSequenceChars(set.getString(6));
				ci.setNextSequence(set.getLong(7));
				ci.setSequenceStepSize(set.getInt(8));
				ci.setDefaultValue(set.getString(9));
				ci.setLookupValue(set.getString(10));
				ci.setTitleText(set.getString(11));
				ci.setDescription(set.getString(12));
				ci.setConverterProperties(set.getString(13));
				ci.setConverterName(set.getString(14));
				ci.setForeignType(set.getString(15));
				ci.setValidatorProperties(set.getString(16));
				ci.setValidatorName(set.getString(17));
				ci.setFlags(set.getInt(18));
				ci.setDatabaseSequenceName(set.getString(19));
				ci.setDefaultFormat(set.getString(20));
				ci.setElementTemplateProperties(set.getString(21));
				ci.setDataProviderID(set.getString(22));
				Object containsMetaData = set.getObject(23);
				// Any non-null value in result column 23 marks the whole table as metadata. A null
				// leaves the table flag as it was rather than clearing it.
				ci.setContainsMetaData(containsMetaData != null ? Integer.valueOf(Utils.getAsInteger(containsMetaData)) : null);
				if (containsMetaData != null)
				{
					// Flag this table as holding metadata.
					t.setMarkedAsMetaData(true);
				}

				// getInt returns 0 for SQL NULL, so wasNull is what decides this. The configured
				// type is built from column 24 (SQL type), column 25 (length) and column 27
				// (scale).
				int columnType = set.getInt(24);
				if (!set.wasNull())
				{
					ColumnType type = ColumnType.getInstance(columnType, set.getInt(25), set.getInt(27));
					ci.setConfiguredColumnType(type);
				}
				ColumnType[] compatibleColumnTypes = com.pritalia.j2db.util.XMLUtils.parseColumnTypeArray(set.getString(26));
				ci.setCompatibleColumnTypes(compatibleColumnTypes);

				// If several rows carry the same column name, the first row's info is kept and
				// later rows are counted but dropped. Names with no matching column are only
				// traced.
				Column c = t.getColumn(columnName);
				if (c != null)
				{
					counter++;
					if (c.getColumnInfo() == null)
					{
						c.setColumnInfo(ci);
					}
					else
					{
						continue;
					}
				}
				else
				{
					Debug.trace(strings[11] + columnName + ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// The read resources are closed before the loop below because createNewColumnInfo and
			// saveColumnInfo open their own connections. The finally block closes whatever these
			// variables still hold.
			set = Utils.closeResultSet(set);
			ps = (PreparedStatement)Utils.closeStatement(ps);
			con = (ITransactionConnection)Utils.closeConnection(con);

			//since database has no entries for some columns create them now
			Iterator< ? > i = t.getColumns().iterator();
			while (i.hasNext())
			{
				Column c = (Column)i.next();
				if (c.getColumnInfo() == null && developerRepository != null)
				{
					// For example, a table with one row-ident primary-key column and no matching
					// stored rows gives true, which lets createNewColumnInfo seed a sequence.
					boolean checkForRowIdentAggregate = counter == 0 && t.getPKColumnTypeRowIdentCount() == 1;

					createNewColumnInfo(c, checkForRowIdentAggregate);
					saveColumnInfo(c);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including one from the save loop, surfaces as a RepositoryException.
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(set);
			Utils.closeStatement(ps);
			Utils.closeConnection(con);
		}
	}

	/**
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#removeColumnInfo(Column)
	 */
	@Override
	public void removeColumnInfo(Column c) throws RepositoryException
	{
		// A column that is not in the database has no stored info to delete.
		if (!c.getExistInDB()) return;

		ITransactionConnection con = null;
		Statement st = null;
		try
		{
			ColumnInfo ci = c.getColumnInfo();
			if (ci != null)
			{
				con = server.getUnmanagedConnection();
				con.startTransaction();
				st = con.createStatement();
				// Both deletes are keyed by the info id and run in one transaction, so they commit
				// together or are rolled back together. The in-memory info is detached only after
				// the commit succeeds.
				st.execute(strings[3] + ci.getID());
				st.execute(strings[4] + ci.getID());

				con.commit();

				c.removeColumnInfo();
			}
		}
		catch (Exception e)
		{
			Utils.rollback(con);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(st);
			Utils.closeConnection(con);
		}
	}

	/**
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#removeAllColumnInfo(Table)
	 */
	@Override
	public void removeAllColumnInfo(Table table) throws RepositoryException
	{
		// A null table, or a table whose name equals strings[2], is left untouched.
		if (table == null || table.getName().equals(strings[2])) return;

		ITransactionConnection con = null;
		PreparedStatement st = null;
		try
		{
			con = server.getUnmanagedConnection();
			con.startTransaction();
			// Parameter 1 is the server name and parameter 2 is the table name.
			st = con.prepareStatement(strings[0] + "?" + strings[1] + "?"); //$NON-NLS-1$ //$NON-NLS-2$
			st.setString(1, RepositoryHelper.limitSQLName(table.getServerName()));
			st.setString(2, RepositoryHelper.limitSQLName(table.getName()));
			st.execute();
			con.commit();
		}
		catch (Exception e)
		{
			Utils.rollback(con);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(st);
			Utils.closeConnection(con);
		}
	}

	/**
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#updateAllColumnInfo(Table)
	 */
	@Override
	public synchronized void updateAllColumnInfo(Table table) throws RepositoryException
	{
		// The table's read lock is held across the whole iteration and released in finally even if
		// a save throws. A column without info makes saveColumnInfo throw, which stops the
		// remaining columns.
		table.acquireReadLock();
		try
		{
			Iterator< ? > i = table.getColumns().iterator();
			while (i.hasNext())
			{
				Column c = (Column)i.next();
				saveColumnInfo(c);
			}
		}
		finally
		{
			table.releaseReadLock();
		}
	}

	public synchronized void saveColumnInfo(Column c) throws RepositoryException
	{
		// The default save skips infos that have not changed.
		saveColumnInfo(c, false);
	}

	public synchronized void saveColumnInfo(Column c, boolean forceSaving) throws RepositoryException
	{
		// columns with names of 50 or more characters are not stored
		if (c.getName().length() >= 50) return;

		ColumnInfo ci = c.getColumnInfo();
		if (ci == null)
		{
			// Every column reaching a save must already have an info, normally attached by
			// createNewColumnInfo.
			throw new RepositoryException(strings[51] + c.getName() + strings[61] + c.getTable().getName() + strings[63]);
		}

		// forceSaving bypasses the changed check and always takes the insert path.
		if (!ci.isChanged() && !forceSaving) return;

		PreparedStatement st = null;
		ITransactionConnection con = null;
		try
		{
			con = server.getUnmanagedConnection();
			con.startTransaction();

			boolean storedPersistently = ci.isStoredPersistently();
			// keyPos: first parameter of server/table/column name, pos: offset of the value parameters
			int keyPos;
			int pos;
			// Update path: value parameters are 1 to 22, the scale is 23, and the server, table
			// and column keys are 24 to 26.
			if (storedPersistently && !forceSaving)
			{
				StringBuilder sql = new StringBuilder();
				sql.append(strings[53]);
				sql.append(strings[38]);
				sql.append(strings[37]);
				sql.append(strings[59]);
				sql.append(strings[55]);
				sql.append(strings[39]);
				sql.append(strings[36]);
				sql.append(strings[48]);
				sql.append(strings[50]);
				sql.append(strings[47]);
				sql.append(strings[60]);
				sql.append(strings[45]);
				sql.append(strings[52]);
				sql.append(strings[43]);
				sql.append(strings[68]);
				sql.append(strings[57]);
				sql.append(strings[56]);
				sql.append(strings[40]);
				sql.append(strings[65]);
				sql.append(strings[46]);
				sql.append(strings[49]);
				sql.append(strings[62]);
				sql.append(strings[58]);
				sql.append(strings[44]);
				sql.append(strings[67]);
				st = con.prepareStatement(sql.toString());
				keyPos = 24;
				pos = 0;
			}
			else
			{
				StringBuilder sql = new StringBuilder();
				sql.append(strings[64]);
				sql.append(strings[54]);
				sql.append(strings[66]);
				sql.append(strings[42]);
				sql.append(strings[10]);
				sql.append(strings[17]);
				sql.append(strings[13]);
				sql.append(strings[27]);
				sql.append(strings[19]);
				sql.append(strings[33]);
				sql.append(strings[8]);
				sql.append(strings[15]);
				sql.append(strings[30]);
				sql.append(strings[12]);
				sql.append(strings[35]);
				sql.append(strings[21]);
				sql.append(strings[22]);
				sql.append(strings[25]);
				sql.append(strings[9]);
				sql.append(strings[32]);
				sql.append(strings[14]);
				sql.append(strings[16]);
				sql.append(strings[29]);
				sql.append(strings[28]);
				sql.append(strings[34]);
				sql.append(strings[26]);
				sql.append(strings[7]);
				sql.append(strings[20]);
				sql.append(strings[18]);
				sql.append(strings[31]);
				sql.append(strings[41]);
				st = con.prepareStatement(sql.toString());
				// Insert path: keys are 1 to 3 and the id is 4. Values are 5 to 26, followed by
				// nextSequence at 27, step size at 28 and scale at 29.
				keyPos = 1;
				pos = 4;
			}
			st.setString(keyPos, RepositoryHelper.limitSQLName(c.getTable().getServerName()));
			st.setString(keyPos + 1, RepositoryHelper.limitSQLName(c.getTable().getName()));
			st.setString(keyPos + 2, RepositoryHelper.limitSQLName(c.getName()));

			st.setInt(pos + 1, ci.getAutoEnterType());
			st.setInt(pos + 2, ci.getAutoEnterSubType());
			st.setString(pos + 3, ci.getDefaultValue());
			st.setString(pos + 4, ci.getLookupValue());
			st.setString(pos + 5, ci.getTitleText());
			st.setString(pos + 6, ci.getDescription());
			st.setString(pos + 7, ci.getConverterProperties());
			st.setString(pos + 8, ci.getConverterName());
			st.setString(pos + 9, ci.getForeignType());
			st.setString(pos + 10, ci.getValidatorProperties());
			st.setString(pos + 11, ci.getValidatorName());
			st.setInt(pos + 12, ci.getFlags());
			st.setString(pos + 13, ci.getPreSequenceChars());
			st.setString(pos + 14, ci.getPostSequenceChars());
			st.setString(pos + 15, ci.getDatabaseSequenceName());
			st.setString(pos + 16, ci.getDefaultFormat());
			st.setString(pos + 17, ci.getElementTemplateProperties());
			st.setString(pos + 18, ci.getDataProviderID());

			if (ci.getContainsMetaData() != null)
			{
				st.setInt(pos + 19, ci.getContainsMetaData().intValue());
			}
			else
			{
				st.setNull(pos + 19, Types.INTEGER);
			}

			ColumnType type = c.getConfiguredColumnType();
			st.setInt(pos + 20, type.getSqlType());
			st.setInt(pos + 21, type.getLength());

			String compatibleColumnTypes = com.pritalia.j2db.util.XMLUtils.serializeColumnTypeArray(ci.getCompatibleColumnTypes());
			if (compatibleColumnTypes != null)
			{
				st.setString(pos + 22, compatibleColumnTypes);
			}
			else
			{
				st.setNull(pos + 22, Types.VARCHAR);
			}

			// Only an insert writes the id and the sequence fields, so an update never overwrites
			// the stored next sequence value.
			if (!storedPersistently || forceSaving)
			{
				st.setInt(pos, ci.getID());
				st.setLong(pos + 23, ci.getNextSequence());
				st.setInt(pos + 24, ci.getSequenceStepSize());
				st.setInt(pos + 25, type.getScale());
			}
			else
			{
				st.setInt(pos + 23, type.getScale());
			}

			st.execute();
			con.commit();
			// A forced save leaves the info's stored and changed state as it was.
			if (!forceSaving) ci.flagStored();
		}
		catch (Exception e)
		{
			// Any failure rolls back the transaction before being rethrown.
			Utils.rollback(con);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(st);
			Utils.closeConnection(con);
		}
	}

	@Override
	public synchronized void createNewColumnInfo(Column c, boolean checkForRowIdentAggregate) throws RepositoryException
	{
		Connection con = null;
		PreparedStatement st = null;
		ResultSet set = null;
		try
		{
			// Checks whether a stored row exists for this server, table and column.
			con = server.getConnection();
			st = con.prepareStatement(strings[5]);
			st.setString(1, RepositoryHelper.limitSQLName(c.getTable().getServerName()));
			st.setString(2, RepositoryHelper.limitSQLName(c.getTable().getName()));
			st.setString(3, RepositoryHelper.limitSQLName(c.getName()));
			set = st.executeQuery();

			// The result must be read before the resources are closed.
			boolean exist = set.next();
			set = Utils.closeResultSet(set);
			st = (PreparedStatement)Utils.closeStatement(st);
			con = Utils.closeConnection(con);

			// When a stored row exists, all infos for the table are reloaded, which may attach one
			// to this column. Names of 50 or more characters are never saved, so they are not
			// reloaded.
			if (exist && c.getName().length() < 50)
			{
				loadAllColumnInfo(c.getTable());
			}
			if (c.getColumnInfo() == null)
			{
				// The new info gets a fresh id and is marked as not stored, so its first save
				// inserts.
				int id = developerRepository.getNewElementID(null);
				ColumnInfo ci = new ColumnInfo(id, false);
				if (checkForRowIdentAggregate)
				{
					Connection datacon = null;
					Statement stat = null;
					try
					{
						// seed the sequence from the current maximum value of the column
						if (c.getRowIdentType() != 0 && c.getSequenceType() == -1 &&
							(c.getDataProviderType() == 4 || c.getDataProviderType() == 8))
						{
							// Starting at 0 means an empty or missing table, or a NULL maximum,
							// yields a next sequence of 1. For example, a maximum of 41 gives a
							// next sequence of 42 with step 1.
							long max = 0;

							if (c.getTable().getExistInDB())
							{
								// The data server builds the aggregate select over this column in
								// its own SQL dialect and supplies a separate data connection to
								// run it.
								DataServer data_server = (DataServer)server.getServerManager().getServer(c.getTable().getServerName(), false, true);
								String sql = data_server.getSQLQuerySet(SQLGenerator.createAggregateSelect(1, c.getTable(), c), null, 0, -1, false).getSelect().getSql();

								datacon = data_server.createTransactionConnection();
								stat = datacon.createStatement();
								set = stat.executeQuery(sql);
								if (set.next())
								{
									long md = set.getLong(1);
									if (!set.wasNull())
									{
										max = md;
									}
								}
							}
							ci.setAutoEnterType(2);
							ci.setAutoEnterSubType(0);
							ci.setNextSequence(max + 1);
							ci.setSequenceStepSize(1);
						}
					}
					catch (SQLException e)
					{
						// SQL failures are logged and swallowed. The info is still attached,
						// possibly without sequence settings.
						Debug.error(strings[6] + c.getName());
						Debug.error(e);
					}
					finally
					{
						// set is shared with the outer block, so it is closed here and again in
						// the outer finally.
						Utils.closeResultSet(set);
						Utils.closeStatement(stat);
						Utils.closeConnection(datacon);
					}
				}
				// Flags are copied only for columns not yet in the database that carry positive
				// flags.
				if (!c.getExistInDB() && c.getFlags() > 0)
				{
					ci.setFlags(c.getFlags());
				}
				// The info is attached but not saved here. loadAllColumnInfo saves it right after
				// this call.
				c.setColumnInfo(ci);
			}
		}
		catch (Exception e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(set);
			Utils.closeStatement(st);
			Utils.closeConnection(con);
		}
	}

	/**
	 * This method always returns false.
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#isHiddenInDeveloper(IServerInternal, String)
	 */
	@Override
	public boolean isHiddenInDeveloper(IServerInternal server, String columnName)
	{
		return false;
	}

	/**
	 * Does nothing.
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#columInfoSequenceOverriden(Column)
	 */
	@Override
	public void columInfoSequenceOverriden(Column column)
	{

	}

	/**
	 * Indexed 0 to 68 by the methods above, for query fragments and messages.
	 */
	private static final String[] strings;
	static
	{
		// decode the encoded string constants once at class load
		String[] str = new String[69];
		String encodedStr = ""; //$NON-NLS-1$
		int strIdx = -1;
		// Fills each of the 69 slots in order. Each character is XORed with one of five keys
		// chosen by its index mod 5, and the result is interned.
		do
		{
			strIdx++;
			char tmpChr[] = encodedStr.toCharArray();
			for (int tmpChrIdx = 0; tmpChrIdx < tmpChr.length; tmpChrIdx++)
			{
				char c = tmpChr[tmpChrIdx];
				switch (tmpChrIdx % 5)
				{
					case 0 :
						tmpChr[tmpChrIdx] = (char)(c ^ 104);
						break;
					case 1 :
						tmpChr[tmpChrIdx] = (char)(c ^ 20);
						break;
					case 2 :
						tmpChr[tmpChrIdx] = (char)(c ^ 35);
						break;
					case 3 :
						tmpChr[tmpChrIdx] = (char)(c ^ 1);
						break;
					case 4 :
					default :
						tmpChr[tmpChrIdx] = (char)(c ^ 71);
						break;
				}
			}
			str[strIdx] = new String(tmpChr).intern();

			// The loop stops after the last slot has been filled.
			if (strIdx + 1 < str.length) encodedStr = ""; //$NON-NLS-1$
			else break;
		}
		while (true);
		strings = str;
	}

}
