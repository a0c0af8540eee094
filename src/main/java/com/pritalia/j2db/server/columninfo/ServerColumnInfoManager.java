/*
 * Loads, saves, creates and deletes the stored per-column metadata (ColumnInfo) of tables through
 * the server's JDBC connections. loadAllColumnInfo reads a table's rows, attaches a ColumnInfo to
 * each matching column that has none, then creates and saves infos for any columns still lacking
 * one, but only when a developer repository is present. saveColumnInfo either updates an already
 * stored info or inserts a new row, using two offsets so one binding sequence serves both
 * statements. Writes run in their own transaction on an unmanaged connection, roll back on
 * failure, and wrap any exception in RepositoryException. The SQL text comes from a static table
 * of masked strings decoded once at class load.
 */
package com.pritalia.j2db.server.columninfo;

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
	 * Supplies both the pooled connections used for reads and the unmanaged connections used for
	 * transactional writes, plus the server manager used in createNewColumnInfo.
	 */
	private final IServerInternal serverInternal;
	/**
	 * May be null; loadAllColumnInfo then creates no missing infos, while createNewColumnInfo
	 * takes its new element ids from it.
	 */
	private final IDeveloperRepository developerRepository;

	public ServerColumnInfoManager(IServerInternal serverInternal, IDeveloperRepository developerRepository)
	{
		this.serverInternal = serverInternal;
		this.developerRepository = developerRepository;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#loadAllColumnInfo(com.pritalia.j2db.persistence.Table)
	 */
	public void loadAllColumnInfo(Table table) throws RepositoryException
	{
		ITransactionConnection connection = null;
		PreparedStatement statement = null;
		ResultSet set = null;
		try
		{
			// The select is assembled from table entries in a fixed order; parameters 1 and 2 are
			// bound below, and result columns are read by position 1 to 27, so reordering entries
			// shifts every read.
			StringBuilder sql = new StringBuilder();
			sql.append(stringTable[20]);
			sql.append(stringTable[14]);
			sql.append(stringTable[28]);
			sql.append(stringTable[12]);
			sql.append(stringTable[23]);
			sql.append(stringTable[31]);
			sql.append(stringTable[29]);
			sql.append(stringTable[7]);
			sql.append(stringTable[8]);
			sql.append(stringTable[9]);
			sql.append(stringTable[13]);
			sql.append(stringTable[16]);
			sql.append(stringTable[19]);
			sql.append(stringTable[15]);
			sql.append(stringTable[26]);
			sql.append(stringTable[5]);
			sql.append(stringTable[11]);
			sql.append(stringTable[30]);
			sql.append(stringTable[22]);
			sql.append(stringTable[4]);
			sql.append(stringTable[21]);
			sql.append(stringTable[25]);
			sql.append(stringTable[24]);
			sql.append(stringTable[3]);
			sql.append(stringTable[17]);
			sql.append(stringTable[6]);
			sql.append(stringTable[18]);
			sql.append(stringTable[27]);
			connection = serverInternal.getConnection();
			statement = connection.prepareStatement(sql.toString());
			// The same limitSQLName is applied to names when saving and creating, so the lookup
			// compares against the stored form of the names.
			statement.setString(1, RepositoryHelper.limitSQLName(table.getName()));
			statement.setString(2, RepositoryHelper.limitSQLName(table.getServerName()));
			set = statement.executeQuery();
			// Counts rows that match a column of the table, whether or not that column keeps the
			// loaded info; zero later feeds the primary-key decision for new infos.
			int pkCount = 0;
			while (set.next())
			{
				String name = set.getString(1);
				// Trimmed before matching, so surrounding spaces in the stored name don't stop
				// table.getColumn from finding the column.
				if (name != null) name = name.trim();

				// The flag is true here, where the info comes from a stored row, and false in
				// createNewColumnInfo for a fresh one.
				ColumnInfo columnInfo = new ColumnInfo(set.getInt(2), true);
				columnInfo.setAutoEnterType(set.getInt(3));
				columnInfo.setAutoEnterSubType(set.getInt(4));

				columnInfo.setPreSequenceChars(set.getString(5));
				columnInfo.setPostSequenceChars(set.getString(6));
				columnInfo.setNextSequence(set.getLong(7));
				columnInfo.setSequenceStepSize(set.getInt(8));
				columnInfo.setDefaultValue(set.getString(9));
				columnInfo.setLookupValue(set.getString(10));
				columnInfo.setTitleText(set.getString(11));
				columnInfo.setDescription(set.getString(12));
				columnInfo.setConverterProperties(set.getString(13));
				columnInfo.setConverterName(set.getString(14));
				columnInfo.setForeignType(set.getString(15));
				columnInfo.setValidatorProperties(set.getString(16));
				columnInfo.setValidatorName(set.getString(17));
				columnInfo.setFlags(set.getInt(18));
				columnInfo.setDatabaseSequenceName(set.getString(19));
				columnInfo.setDefaultFormat(set.getString(20));
				columnInfo.setElementTemplateProperties(set.getString(21));
				columnInfo.setDataProviderID(set.getString(22));
				// Any non-null value marks the whole table as metadata; for example, a stored 0
				// still sets the table mark.
				Object containsMetaData = set.getObject(23);
				columnInfo.setContainsMetaData(containsMetaData != null ? Integer.valueOf(Utils.getAsInteger(containsMetaData)) : null);
				if (containsMetaData != null)
				{
					table.setMarkedAsMetaData(true);
				}
				// getInt yields 0 for SQL NULL, so wasNull tells "no configured type" apart from a
				// real type 0; only a set type reads length from column 25 and scale from column
				// 27.
				int type = set.getInt(24);
				if (!set.wasNull())
				{
					// is set
					columnInfo.setConfiguredColumnType(ColumnType.getInstance(type, set.getInt(25), set.getInt(27)));
				}

				columnInfo.setCompatibleColumnTypes(XMLUtils.parseColumnTypeArray(set.getString(26)));


				Column column = table.getColumn(name);
				if (column != null)
				{
					pkCount++;
					// A column that already has an info keeps it and the loaded one is dropped,
					// though the row was already counted in pkCount.
					if (column.getColumnInfo() != null)
					{
						continue;
					}
					column.setColumnInfo(columnInfo);
				}
				else
				{
					// Rows naming no column of the table are only traced, not deleted.
					Debug.trace(stringTable[10] + name + ""); //$NON-NLS-1$
				}
			}

			// The read resources are closed before the second pass, because createNewColumnInfo
			// and saveColumnInfo open their own connections; the finally block closes whatever
			// these helpers hand back.
			set = Utils.closeResultSet(set);
			statement = (PreparedStatement)Utils.closeStatement(statement);
			connection = (ITransactionConnection)Utils.closeConnection(connection);

			Iterator<Column> it = table.getColumns().iterator();
			while (it.hasNext())
			{
				Column column = (Column)it.next();
				if (column.getColumnInfo() != null) continue;

				// A new info counts as primary key only when no stored row matched any column and
				// the table has exactly one row-identifier primary-key column; for example, a
				// table with no stored infos and one key column gets a sequence.
				if (developerRepository != null)
				{
					// missing column infos can only be created when a developer repository is available
					createNewColumnInfo(column, pkCount == 0 && table.getPKColumnTypeRowIdentCount() == 1);
					// Saved right after creation, so the new row exists before the next column is
					// handled.
					saveColumnInfo(column);
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, including one from createNewColumnInfo or saveColumnInfo, reaches the
			// caller as RepositoryException, after the finally block has closed the read
			// resources.
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(set);
			Utils.closeStatement(statement);
			Utils.closeConnection(connection);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#removeColumnInfo(com.pritalia.j2db.persistence.Column)
	 */
	public void removeColumnInfo(Column column) throws RepositoryException
	{
		// Columns not in the database have no stored rows to delete, so nothing happens for them.
		if (!column.getExistInDB()) return;

		ITransactionConnection connection = null;
		Statement statement = null;
		try
		{
			ColumnInfo ci = column.getColumnInfo();
			if (ci != null)
			{
				// Both deletes run in one transaction on an unmanaged connection, so they commit
				// together or are rolled back together.
				connection = serverInternal.getUnmanagedConnection();
				connection.startTransaction();
				statement = connection.createStatement();
				// The info's id is appended to the SQL text. The in-memory info is removed only
				// after the commit, so a failed delete leaves the column's info in place.
				statement.execute(stringTable[33] + ci.getID());
				statement.execute(stringTable[32] + ci.getID());
				connection.commit();
				column.removeColumnInfo();
			}
		}
		catch (Exception e)
		{
			Utils.rollback(connection);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(statement);
			Utils.closeConnection(connection);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#removeAllColumnInfo(com.pritalia.j2db.persistence.Table)
	 */
	public void removeAllColumnInfo(Table table) throws RepositoryException
	{
		// Skips a null table, and the table whose name equals the first table entry.
		if (table == null || table.getName().equals(stringTable[0])) return;

		ITransactionConnection connection = null;
		PreparedStatement statement = null;
		try
		{
			connection = serverInternal.getUnmanagedConnection();
			connection.startTransaction();
			// Parameter 1 is the server name and parameter 2 is the table name, the reverse of the
			// order in loadAllColumnInfo.
			statement = connection.prepareStatement(stringTable[2] + "?" + stringTable[1] + "?"); //$NON-NLS-1$ //$NON-NLS-2$
			statement.setString(1, RepositoryHelper.limitSQLName(table.getServerName()));
			statement.setString(2, RepositoryHelper.limitSQLName(table.getName()));
			statement.execute();
			connection.commit();
		}
		catch (Exception e)
		{
			Utils.rollback(connection);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(statement);
			Utils.closeConnection(connection);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#columInfoSequenceOverriden(com.pritalia.j2db.persistence.Column)
	 */
	public void columInfoSequenceOverriden(Column column)
	{
		// this is a no op
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#updateAllColumnInfo(com.pritalia.j2db.persistence.Table)
	 */
	public synchronized void updateAllColumnInfo(Table table) throws RepositoryException
	{
		// The read lock is held over the walk of the columns and released in finally, even when a
		// save throws. The synchronized saveColumnInfo re-enters the same monitor.
		table.acquireReadLock();
		try
		{
			Iterator<Column> it = table.getColumns().iterator();
			while (it.hasNext())
			{
				Column column = (Column)it.next();
				saveColumnInfo(column);
			}
		}
		finally
		{
			table.releaseReadLock();
		}
	}

	public synchronized void saveColumnInfo(Column column) throws RepositoryException
	{
		saveColumnInfo(column, false);
	}

	public synchronized void saveColumnInfo(Column column, boolean forceSaveNow) throws RepositoryException
	{
		// Names of 50 or more characters are never saved: such a column returns here silently,
		// even when forceSaveNow is set.
		if (column.getName().length() >= 50) return;

		ColumnInfo columnInfo = column.getColumnInfo();
		// A column reaching here without an info is an error rather than a skip, unlike an
		// unchanged info.
		if (columnInfo == null)
		{
			throw new RepositoryException(stringTable[54] + column.getName() + stringTable[42] + column.getTable().getName() + stringTable[58]);
		}

		// An unchanged info is skipped unless forceSaveNow asks for a write anyway.
		if (!(columnInfo.isChanged() || forceSaveNow)) return;

		PreparedStatement statement = null;
		ITransactionConnection connection = null;
		try
		{
			// off00 is the index of the first of the three name parameters (server, table,
			// column); off0 is the base of the data fields. The update binds data at 1 to 23 and
			// the names at 24 to 26; the insert binds the names at 1 to 3, the id at 4 and the
			// data at 5 to 29.
			int off00, off0;
			connection = serverInternal.getUnmanagedConnection();
			connection.startTransaction();

			boolean infoStoredPersistently = columnInfo.isStoredPersistently();
			// forceSaveNow always takes the insert branch, even for an info that is already
			// stored.
			if (infoStoredPersistently && forceSaveNow == false)
			{
				StringBuilder sql = new StringBuilder();
				sql.append(stringTable[67]);
				sql.append(stringTable[56]);
				sql.append(stringTable[44]);
				sql.append(stringTable[63]);
				sql.append(stringTable[38]);
				sql.append(stringTable[43]);
				sql.append(stringTable[45]);
				sql.append(stringTable[40]);
				sql.append(stringTable[61]);
				sql.append(stringTable[66]);
				sql.append(stringTable[52]);
				sql.append(stringTable[41]);
				sql.append(stringTable[50]);
				sql.append(stringTable[62]);
				sql.append(stringTable[49]);
				sql.append(stringTable[37]);
				sql.append(stringTable[51]);
				sql.append(stringTable[68]);
				sql.append(stringTable[53]);
				sql.append(stringTable[36]);
				sql.append(stringTable[48]);
				sql.append(stringTable[60]);
				sql.append(stringTable[64]);
				sql.append(stringTable[57]);
				sql.append(stringTable[47]);
				statement = connection.prepareStatement(sql.toString());
				off00 = 24;
				off0 = 0;
			}
			else
			{
				StringBuilder sql = new StringBuilder();
				sql.append(stringTable[59]);
				sql.append(stringTable[55]);
				sql.append(stringTable[39]);
				sql.append(stringTable[46]);
				sql.append(stringTable[14]);
				sql.append(stringTable[28]);
				sql.append(stringTable[12]);
				sql.append(stringTable[8]);
				sql.append(stringTable[9]);
				sql.append(stringTable[13]);
				sql.append(stringTable[16]);
				sql.append(stringTable[19]);
				sql.append(stringTable[15]);
				sql.append(stringTable[26]);
				sql.append(stringTable[5]);
				sql.append(stringTable[11]);
				sql.append(stringTable[30]);
				sql.append(stringTable[23]);
				sql.append(stringTable[31]);
				sql.append(stringTable[22]);
				sql.append(stringTable[4]);
				sql.append(stringTable[21]);
				sql.append(stringTable[25]);
				sql.append(stringTable[24]);
				sql.append(stringTable[3]);
				sql.append(stringTable[17]);
				sql.append(stringTable[6]);
				sql.append(stringTable[29]);
				sql.append(stringTable[7]);
				sql.append(stringTable[18]);
				sql.append(stringTable[65]);
				statement = connection.prepareStatement(sql.toString());
				off00 = 1;
				off0 = 4;
			}

			// The name values pass through limitSQLName here as in the loads, so later lookups
			// find this row.
			statement.setString(off00, RepositoryHelper.limitSQLName(column.getTable().getServerName()));
			statement.setString(off00 + 1, RepositoryHelper.limitSQLName(column.getTable().getName()));
			statement.setString(off00 + 2, RepositoryHelper.limitSQLName(column.getName()));
			statement.setInt(off0 + 1, columnInfo.getAutoEnterType());
			statement.setInt(off0 + 2, columnInfo.getAutoEnterSubType());
			statement.setString(off0 + 3, columnInfo.getDefaultValue());
			statement.setString(off0 + 4, columnInfo.getLookupValue());
			statement.setString(off0 + 5, columnInfo.getTitleText());
			statement.setString(off0 + 6, columnInfo.getDescription());
			statement.setString(off0 + 7, columnInfo.getConverterProperties());
			statement.setString(off0 + 8, columnInfo.getConverterName());
			statement.setString(off0 + 9, columnInfo.getForeignType());
			statement.setString(off0 + 10, columnInfo.getValidatorProperties());
			statement.setString(off0 + 11, columnInfo.getValidatorName());
			statement.setInt(off0 + 12, columnInfo.getFlags());

			statement.setString(off0 + 13, columnInfo.getPreSequenceChars());
			statement.setString(off0 + 14, columnInfo.getPostSequenceChars());
			statement.setString(off0 + 15, columnInfo.getDatabaseSequenceName());

			statement.setString(off0 + 16, columnInfo.getDefaultFormat());
			statement.setString(off0 + 17, columnInfo.getElementTemplateProperties());
			statement.setString(off0 + 18, columnInfo.getDataProviderID());
			// A null containsMetaData is written as SQL NULL, which loadAllColumnInfo reads back
			// as null without marking the table.
			Integer cmod = columnInfo.getContainsMetaData();
			if (cmod != null)
			{
				statement.setInt(off0 + 19, cmod.intValue());
			}
			else
			{
				statement.setNull(off0 + 19, Types.INTEGER);
			}
			// The type comes from the column, not the info; its SQL type and length fill positions
			// off0+20 and off0+21.
			ColumnType type = column.getConfiguredColumnType();
			statement.setInt(off0 + 20, type.getSqlType());
			statement.setInt(off0 + 21, type.getLength());
			String compatibleTypesString = XMLUtils.serializeColumnTypeArray(columnInfo.getCompatibleColumnTypes());
			if (compatibleTypesString != null)
			{
				statement.setString(off0 + 22, compatibleTypesString);
			}
			else
			{
				statement.setNull(off0 + 22, Types.VARCHAR);
			}

			// Only the insert binds the id, next sequence and step size, and puts the scale at
			// off0+25. The update puts the scale at 23 and binds no sequence values, so an update
			// never writes the sequence counters.
			if (!infoStoredPersistently || forceSaveNow)
			{
				statement.setInt(off0, columnInfo.getID());

				statement.setLong(off0 + 23, columnInfo.getNextSequence());
				statement.setInt(off0 + 24, columnInfo.getSequenceStepSize());

				statement.setInt(off0 + 25, type.getScale());
			}
			else
			{
				statement.setInt(off0 + 23, type.getScale());
			}

			statement.execute();
			connection.commit();

			// A forced save leaves the info's stored/changed state as it was; only a normal save
			// flags it stored.
			if (forceSaveNow == false)
			{
				columnInfo.flagStored();
			}
		}
		catch (Exception e)
		{
			Utils.rollback(connection);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(statement);
			Utils.closeConnection(connection);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#createNewColumnInfo(com.pritalia.j2db.persistence.Column, boolean)
	 */
	public synchronized void createNewColumnInfo(Column column, boolean isPrimaryKey) throws RepositoryException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try
		{
			// test if would be stored already?
			connection = serverInternal.getConnection();
			// Only whether a row exists for server, table and column is used; no field of the row
			// is read.
			statement = connection.prepareStatement(stringTable[35]);
			statement.setString(1, RepositoryHelper.limitSQLName(column.getTable().getServerName()));
			statement.setString(2, RepositoryHelper.limitSQLName(column.getTable().getName()));
			statement.setString(3, RepositoryHelper.limitSQLName(column.getName()));
			rs = statement.executeQuery();
			boolean exists = rs.next();

			// Closed before loadAllColumnInfo, which opens a connection of its own.
			rs = Utils.closeResultSet(rs);
			statement = (PreparedStatement)Utils.closeStatement(statement);
			connection = Utils.closeConnection(connection);

			// one more load when already stored
			if (exists)
			{
				// The whole table is reloaded only for names under 50 characters, the same limit
				// below which saveColumnInfo writes.
				if (column.getName().length() < 50)
				{
					loadAllColumnInfo(column.getTable());
				}
			}

			// The reload may already have attached the stored info; a new one is built only when
			// the column still has none.
			if (column.getColumnInfo() == null)
			{
				// only create new column info if there really is none!

				int nextId = developerRepository.getNewElementID(null);
				// The id is a fresh element id from the developer repository, and false marks the
				// info as not loaded from a stored row.
				ColumnInfo columnInfo = new ColumnInfo(nextId, false);
				if (isPrimaryKey)
				{
					// primary key: start a sequence after the current maximum value
					Connection pkConn = null;
					Statement pkStatement = null;
					try
					{
						// A sequence is set up only for a column with a nonzero row-ident type,
						// sequence type -1 and data provider type 4 or 8; any other key column
						// keeps the defaults of a new info.
						if (column.getRowIdentType() != 0 && column.getSequenceType() == -1 && (column.getDataProviderType() == 4 || column.getDataProviderType() == 8))
						{
							long seq = 0l;
							// For a table not yet in the database, seq stays 0, so the next
							// sequence becomes 1.
							if (column.getTable().getExistInDB())
							{
								// Runs the aggregate select for this column on a raw connection of
								// the table's own server. A NULL result, as from an empty table,
								// leaves seq at 0.
								DatabaseServer ds = (DatabaseServer)serverInternal.getServerManager().getServer(column.getTable().getServerName(), false, true);
								String sqlSelect = ds.getSQLQuerySet(SQLGenerator.createAggregateSelect(1, column.getTable(), column), null, 0, -1, false).getSelect().getSql();
								pkConn = ds.getRawConnection();
								pkStatement = pkConn.createStatement();
								rs = pkStatement.executeQuery(sqlSelect);
								if (rs.next())
								{
									// read starting value 
									long res = rs.getLong(1);
									if (!rs.wasNull())
									{
										seq = res;
									}
								}
							}

							// For example, a read value of 41 gives a next sequence of 42 with
							// step size 1.
							columnInfo.setAutoEnterType(2);
							columnInfo.setAutoEnterSubType(0);
							columnInfo.setNextSequence(seq + 1);
							columnInfo.setSequenceStepSize(1);
						}
					}
					catch (SQLException ex)
					{
						// A SQLException is only logged, so the info is still created and
						// attached, without sequence settings.
						Debug.error(stringTable[34] + column.getName());
						Debug.error(ex);
					}
					finally
					{
						// rs is shared with the outer block, so closing it here leaves the outer
						// finally a second close on the same object.
						Utils.closeResultSet(rs);
						Utils.closeStatement(pkStatement);
						Utils.closeConnection(pkConn);
					}
				}
				// Flags are copied only for a column not yet in the database whose flags are
				// positive.
				if (!column.getExistInDB() && column.getFlags() > 0)
				{
					columnInfo.setFlags(column.getFlags());
				}

				column.setColumnInfo(columnInfo);
			}
		}
		catch (Exception e)
		{
			// Wraps every failure, including one from the reload or from getNewElementID, in
			// RepositoryException.
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(statement);
			Utils.closeConnection(connection);
		}
	}

	public boolean isHiddenInDeveloper(IServerInternal is, String tableName)
	{
		// Returns false for every server and table name.
		return false;
	}
	/**
	 * The SQL fragments and messages are used by fixed index throughout the class, so the order of
	 * the entries below must stay as it is.
	 */
	private static final String[] stringTable;

	static
	{
		// The array holds 69 entries, filled in index order by the sequence of assignments.
		String[] s = new String[69];
		int i = 0;
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		s[i++] = decode(""); //$NON-NLS-1$
		stringTable = s;
	}

	// strings are stored XOR-masked with a repeating five-character key
	private static String decode(String masked)
	{
		// Each character is XORed with a key chosen by its position modulo 5; for example, index 7
		// uses the same key as index 2. Applying the same masking again restores the input.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 113;
					break;
				case 1 :
					key = 114;
					break;
				case 2 :
					key = 95;
					break;
				case 3 :
					key = 95;
					break;
				default :
					key = 86;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
