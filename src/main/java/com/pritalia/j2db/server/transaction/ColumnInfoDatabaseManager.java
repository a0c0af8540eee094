/*
 * Keeps per-column ColumnInfo records for a Table in step with rows in a repository database
 * reached through the server's connections. loadAllColumnInfo reads the stored rows for a table,
 * attaches each to its matching Column, and then, for columns still without info, calls
 * createNewColumnInfo followed by saveColumnInfo. saveColumnInfo binds the same values to one of
 * two statements, chosen by whether the info is already stored persistently. createNewColumnInfo
 * checks for an existing row and reloads the table if one is found; otherwise it builds fresh info
 * under a new element ID and may seed a sequence from the table's current maximum key. All SQL
 * text and messages come from the shared strings table, and the synchronized methods share this
 * instance's lock.
 */
package com.pritalia.j2db.server.transaction;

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

public class ColumnInfoDatabaseManager implements IColumnInfoManager
{
	/**
	 * Supplies both managed connections (getConnection), used for reads, and unmanaged ones
	 * (getUnmanagedConnection), on which writes run in explicit transactions.
	 */
	private final IServerInternal server;
	/**
	 * Source of new element IDs in createNewColumnInfo; when null, loadAllColumnInfo leaves
	 * columns that have no stored info without any.
	 */
	private final IDeveloperRepository developerRepository;


	public ColumnInfoDatabaseManager(IServerInternal server, IDeveloperRepository developerRepository)
	{
		this.server = server;
		this.developerRepository = developerRepository;

	}

