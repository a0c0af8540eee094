/*
 * Holds a database table's in-memory model. Columns are kept by name in insertion order, with a
 * second index by data provider id. A list holds removed columns that still need to be dropped in
 * the database. Column changes and lookups synchronize on the instance. A separate read/write lock
 * is exposed for callers to guard longer work; holding it does not block the synchronized column
 * methods. The name is the normalized form of the sql name, and it feeds the default data source.
 */
package com.pritalia.j2db.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.pritalia.j2db.dataprocessing.SortColumn;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.keyword.Ident;

/**
 * A database table: its columns, row identity columns and sql name.
 */
public class Table implements ITable, Serializable
{
	/**
	 * getTableTypeAsString maps VIEW and ALIAS to their words and any other value, TABLE included,
	 * to "TABLE".
	 */
	public static final int TABLE = 0;
	public static final int VIEW = 1;
	public static final int ALIAS = 2;

	private final String serverName;
	private String sqlName;
	private String name;
	private String schema;
	private String catalog;
	private final int tableType;
	private boolean existInDB;
	private String dataSource;

	/**
	 * LinkedHashMap keeps insertion order, so getColumns, getColumnNames and the lookup scans
	 * follow the order columns were added.
	 */
	private final Map<String, Column> columns = new LinkedHashMap<String, Column>();
	/**
	 * Must stay in step with columns; addColumn, removeColumn and updateDataproviderIDsIfNeeded
	 * all update it.
	 */
	private final Map<String, Column> columnsByDataProviderID = new HashMap<String, Column>();
	/**
	 * Filled only by removeColumn. It is cleared by setExistInDB(true) and trimmed when addColumn
	 * re-adds a column.
	 */
	private final List<Column> deleteColumns = new ArrayList<Column>();

	/**
	 * volatile because isInitialized and setInitialized run without the monitor or the lock.
	 */
	private volatile boolean initialized;
	private boolean markedAsHiddenInDeveloper;
	private boolean markedAsMetaData;
	private List<SortColumn>[] indexes;

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public Table(String serverName, String sqlName, boolean existInDB, int tableType, String schema, String catalog)
	{
		this.serverName = serverName;
		this.sqlName = sqlName;
		// The normalized name, not the sql name, is used by toString and getDataSource.
		this.name = Ident.generateNormalizedNonReservedOSName(sqlName);
		this.existInDB = existInDB;
		this.tableType = tableType;
		this.schema = schema;
		this.catalog = catalog;
	}

	public static String getTableTypeAsString(int tableType)
	{
		switch (tableType)
		{
			case VIEW :
				return "VIEW";
			case ALIAS :
				return "ALIAS";
			default :
				return "TABLE";
		}
	}

	public String getName()
	{
		return name;
	}

