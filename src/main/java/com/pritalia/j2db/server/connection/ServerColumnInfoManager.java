/*
 * Keeps per-column settings (auto-enter, sequence, defaults, converters, validators, flags,
 * configured type) in the database, using SQL text from a string table that is decoded when the
 * class loads. loadAllColumnInfo reads the rows for one table and attaches an info object to each
 * matching column; when a developer repository is present, it then creates and saves info for any
 * column still without one. saveColumnInfo writes one column in its own transaction on an
 * unmanaged connection, choosing between two statements with different parameter layouts.
 * createNewColumnInfo first checks whether a row exists and reloads the table if so; otherwise it
 * allocates a new id and may seed a sequence from an aggregate query on the table. The removal
 * methods run statements keyed by info id, or by server name and table name.
 */
package com.pritalia.j2db.server.connection;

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

/**
 * server supplies every connection. developerRepository being null stops loadAllColumnInfo from
 * creating info for uncovered columns.
 */
public class ServerColumnInfoManager implements IColumnInfoManager
{
	private final IServerInternal server;
	private final IDeveloperRepository developerRepository;

	public ServerColumnInfoManager(IServerInternal server, IDeveloperRepository developerRepository)
	{
		this.server = server;
		this.developerRepository = developerRepository;
	}

	@Override
	public void loadAllColumnInfo(Table table) throws RepositoryException
	{
		ITransactionConnection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append(strings[66]); 
			sql.append(strings[21]);
			sql.append(strings[23]);
			sql.append(strings[60]);
			sql.append(strings[4]);
			sql.append(strings[36]);
			sql.append(strings[27]);
			sql.append(strings[50]);
			sql.append(strings[6]);
			sql.append(strings[53]);
			sql.append(strings[29]);
			sql.append(strings[40]);
			sql.append(strings[57]);
			sql.append(strings[22]);
			sql.append(strings[32]);
			sql.append(strings[33]);
			sql.append(strings[7]);
			sql.append(strings[14]);
			sql.append(strings[38]);
			sql.append(strings[43]);
			sql.append(strings[42]);
			sql.append(strings[48]);
			sql.append(strings[20]);
			sql.append(strings[12]);
			sql.append(strings[28]);
			sql.append(strings[11]);
			sql.append(strings[3]); 
			sql.append(strings[65]);

			connection = server.getConnection();
			ps = connection.prepareStatement(sql.toString());
			// The table name is bound as parameter 1 and the server name as parameter 2.
			ps.setString(1, RepositoryHelper.limitSQLName(table.getName()));
			ps.setString(2, RepositoryHelper.limitSQLName(table.getServerName()));
			rs = ps.executeQuery();
			int columncount = 0;
			while (true)
			{
				if (!rs.next()) break;
				String columnName = rs.getString(1);
				if (columnName != null)
				{
					columnName = columnName.trim();
				}
				ColumnInfo info;
				// Result column 2 becomes the info id. Columns 3 to 23 fill the plain settings,
				// 24, 25 and 27 build the configured type, and 26 holds the serialized compatible
				// types.
				info = new ColumnInfo(rs.getInt(2), true);

				info.setAutoEnterType(rs.getInt(3));
				info.setAutoEnterSubType(rs.getInt(4));
				info.setPreSequenceChars(rs.getString(5));
				info.setPostSequenceChars(rs.getString(6));
				info.setNextSequence(rs.getLong(7));
				info.setSequenceStepSize(rs.getInt(8));
				info.setDefaultValue(rs.getString(9));
				info.setLookupValue(rs.getString(10));
				info.setTitleText(rs.getString(11));
				info.setDescription(rs.getString(12));
				info.setConverterProperties(rs.getString(13));
				info.setConverterName(rs.getString(14));
				info.setForeignType(rs.getString(15));
				info.setValidatorProperties(rs.getString(16));
				info.setValidatorName(rs.getString(17));
				info.setFlags(rs.getInt(18));
				info.setDatabaseSequenceName(rs.getString(19));
				info.setDefaultFormat(rs.getString(20));
				info.setElementTemplateProperties(rs.getString(21));
				info.setDataProviderID(rs.getString(22));
				Object contains_metadata = rs.getObject(23);
				info.setContainsMetaData(contains_metadata != null ? Integer.valueOf(Utils.getAsInteger(contains_metadata)) : null);
				// Any row with a non-null column 23 marks the whole table as metadata.
				if (contains_metadata != null)
				{
					table.setMarkedAsMetaData(true);
				}
				int typeNr = rs.getInt(24);
				// getInt returns 0 for SQL NULL, so wasNull is what separates "no configured type"
				// from type 0.
				if (!rs.wasNull())
				{
					info.setConfiguredColumnType(ColumnType.getInstance(typeNr, rs.getInt(25), rs.getInt(27)));
				}
				info.setCompatibleColumnTypes(XMLUtils.parseColumnTypeArray(rs.getString(26)));

				Column column = table.getColumn(columnName);
				if (column != null)
				{
					// Counts every row that matches a column, including columns whose info was
					// already set and is kept as it is.
					columncount++;

					// do not overwrite the column info  we previously loaded
					if (column.getColumnInfo() == null)
					{
						column.setColumnInfo(info);
					}
				}
				else
				{
					// Rows for names the table no longer has are traced and skipped.
					Debug.trace(strings[64] + columnName + ""); 
				}
			}
			// The read resources are closed here, before the saves below open their own
			// connections; the finally block repeats the close for the error path.
			rs = Utils.closeResultSet(rs);
			ps = (PreparedStatement)Utils.closeStatement(ps);
			connection = (ITransactionConnection)Utils.closeConnection(connection);

			final boolean updateColumnInfo = developerRepository != null;
			Iterator<Column> e = table.getColumns().iterator();
			while (e.hasNext())
			{
				Column column = e.next();
				if (column.getColumnInfo() == null && updateColumnInfo)
				{
					// A row identifier sequence is requested only when no stored row matched any
					// column and the table has exactly one row-ident primary key column, for
					// example a table with a single key column and no saved settings yet.
					createNewColumnInfo(column, columncount == 0 && table.getPKColumnTypeRowIdentCount() == 1);
					saveColumnInfo(column);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including one from create or save, reaches the caller as a
			// RepositoryException.
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}

	@Override
	public void removeColumnInfo(Column column) throws RepositoryException
	{
		// Columns not yet in the database have nothing stored, so this returns at once.
		if (!column.getExistInDB()) return;

		ITransactionConnection connection = null;
		Statement st = null;
		try
		{
			ColumnInfo info = column.getColumnInfo();
			if (info != null)
			{
				connection = server.getUnmanagedConnection();
				connection.startTransaction();
				st = connection.createStatement();
				// Both statements append the info id to a fixed prefix and run in one transaction.
				// The info is detached from the column only after the commit succeeds.
				StringBuilder sql = new StringBuilder(strings[62]); 
				sql.append(info.getID());
				st.execute(sql.toString());
				sql = new StringBuilder(strings[63]); 
				sql.append(info.getID());
				st.execute(sql.toString());
				connection.commit();
				column.removeColumnInfo();
			}
		}
		catch (Exception e)
		{
			// Rolls back both statements together before wrapping the error.
			Utils.rollback(connection);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(st);
			Utils.closeConnection(connection);
		}
	}

	@Override
	public void removeAllColumnInfo(Table table) throws RepositoryException
	{
		// A null table and one table name from the string table are skipped without touching the
		// database.
		if (table == null || table.getName().equals(strings[1])) //$NON-NLS-1$
		{
			return;
		}
		ITransactionConnection connection = null;
		PreparedStatement st = null;
		try
		{
			connection = server.getUnmanagedConnection();
			connection.startTransaction();
			StringBuilder sql = new StringBuilder(strings[2]); 
			sql.append("?");
			sql.append(strings[0]); 
			sql.append("?");
			st = connection.prepareStatement(sql.toString());
			// The server name is bound first and the table name second, the reverse of the order
			// used in loadAllColumnInfo.
			st.setString(1, RepositoryHelper.limitSQLName(table.getServerName()));
			st.setString(2, RepositoryHelper.limitSQLName(table.getName()));
			st.execute();
			connection.commit();
		}
		catch (Exception e)
		{
			Utils.rollback(connection);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(st);
			Utils.closeConnection(connection);
		}
	}

	@Override
	public synchronized void updateAllColumnInfo(Table table) throws RepositoryException
	{
		// The table's read lock is held while iterating and released in finally, even when a save
		// throws.
		table.acquireReadLock();
		try
		{
			Iterator<Column> e = table.getColumns().iterator();
			while (e.hasNext())
			{
				// Only columns whose info is marked changed are written; the others return early.
				saveColumnInfo(e.next());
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

	public synchronized void saveColumnInfo(Column column, boolean isnewcolumn) throws RepositoryException
	{
		// Names of 50 or more characters are skipped silently. The same limit gates the reload in
		// createNewColumnInfo.
		if (column.getName().length() >= 50) return;

		ColumnInfo info = column.getColumnInfo();
		if (info == null)
		{
			// A column without info is a caller error and is reported with the column and table
			// names.
			throw new RepositoryException(strings[25] + column.getName() + strings[49] + column.getTable().getName() + strings[55]); 
		}

		// only save when a column is marked as changed, or it's a new one
		if (!info.isChanged() && !isnewcolumn) return;

		PreparedStatement ps = null;
		ITransactionConnection connection = null;
		try
		{
			connection = server.getUnmanagedConnection();
			int parameterIndex;
			int index;
			connection.startTransaction();
			boolean storedPersistently = info.isStoredPersistently();
			// Stored, non-new info uses the first statement: settings at parameters 1 to 22, scale
			// at 23, and server, table and column at 24 to 26. Every other case uses the second
			// statement: the key at 1 to 3, the id at 4, settings at 5 to 26, then next sequence
			// 27, step 28 and scale 29.
			if (storedPersistently && !isnewcolumn)
			{
				StringBuilder sql = new StringBuilder();
				sql.append(strings[58]);
				sql.append(strings[59]);
				sql.append(strings[56]);
				sql.append(strings[37]);
				sql.append(strings[35]);
				sql.append(strings[16]);
				sql.append(strings[13]);
				sql.append(strings[10]);
				sql.append(strings[51]);
				sql.append(strings[26]);
				sql.append(strings[41]);
				sql.append(strings[19]);
				sql.append(strings[34]);
				sql.append(strings[52]);
				sql.append(strings[31]);
				sql.append(strings[44]);
				sql.append(strings[61]);
				sql.append(strings[15]);
				sql.append(strings[45]);
				sql.append(strings[54]);
				sql.append(strings[8]);
				sql.append(strings[47]);
				sql.append(strings[18]);
				sql.append(strings[24]);
				sql.append(strings[5]);

				ps = connection.prepareStatement(sql.toString());
				// parameterIndex 24 with index 0 puts the key after the 23 value parameters.
				parameterIndex = 24;
				index = 0;
			}
			else
			{
				StringBuilder sql = new StringBuilder();
				sql.append(strings[9]);
				sql.append(strings[30]);
				sql.append(strings[17]);
				sql.append(strings[39]);
				sql.append(strings[21]);
				sql.append(strings[23]);
				sql.append(strings[60]);
				sql.append(strings[6]);
				sql.append(strings[53]);
				sql.append(strings[29]);
				sql.append(strings[40]);
				sql.append(strings[57]);
				sql.append(strings[22]);
				sql.append(strings[32]);
				sql.append(strings[33]);
				sql.append(strings[7]);
				sql.append(strings[14]);
				sql.append(strings[4]);
				sql.append(strings[36]);
				sql.append(strings[38]);
				sql.append(strings[43]);
				sql.append(strings[42]);
				sql.append(strings[48]);
				sql.append(strings[20]);
				sql.append(strings[12]);
				sql.append(strings[28]);
				sql.append(strings[11]);
				sql.append(strings[27]);
				sql.append(strings[50]);
				sql.append(strings[3]);
				sql.append(strings[46]);

				ps = connection.prepareStatement(sql.toString());
				// parameterIndex 1 with index 4 puts the key first and leaves parameter 4 for the
				// id, set below.
				parameterIndex = 1;
				index = 4;
			}
			ps.setString(parameterIndex++, RepositoryHelper.limitSQLName(column.getTable().getServerName()));
			ps.setString(parameterIndex++, RepositoryHelper.limitSQLName(column.getTable().getName()));
			ps.setString(parameterIndex++, RepositoryHelper.limitSQLName(column.getName()));

			ps.setInt(index + 1, info.getAutoEnterType());
			ps.setInt(index + 2, info.getAutoEnterSubType());
			ps.setString(index + 3, info.getDefaultValue());
			ps.setString(index + 4, info.getLookupValue());
			ps.setString(index + 5, info.getTitleText());
			ps.setString(index + 6, info.getDescription());
			ps.setString(index + 7, info.getConverterProperties());
			ps.setString(index + 8, info.getConverterName());
			ps.setString(index + 9, info.getForeignType());
			ps.setString(index + 10, info.getValidatorProperties());
			ps.setString(index + 11, info.getValidatorName());
			ps.setInt(index + 12, info.getFlags());

			ps.setString(index + 13, info.getPreSequenceChars());
			ps.setString(index + 14, info.getPostSequenceChars());
			ps.setString(index + 15, info.getDatabaseSequenceName());
			ps.setString(index + 16, info.getDefaultFormat());
			ps.setString(index + 17, info.getElementTemplateProperties());
			ps.setString(index + 18, info.getDataProviderID());

			// A missing metadata marker is written as SQL NULL instead of a number.
			if (info.getContainsMetaData() != null) ps.setInt(index + 19, info.getContainsMetaData().intValue());
			else ps.setNull(index + 19, Types.INTEGER);

			// Type, length and scale come from the column's configured type, not from the info.
			ColumnType columnType = column.getConfiguredColumnType();
			ps.setInt(index + 20, columnType.getSqlType());
			ps.setInt(index + 21, columnType.getLength());

			String compatibleColumnTypes = XMLUtils.serializeColumnTypeArray(info.getCompatibleColumnTypes());
			if (compatibleColumnTypes != null) ps.setString(index + 22, compatibleColumnTypes);
			else ps.setNull(index + 22, Types.VARCHAR);

			if (storedPersistently && !isnewcolumn)
			{
				ps.setInt(index + 23, columnType.getScale());
			}
			else
			{
				ps.setInt(index, info.getID());
				// Only this statement writes the sequence counter and step; the first statement
				// leaves them untouched.
				ps.setLong(index + 23, info.getNextSequence());
				ps.setInt(index + 24, info.getSequenceStepSize());
				ps.setInt(index + 25, columnType.getScale());
			}
			ps.execute();
			connection.commit();
			// Only an existing column's info is flagged stored; a new column's info is left as it
			// is.
			if (!isnewcolumn) info.flagStored();
		}
		catch (Exception e)
		{
			// Any failure rolls back the single statement and is wrapped.
			Utils.rollback(connection);
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}

	@Override
	public synchronized void createNewColumnInfo(Column column, boolean generate_row_identifier) throws RepositoryException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// first check if the column info exists in the repository
			connection = server.getConnection();

			// Looks up a stored row by server, table and column name; any returned row counts as
			// existing.
			ps = connection.prepareStatement(strings[67]);
			ps.setString(1, RepositoryHelper.limitSQLName(column.getTable().getServerName()));
			ps.setString(2, RepositoryHelper.limitSQLName(column.getTable().getName()));
			ps.setString(3, RepositoryHelper.limitSQLName(column.getName()));
			rs = ps.executeQuery();
			boolean column_info_exists = rs.next();
			rs = Utils.closeResultSet(rs);
			ps = (PreparedStatement)Utils.closeStatement(ps);
			// Closed before loadAllColumnInfo, which opens its own connection.
			connection = Utils.closeConnection(connection);

			// if it exists, load all columnInfo of the whole table
			if (column_info_exists && column.getName().length() < 50)
			{
				loadAllColumnInfo(column.getTable());
			}

			// if we do not have one now after our reloading (or if we did not load), create a new one
			if (column.getColumnInfo() == null)
			{
				// A fresh id comes from the developer repository, and the info is built with false
				// as its second argument, unlike loaded rows.
				int id = developerRepository.getNewElementID(null);
				ColumnInfo info = new ColumnInfo(id, false);

				if (generate_row_identifier)
				{
					Connection locconnection = null;
					Statement st = null;
					try
					{
						// Seeding happens only for columns with a non-zero row ident type,
						// sequence type -1, and an INTEGER or DOUBLE data provider type.
						if (column.getRowIdentType() != 0 && column.getSequenceType() == -1 &&
							(column.getDataProviderType() == Types.INTEGER || column.getDataProviderType() == Types.DOUBLE))
						{
							long startid = 0;
							if (column.getTable().getExistInDB())
							{
								DatabaseServer databaseServer = (DatabaseServer)server.getServerManager().getServer(column.getTable().getServerName(), false, true);
								String startvaluesql = databaseServer
									.getSQLQuerySet(SQLGenerator.createAggregateSelect(1, column.getTable(), column), null, 0, -1, false).getSelect().getSql();
								locconnection = databaseServer.getRawConnection();
								st = locconnection.createStatement();
								// The aggregate select runs on a raw connection to the table's own
								// server.
								rs = st.executeQuery(startvaluesql);
								if (rs.next())
								{
									long l = rs.getLong(1);
									if (!rs.wasNull())
									{
										// If the query returns 41, the next sequence is 42. With
										// no row or a SQL NULL, startid stays 0 and numbering
										// starts at 1.
										startid = l;
									}
								}
							}
							info.setAutoEnterType(2);
							info.setAutoEnterSubType(0);
							info.setNextSequence(startid + 1);
							info.setSequenceStepSize(1);
						}
					}
					catch (SQLException e)
					{
						// A SQL error while seeding is only logged; the info is still created,
						// unseeded.
						Debug.error(strings[68] + column.getName()); 
						Debug.error(e);
					}
					finally
					{
						Utils.closeResultSet(rs);
						Utils.closeStatement(st);
						Utils.closeConnection(locconnection);
					}
				}
				// Flags are copied only for columns not yet in the database that have positive
				// flags.
				if (!column.getExistInDB() && column.getFlags() > 0)
				{
					info.setFlags(column.getFlags());
				}
				column.setColumnInfo(info);
			}
		}
		catch (Exception e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(ps);
			Utils.closeConnection(connection);
		}
	}

	@Override
	public boolean isHiddenInDeveloper(IServerInternal server, String tableName)
	{
		// Always reports not hidden, whatever the server or name.
		return false;
	}

	@Override
	public void columInfoSequenceOverriden(Column overrideColumn)
	{
	}

	/**
	 * Every SQL fragment and message this class uses, looked up by position.
	 */
	private static final String[] strings;

	// the string table is stored encoded and decoded when the class is loaded
	static
	{
		String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "" };
		// There are 69 slots, matching the encoded entries; the loop is bounded by the encoded
		// array.
		String[] decoded = new String[69];
		for (int index = 0; index < encoded.length; index++)
		{
			decoded[index] = decode(encoded[index]);
		}
		strings = decoded;
	}

	/**
	 * Same per-char XOR scheme as the other decoder, with different keys; for example, position 8
	 * gives 8 % 5 = 3 and key 118.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int position = 0;
		do
		{
			int key;
			switch (position % 5)
			{
				case 0 :
					key = 28;
					break;
				case 1 :
					key = 46;
					break;
				case 2 :
					key = 70;
					break;
				case 3 :
					key = 118;
					break;
				default :
					key = 121;
					break;
			}
			chars[position] = (char)(chars[position] ^ key);
			position++;
		}
		while (position < chars.length);
		return new String(chars).intern();
	}
}