	/*
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#loadAllColumnInfo( com.pritalia.j2db.persistence.Table)
	 */
	@Override
	public void loadAllColumnInfo(Table property) throws RepositoryException
	{
		ITransactionConnection con = null;
		PreparedStatement statement = null;
		ResultSet set = null;
		try
		{
			// The query is the concatenation of these string-table entries in exactly this order;
			// it takes two parameters, table name first and server name second, and its result
			// columns are read by position 1 to 27 below.
			StringBuilder columnInfoQuery = new StringBuilder();
			columnInfoQuery.append(strings[13]);
			columnInfoQuery.append(strings[2]);
			columnInfoQuery.append(strings[17]);
			columnInfoQuery.append(strings[27]);
			columnInfoQuery.append(strings[11]);
			columnInfoQuery.append(strings[1]);
			columnInfoQuery.append(strings[7]);
			columnInfoQuery.append(strings[8]);
			columnInfoQuery.append(strings[16]);
			columnInfoQuery.append(strings[14]);
			columnInfoQuery.append(strings[18]);
			columnInfoQuery.append(strings[24]);
			columnInfoQuery.append(strings[10]);
			columnInfoQuery.append(strings[4]);
			columnInfoQuery.append(strings[6]);
			columnInfoQuery.append(strings[23]);
			columnInfoQuery.append(strings[21]);
			columnInfoQuery.append(strings[3]);
			columnInfoQuery.append(strings[25]);
			columnInfoQuery.append(strings[0]);
			columnInfoQuery.append(strings[28]);
			columnInfoQuery.append(strings[20]);
			columnInfoQuery.append(strings[22]);
			columnInfoQuery.append(strings[12]);
			columnInfoQuery.append(strings[5]);
			columnInfoQuery.append(strings[19]);
			columnInfoQuery.append(strings[9]);
			columnInfoQuery.append(strings[15]);

			con = server.getConnection();

			statement = con.prepareStatement(columnInfoQuery.toString());
			// Names pass through limitSQLName before every lookup in this class, so they match the
			// form in which saveColumnInfo stored them.
			statement.setString(1, RepositoryHelper.limitSQLName(property.getName()));
			statement.setString(2, RepositoryHelper.limitSQLName(property.getServerName()));
			set = statement.executeQuery();

			// Counts only rows whose name matched a column of the table; zero means no column had
			// stored info, which is one of the conditions for seeding a sequence later.
			int numberOfColumnsFound = 0;
			while (set.next())
			{
				String columnName = set.getString(1);
				// Trimmed before the getColumn lookup, so trailing spaces in the stored value do
				// not prevent a match.
				if (columnName != null) columnName = columnName.trim();
				// Column 2 is the info's ID; the second argument is true here, while
				// createNewColumnInfo passes false for info that has no row yet.
				ColumnInfo data = new ColumnInfo(set.getInt(2), true);
				data.setAutoEnterType(set.getInt(3));
				data.setAutoEnterSubType(set.getInt(4));
				data.setPreSequenceChars(set.getString(5));
				data.setPostSequenceChars(set.getString(6));
				data.setNextSequence(set.getLong(7));
				data.setSequenceStepSize(set.getInt(8));
				data.setDefaultValue(set.getString(9));
				data.setLookupValue(set.getString(10));
				data.setTitleText(set.getString(11));
				data.setDescription(set.getString(12));
				data.setConverterProperties(set.getString(13));
				data.setConverterName(set.getString(14));
				data.setForeignType(set.getString(15));
				data.setValidatorProperties(set.getString(16));
				data.setValidatorName(set.getString(17));
				data.setFlags(set.getInt(18));
				data.setDatabaseSequenceName(set.getString(19));

				data.setDefaultFormat(set.getString(20));

				String elementTempl = set.getString(21);
				data.setElementTemplateProperties(elementTempl);

				data.setDataProviderID(set.getString(22));

				// Read as an object so a SQL NULL stays null instead of becoming 0; any non-null
				// value, including 0, marks the whole table as metadata.
				Object containsMetaData = set.getObject(23);
				data.setContainsMetaData(containsMetaData != null ? Integer.valueOf(Utils.getAsInteger(containsMetaData)) : null);
				if (containsMetaData != null)
				{
					property.setMarkedAsMetaData(true);
				}

				// getInt returns 0 for NULL, so wasNull decides whether a configured type exists;
				// length and scale (columns 25 and 27) are only read in that case, while column 26
				// holds the compatible types.
				int configuredColumnTypeSqlType = set.getInt(24);
				if (!set.wasNull()) data.setConfiguredColumnType(ColumnType.getInstance(configuredColumnTypeSqlType, set.getInt(25), set.getInt(27)));

				data.setCompatibleColumnTypes(XMLUtils.parseColumnTypeArray(set.getString(26)));

				// Rows naming no column of the table are only traced. Info already attached to a
				// column is never replaced, so for duplicate names the first row wins.
				Column c = property.getColumn(columnName);
				if (c == null)
				{
					Debug.trace(strings[26] + columnName + "");
				}
				else
				{
					numberOfColumnsFound++;
					if (c.getColumnInfo() == null)
					{
						c.setColumnInfo(data);
					}
				}
			}
			// Closed here, before createNewColumnInfo and saveColumnInfo open connections of their
			// own; the returned values replace the variables before the finally block closes them
			// again.
			set = Utils.closeResultSet(set);
			statement = (PreparedStatement)Utils.closeStatement(statement);
			con = (ITransactionConnection)Utils.closeConnection(con);

			// columns which do not have a data structure are created
			Iterator<Column> it = property.getColumns().iterator();
			while (it.hasNext())
			{
				Column c = it.next();
				if ((c.getColumnInfo() == null) && (developerRepository != null))
				{
					// firstColumn is true only when no stored row matched and the table has
					// exactly one row-identifier PK column; for example, a new table with a single
					// id column qualifies, one with a two-column key does not.
					createNewColumnInfo(c, numberOfColumnsFound == 0 && property.getPKColumnTypeRowIdentCount() == 1);
					// Saved immediately, so the next load finds a row instead of creating the info
					// again.
					saveColumnInfo(c);
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, SQL or otherwise, reaches the caller as a RepositoryException.
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(set);
			Utils.closeStatement(statement);
			Utils.closeConnection(con);
		}
	}

	/*
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#removeColumnInfo( com.pritalia.j2db.persistence.Column)
	 */
	@Override
	public void removeColumnInfo(Column c) throws RepositoryException
	{

		// A column not present in the database has no stored info to delete.
		if (c.getExistInDB() == false) return;

		ITransactionConnection con = null;
		Statement statement = null;

		try
		{
			ColumnInfo data = c.getColumnInfo();

			if (data != null)
			{
				// Both deletes run in one explicit transaction, so they commit together or are
				// rolled back together.
				con = server.getUnmanagedConnection();
				con.startTransaction();
				statement = con.createStatement();

				// Both statements are keyed by the same integer info ID, which is appended to the
				// SQL text directly.
				statement.execute(strings[67] + data.getID());
				statement.execute(strings[68] + data.getID());

				con.commit();

				// The in-memory info is dropped only after the commit succeeds; on failure the
				// column keeps it.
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
			Utils.closeStatement(statement);
			Utils.closeConnection(con);
		}
	}

	@Override
	public void removeAllColumnInfo(Table table) throws RepositoryException
	{
		// A null table, or one whose name equals this string-table entry, is skipped without
		// touching the database.
		if (table == null || table.getName().equals(strings[29])) return;
		ITransactionConnection connection = null;
		PreparedStatement st = null;
		try
		{
			connection = server.getUnmanagedConnection();
			connection.startTransaction();
			// Unlike the load query, this statement binds the server name first and the table name
			// second.
			st = connection.prepareStatement(strings[30] + "?" + strings[31] + "?");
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


	/*
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#updateAllColumnInfo( com.pritalia.j2db.persistence.Table)
	 */
	@Override
	public synchronized void updateAllColumnInfo(Table property) throws RepositoryException
	{
		// The read lock is held for the whole loop; each column is saved in its own transaction,
		// so a failure part-way leaves the earlier columns already written.
		property.acquireReadLock();
		try
		{
			// the column info of every column is saved
			Iterator<Column> it = property.getColumns().iterator();
			while (it.hasNext())
			{
				Column c = it.next();
				saveColumnInfo(c);
			}
		}
		finally
		{
			property.releaseReadLock();
		}
	}



	/**
	 * Same as saveColumnInfo(c, false): unchanged info is skipped and stored info is flagged after
	 * a successful write.
	 */
	public synchronized void saveColumnInfo(Column c) throws RepositoryException
	{
		saveColumnInfo(c, false);
	}

	public synchronized void saveColumnInfo(Column c, boolean ignoreLock) throws RepositoryException
	{
		// Names of 50 or more characters are never written; createNewColumnInfo applies the same
		// limit before reloading.
		if (c.getName().length() >= 50)
		{
			return;
		}
		ColumnInfo columnInfo = c.getColumnInfo();
		if (columnInfo == null)
		{
			// Unlike loadAllColumnInfo, which creates missing info first, a missing info here is
			// an error.
			throw new RepositoryException(strings[39] + c.getName() + strings[51] + c.getTable().getName() + strings[53]);
		}
		// Unchanged info is skipped unless ignoreLock forces the write.
		if (columnInfo.isChanged() || ignoreLock)
		{
			PreparedStatement dataStatement = null;
			ITransactionConnection dataConnection = null;

			try
			{
				dataConnection = server.getUnmanagedConnection();
				dataConnection.startTransaction();

				int nameIndex;
				int i;
				// Stored info, unless ignoreLock is set, uses the first statement: 23 values at 1
				// to 23, then server, table and column names at 24 to 26. The other statement
				// takes the names at 1 to 3, the ID at 4, and values from 5 to 29.
				if (columnInfo.isStoredPersistently() && ignoreLock == false)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(strings[55]);
					sb.append(strings[60]);
					sb.append(strings[38]);
					sb.append(strings[54]);
					sb.append(strings[48]);
					sb.append(strings[36]);
					sb.append(strings[49]);
					sb.append(strings[50]);
					sb.append(strings[44]);
					sb.append(strings[41]);
					sb.append(strings[52]);
					sb.append(strings[45]);
					sb.append(strings[40]);
					sb.append(strings[62]);
					sb.append(strings[35]);
					sb.append(strings[66]);
					sb.append(strings[34]);
					sb.append(strings[57]);
					sb.append(strings[47]);
					sb.append(strings[65]);
					sb.append(strings[63]);
					sb.append(strings[58]);
					sb.append(strings[42]);
					sb.append(strings[56]);
					sb.append(strings[64]);
					dataStatement = dataConnection.prepareStatement(sb.toString());
					// the name parameters follow the value parameters
					nameIndex = 24;
					i = 1;
				}
				else
				{
					StringBuilder sb = new StringBuilder();
					sb.append(strings[37]);
					sb.append(strings[43]);
					sb.append(strings[59]);
					sb.append(strings[46]);
					sb.append(strings[2]);
					sb.append(strings[17]);
					sb.append(strings[27]);
					sb.append(strings[16]);
					sb.append(strings[14]);
					sb.append(strings[18]);
					sb.append(strings[24]);
					sb.append(strings[10]);
					sb.append(strings[4]);
					sb.append(strings[6]);
					sb.append(strings[23]);
					sb.append(strings[21]);
					sb.append(strings[3]);
					sb.append(strings[11]);
					sb.append(strings[1]);
					sb.append(strings[25]);
					sb.append(strings[0]);
					sb.append(strings[28]);
					sb.append(strings[20]);
					sb.append(strings[22]);
					sb.append(strings[12]);
					sb.append(strings[5]);
					sb.append(strings[19]);
					sb.append(strings[7]);
					sb.append(strings[8]);
					sb.append(strings[9]);
					sb.append(strings[61]);
					dataStatement = dataConnection.prepareStatement(sb.toString());
					// the name parameters come first, followed by the id
					nameIndex = 1;
					i = 5;
				}

				// The three name parameters share one binding order for both statements; only
				// their starting index differs.
				dataStatement.setString(nameIndex, RepositoryHelper.limitSQLName(c.getTable().getServerName()));
				dataStatement.setString(nameIndex + 1, RepositoryHelper.limitSQLName(c.getTable().getName()));
				dataStatement.setString(nameIndex + 2, RepositoryHelper.limitSQLName(c.getName()));

				dataStatement.setInt(i++, columnInfo.getAutoEnterType());
				dataStatement.setInt(i++, columnInfo.getAutoEnterSubType());
				dataStatement.setString(i++, columnInfo.getDefaultValue());
				dataStatement.setString(i++, columnInfo.getLookupValue());
				dataStatement.setString(i++, columnInfo.getTitleText());
				dataStatement.setString(i++, columnInfo.getDescription());
				dataStatement.setString(i++, columnInfo.getConverterProperties());
				dataStatement.setString(i++, columnInfo.getConverterName());
				dataStatement.setString(i++, columnInfo.getForeignType());
				dataStatement.setString(i++, columnInfo.getValidatorProperties());
				dataStatement.setString(i++, columnInfo.getValidatorName());
				dataStatement.setInt(i++, columnInfo.getFlags());
				dataStatement.setString(i++, columnInfo.getPreSequenceChars());
				dataStatement.setString(i++, columnInfo.getPostSequenceChars());
				dataStatement.setString(i++, columnInfo.getDatabaseSequenceName());
				dataStatement.setString(i++, columnInfo.getDefaultFormat());
				dataStatement.setString(i++, columnInfo.getElementTemplateProperties());
				dataStatement.setString(i++, columnInfo.getDataProviderID());
				// A null containsMetaData is stored as SQL NULL, which loadAllColumnInfo reads
				// back as null; i advances once after either branch.
				if (columnInfo.getContainsMetaData() != null)
				{
					dataStatement.setInt(i, columnInfo.getContainsMetaData().intValue());
				}
				else
				{
					dataStatement.setNull(i, Types.INTEGER);
				}
				i++;
				// The configured type comes from the Column, not from the ColumnInfo.
				dataStatement.setInt(i++, c.getConfiguredColumnType().getSqlType());
				dataStatement.setInt(i++, c.getConfiguredColumnType().getLength());

				// When serialization yields null, a VARCHAR NULL is bound so the parameter is
				// still set.
				String compatibleTypesString = XMLUtils.serializeColumnTypeArray(columnInfo.getCompatibleColumnTypes());
				if (compatibleTypesString != null)
				{
					dataStatement.setString(i++, compatibleTypesString);
				}
				else
				{
					dataStatement.setNull(i++, Types.VARCHAR);
				}

				// Only the second statement takes the ID, the next sequence and the step size; for
				// example it ends with sequence at 27, step at 28 and scale at 29, while the first
				// statement ends with scale at 23 and writes no sequence values.
				if (columnInfo.isStoredPersistently() == false || ignoreLock)
				{
					dataStatement.setInt(nameIndex + 3, columnInfo.getID());
					dataStatement.setLong(i++, columnInfo.getNextSequence());
					dataStatement.setInt(i++, columnInfo.getSequenceStepSize());
					dataStatement.setInt(i++, c.getConfiguredColumnType().getScale());
				}
				else
				{
					dataStatement.setInt(i++, c.getConfiguredColumnType().getScale());
				}

				dataStatement.execute();
				dataConnection.commit();
				// With ignoreLock the info is not flagged as stored after the commit.
				if (!ignoreLock)
				{
					columnInfo.flagStored();
				}
			}
			catch (Exception e)
			{
				Utils.rollback(dataConnection);
				throw new RepositoryException(e);
			}
			finally
			{
				Utils.closeStatement(dataStatement);
				Utils.closeConnection(dataConnection);
			}
		}
	}

	/*
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#createNewColumnInfo( com.pritalia.j2db.persistence.Column, boolean)
	 */
	@Override
	public synchronized void createNewColumnInfo(Column c, final boolean firstColumn) throws RepositoryException
	{
		Connection connection = null;
		PreparedStatement useExisting = null;
		ResultSet rs = null;
		try
		{
			connection = server.getConnection();
			// Checks whether a row already exists for this server, table and column, all three
			// limited the same way as in saveColumnInfo.
			useExisting = connection.prepareStatement(strings[32]);
			useExisting.setString(1, RepositoryHelper.limitSQLName(c.getTable().getServerName()));
			useExisting.setString(2, RepositoryHelper.limitSQLName(c.getTable().getName()));
			useExisting.setString(3, RepositoryHelper.limitSQLName(c.getName()));
			rs = useExisting.executeQuery();

			boolean exists = rs.next();
			rs = Utils.closeResultSet(rs);
			useExisting = (PreparedStatement)Utils.closeStatement(useExisting);
			// Closed before loadAllColumnInfo runs, since that method opens its own connection.
			connection = Utils.closeConnection(connection);

			// If a row exists, the whole table is reloaded, which can attach the stored info to
			// this column and can also create info for other columns of the table.
			if (exists && c.getName().length() < 50)
			{
				loadAllColumnInfo(c.getTable());
			}

			if (c.getColumnInfo() == null)
			{

				// Reached only when no stored info got attached; the new info gets a fresh ID from
				// the developer repository and is passed false, unlike loaded info.
				int newID = developerRepository.getNewElementID(null);
				ColumnInfo ci = new ColumnInfo(newID, false);

				if (firstColumn)
				{
					Connection aServerConnection = null;
					Statement theStmt = null;
					try
					{
						// row identifier column of integer (4) or number (8) type without a sequence
						if (c.getRowIdentType() != 0 && c.getSequenceType() == -1 &&
							(c.getDataProviderType() == 4 || c.getDataProviderType() == 8))
						{
							// the sequence starts after the current maximum value

							long start_value = 0;
							// For a table not yet in the database start_value stays 0, so the
							// sequence begins at 1.
							if (c.getTable().getExistInDB())
							{
								// The aggregate query is generated for the column through the
								// table's own server, and it runs on that server's transaction
								// connection rather than on the repository connection.
								DatabaseServer tmpServer = (DatabaseServer)server.getServerManager().getServer(c.getTable().getServerName(), false, true);
								//generate a MAX for the current PK value
								String sqlString = tmpServer.getSQLQuerySet(SQLGenerator.createAggregateSelect(1, c.getTable(), c), null, 0, -1,
									false).getSelect().getSql();
								aServerConnection = tmpServer.getTransactionConnection();

								theStmt = aServerConnection.createStatement();
								rs = theStmt.executeQuery(sqlString);
								if (rs.next())
								{
									// A NULL maximum, as on an empty table, leaves start_value at
									// 0; for example, a maximum of 41 gives a next sequence of 42.
									long lastValue = rs.getLong(1);
									if (!rs.wasNull())
									{
										start_value = lastValue;
									}
								}
							}

							ci.setAutoEnterType(2);
							ci.setAutoEnterSubType(0);
							ci.setNextSequence(start_value + 1);
							ci.setSequenceStepSize(1);
						}
					}
					catch (SQLException ex)
					{
						// SQL errors while seeding are only logged; the info is still created,
						// without the sequence settings if the failure came before them.
						Debug.error(strings[33] + c.getName());
						Debug.error(ex);
					}
					finally
					{
						// rs is reused for this query, so it is closed here and again in the outer
						// finally block.
						Utils.closeResultSet(rs);
						Utils.closeStatement(theStmt);
						Utils.closeConnection(aServerConnection);
					}
				}
				// Flags are copied only for columns not yet in the database that carry positive
				// flags.
				if (c.getExistInDB() == false && c.getFlags() > 0)
				{
					ci.setFlags(c.getFlags());
				}

				// Only attached in memory; writing it is left to the caller, as loadAllColumnInfo
				// does with saveColumnInfo.
				c.setColumnInfo(ci);
			}
		}
		catch (Exception e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			Utils.closeResultSet(rs);
			Utils.closeStatement(useExisting);
			Utils.closeConnection(connection);
		}
	}//end createNewColumnInfo


	/**
	 * @see com.pritalia.j2db.persistence.IColumnInfoManager#columInfoSequenceOverriden(com.pritalia.j2db.persistence.Column)
	 */
	@Override
	public void columInfoSequenceOverriden(Column column)
	{
		// do nothing
	}

	/**
	 * Returns false for every server and table name.
	 */
	@Override
	public boolean isHiddenInDeveloper(IServerInternal s, String tableName)
	{
		return false;
	}

	/**
	 * Holds the SQL fragments and messages looked up by index throughout this class; several
	 * entries are shared by the load query and the second save statement, so changing or
	 * reordering an entry affects both.
	 */
	private static final String[] strings = {
"u100mzJcp6gcfpza2vOXffZO7uzJwPgjKdfMIU0==", "vYCoO9XUQAyPiF0UPYfAJulvXqY/A8E9HMPoFV1==", "uv3VUQXTvO8Ke0unw+Ulyl3KgmL7o20T4tb1PVC==", "gMfyF9XUQAyPiF0UPYfAJulvXqY/A8E9HMPoT==", "ue6o+hXR4XcFeuoUuY1CTtoTtzkXyupvwMag0==", "u06TOwmeJvOUEpmbuqEYraioSiO3xEkMSF7==", "rJBBOVGvjgG7CJZ16D2zEKsyyiFklpNzzJ==", "vczvfGGkga5xh2yMIb/KfqmGXUZ4EfKIcZw/W==", "vfVhwe0UQ8MYGt6jcNkRf1WecU/Bt1pzO9Rs==", "UO4cwaUOxbmD3zwb9lfmLFJuyRAWxFTXeDU=", "vnfowVXK5i5GVisEinwh0BhP6ku5TeIaKhH2T==", "NSjGRNeblaWNSTn6YJAy5mawWXq57w7YXJUZ==", "sF9iaBlghy7oMHhNz9MIKjYEGS0WxC/dYNA=", "mmWJXqgJdR3nHMn/RjROGImvZcvaqX08l4nQg==", "INZJhFhqyv9XDzXXP7JFOrdfFfVIcJitgtQ=", "vOAJH5UPOhbAZUP2nzISgVEjHKacSIhN2eBBz==", "Qt3CybRgQeENfY2DO4L0vEw6NknwHT33Wjk=", "NLVYLDHjtzgYhWrXhhXJ4+qvoLvg5E0bLa6w==", "gmaR/89HjYyVVZA2+/60b1u5tokrYYj5yUF5z==", "Z7Kn1NXUm3RjZ1uhkDcQ7+0j79PEER5oUzM=", "vFx7BwV2T9nOBqEqO95572BKq6VQLjFY+grxy==", "ut68MtX/QTUy80fynfLDKxzkBvj8MxWcnSJh7==", "vcex1FhlnjjjdhEVNRMEoBHtrOuRKSOgHCm8v==", "uNRo+8jZbcRTnJcUWPQzzjLDXjappR1/KJyY/==", "vlGHZkmIwBtL9dI4xDYFGV0YrntWsgcw7Pwu9==", "xUanWTnYzl+O5n/wNssWZGnaGMNxmiB6B0o=", "m2Upp8XSRrRS29+OL+6R+08q5YFh55k509g=", "u9S5aDsfvakHJZ6U3s8S7xAD0ofwt5vIgHFn/==", "tx08ACGY/hYNZMoT9GRvxlOWVNBN2wDPvsM=", "mloMeDX7ViZ/XLzaU8irsFyzT6UqNhzxxuw=", "zfLakB2MORj9TvZ8XqLJTbobPeUa+oldZog=", "yNU18Nfuezzc9UyX7ep1vswJMHb7hWtlJc0=", "vJRDcW6W9UPlkgPncbNL6QQHo/j0rhyJ/cav2==", "vGyLfWVJRbYqEz1gO4kot87Xek6ZkkhmpGvKO==", "njjF5Z37JWHQB8mlXsm0h69imQoA4ae/iPc=", "Ndy5TUYuSMqt2lAsObqruIa9n/qK+hP81Ak=", "y14plFdK7ZcKL5Zz5z0kEcwLzV1Ru1X3ay0=", "oytjX2J/cCdF4C7EP1MTkFEHP/29qZ6lBtw=", "bejReNglkncwr6xV+DGm1M0qRBXI+PE5Qao=", "onxrFJLtEq8y2ZHVVUiDiahpPVGLVOHN56Y=", "neM+JPwj3RtaqaOARJD9YU0Nfbsi8lk1hII=", "JgFrwgwqarsCm+vSdKiBlCYThtY1ZaCgLQs=", "iBf7oxUd7DqKYGsN+oO0hgLZamUBS8ww+Qw=", "vYXu0VWN7pqSVMCbpHYv8YhKfHzzFcIiKzS06==", "y6GZf3hh3Jwj6FR/6Vsx64/XSqKFkYw3JoU=", "tMVm+fBO4MS7cRAI6rsGl/EOVYhTdwkMxjw=", "nVfqX9cPdAZgTqkkP99CKY16YMnqWdqbTSg=", "sLu/fszmwLcyNnTJ+5LsV6/ENB6HoKt/+ZY=", "uj3YmtZ37G4BDKXf4OTseSCBp5wfbsW7eUZz2==", "E6az/ixsqD09DjoPKvtVsuWqIZi4o8e2WoE6A==", "ugB6SVdCkyvPH8vw2ghPIpjhu/1lxU+cVw6o+==", "erxFSgWGPGUqwYkwhAM2QmR+CDkhvid9l8c=", "nVEn8dbNdBY1iWSGgJ9IYNEXdRqlVBGDe8Y=", "owmNbP9xUS060xAIoZ5wHIyLjWdvRWmh66A=", "oWFhGx8JBGTZLqUmQP/IYHGhLmJULzhIEuY=", "d+SK3AIVh03DD40PJRoxYQMcCoycPM67tcg=", "ySgXg8XbiDhIM5GfncBcoSVM0766bQiETaY=", "ZFKfLJm2qTHKTQvmBieSkv7NhM4u2ERkvvI=", "ZIsh1sF7V8iMD5rXANHZ4TxRlVOG4pNtN6s=", "YVbuyuRy1zwgR3LBRXVCs0d2pFw+6UOo04E0j==", "ufGK+Zdfkm1BVr5n8Y6PJNcputuYsaHyc6+k2==", "NTqid/ZuOxNXWyzwihAzaW44BcRX+vd/;WWMQ==", "tt051oLtSXEB2cGXXzgMT0skBIafNaRkFKRjb==", "hx55+UTahr3Rw3u108Fzj2kGlGiWjFh5QVsN++==", "tQRwVOCyBFV5+XoNUHL1PUCoDciVr6pEtN6RT==", "hR+ikAZYu3bhU/zw9RpnB00q+fBwfjT6HdU=" };
}