	public String getSQLName()
	{
		return sqlName;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	/**
	 * Take over the sql name, schema and catalog as the database reports them.
	 */
	public void updateSqlnameCatalogAndSchema(String newSqlName, String newSchema, String newCatalog)
	{
		sqlName = newSqlName;
		// Recomputed here so name stays derived from the current sql name.
		name = Ident.generateNormalizedNonReservedOSName(newSqlName);
		schema = newSchema;
		catalog = newCatalog;
	}

	public String getDataSource()
	{
		if (dataSource != null) return dataSource;
		// Without an explicit data source, one is built from the server name and the normalized
		// name.
		return DataSourceUtils.createDBTableDataSource(serverName, name);
	}

	public void setDataSource(String dataSource)
	{
		this.dataSource = dataSource;
	}

	public int getTableType()
	{
		return tableType;
	}

	public boolean getExistInDB()
	{
		return existInDB;
	}

	public void setExistInDB(boolean existInDB)
	{
		this.existInDB = existInDB;
		// Once the table exists in the database, pending column drops are discarded.
		if (existInDB) deleteColumns.clear();
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}

	public void acquireReadLock()
	{
		lock.readLock().lock();
	}

	public void releaseReadLock()
	{
		lock.readLock().unlock();
	}

	public void acquireWriteLock()
	{
		lock.writeLock().lock();
	}

	public void releaseWriteLock()
	{
		lock.writeLock().unlock();
	}

	public boolean isMarkedAsHiddenInDeveloper()
	{
		return markedAsHiddenInDeveloper;
	}

	public void setMarkedAsHiddenInDeveloperInternal(boolean hidden)
	{
		markedAsHiddenInDeveloper = hidden;
	}

	public boolean isMarkedAsMetaData()
	{
		return markedAsMetaData;
	}

	public void setMarkedAsMetaData(boolean metaData)
	{
		markedAsMetaData = metaData;
	}

	public void setIndexes(List<SortColumn>[] indexes)
	{
		this.indexes = indexes;
	}

	public synchronized void addColumn(Column column)
	{
		// A column with an existing name replaces the earlier entry. Removing it from
		// deleteColumns means a dropped-then-re-added column is no longer dropped.
		columns.put(column.getName(), column);
		deleteColumns.remove(column);
		columnsByDataProviderID.put(column.getDataProviderID(), column);
	}

	/**
	 * Remove a column; a column that exists in the database is kept to be dropped there.
	 */
	public synchronized void removeColumn(Column column)
	{
		columns.remove(column.getName());
		columnsByDataProviderID.remove(column.getDataProviderID());
		// Tracked only when both the table and the column exist in the database. The contains
		// check prevents duplicate entries. Columns never stored in the database are simply
		// forgotten.
		if (existInDB && column.getExistInDB() && !deleteColumns.contains(column))
		{
			deleteColumns.add(column);
		}
	}

	/**
	 * @return the removed columns that still have to be dropped in the database
	 */
	public synchronized Iterator<Column> getDeleteColumns()
	{
		// Returns an iterator over a copy, so a later removeColumn cannot disturb a caller's
		// iteration.
		return new ArrayList<Column>(deleteColumns).iterator();
	}

	public Column createNewColumn(IValidateName validator, String columnName, int type, int length) throws RepositoryException
	{
		// These overloads default scale to 0 and pkColumn to false; this one also defaults
		// allowNull to true.
		return createNewColumn(validator, columnName, type, length, 0, true, false);
	}

	public Column createNewColumn(IValidateName validator, String columnName, int type, int length, boolean allowNull) throws RepositoryException
	{
		return createNewColumn(validator, columnName, type, length, 0, allowNull, false);
	}

	public Column createNewColumn(IValidateName validator, String columnName, int type, int length, boolean allowNull, boolean pkColumn)
		throws RepositoryException
	{
		return createNewColumn(validator, columnName, type, length, 0, allowNull, pkColumn);
	}

	public synchronized Column createNewColumn(IValidateName validator, String columnName, int type, int length, int scale, boolean allowNull,
		boolean pkColumn) throws RepositoryException
	{
		// The column is built first so its own getName is checked for duplicates. An existing name
		// throws RepositoryException carrying the requested name.
		Column column = new Column(this, columnName, type, length, scale, false);
		if (columns.containsKey(column.getName()))
		{
			throw new RepositoryException(columnName);
		}
		column.setAllowNull(allowNull);
		if (pkColumn) column.setDatabasePK(true);
		addColumn(column);
		return column;
	}

	public Column getColumn(String columnName)
	{
		return getColumn(columnName, false);
	}

	/**
	 * Get a column by name or data provider id, optionally ignoring case.
	 */
	public synchronized Column getColumn(String columnName, boolean ignoreCase)
	{
		// A null name returns null. Lookup order is exact name, then exact data provider id, then,
		// with ignoreCase, a scan matching either ignoring case; the first match in insertion
		// order wins.
		if (columnName == null) return null;
		Column column = columns.get(columnName);
		if (column == null) column = columnsByDataProviderID.get(columnName);
		if (column == null && ignoreCase)
		{
			for (Column c : columns.values())
			{
				if (columnName.equalsIgnoreCase(c.getName()) || columnName.equalsIgnoreCase(c.getDataProviderID())) return c;
			}
		}
		return column;
	}

	public synchronized Collection<Column> getColumns()
	{
		// An unmodifiable snapshot, so later column changes do not show through it.
		return Collections.unmodifiableList(new ArrayList<Column>(columns.values()));
	}

	/**
	 * @return the columns, sorted by name (ignoring case)
	 */
	public synchronized Iterator<Column> getColumnsSortedByName()
	{
		// A sorted copy; names differing only in case keep their insertion order, since the sort
		// is stable.
		List<Column> sorted = new ArrayList<Column>(columns.values());
		Collections.sort(sorted, new java.util.Comparator<Column>()
		{
			public int compare(Column c1, Column c2)
			{
				return c1.getName().compareToIgnoreCase(c2.getName());
			}
		});
		return sorted.iterator();
	}

	public synchronized int getColumnCount()
	{
		return columns.size();
	}

	public synchronized String[] getColumnNames()
	{
		// Names come in insertion order.
		return columns.keySet().toArray(new String[columns.size()]);
	}

	/**
	 * Index the columns again under their data provider ids, after the column infos were loaded.
	 */
	public synchronized void updateDataproviderIDsIfNeeded()
	{
		// The index is rebuilt from scratch. If two columns share a data provider id, the one
		// added later wins.
		columnsByDataProviderID.clear();
		for (Column column : columns.values())
		{
			columnsByDataProviderID.put(column.getDataProviderID(), column);
		}
	}

	public synchronized List<Column> getRowIdentColumns()
	{
		List<Column> rowIdentColumns = new ArrayList<Column>();
		for (Column column : columns.values())
		{
			// Any nonzero row ident type counts, not only primary keys.
			if (column.getRowIdentType() != 0) rowIdentColumns.add(column);
		}
		return rowIdentColumns;
	}

	public int getRowIdentColumnsCount()
	{
		// Builds the full list just to count it, under the monitor taken by getRowIdentColumns.
		return getRowIdentColumns().size();
	}

	/**
	 * @return the number of primary key columns
	 */
	public synchronized int getPKColumnTypeRowIdentCount()
	{
		int count = 0;
		for (Column column : columns.values())
		{
			// A bit test, so a column with other row ident bits alongside PK_COLUMN still counts.
			if ((column.getRowIdentType() & Column.PK_COLUMN) != 0) count++;
		}
		return count;
	}

	@Override
	public String toString()
	{
		// Shows the normalized name, not the sql name.
		return name;
	}
}
