/*
 * Carries one insert, update or delete to the data server. The action, table, pk rows, transaction
 * id, update query and filters are fixed by the constructors. The server name, data type, requery
 * select, identity column, changed columns and expected update count can be set afterwards. All
 * constructors chain to the seven-argument one. The tracking-log fields are set together by one
 * setTrackingData call and then only read back.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.query.ISQLUpdate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An insert, update or delete on a table as the data server performs it, with the data for the tracking log.
 */
public class SQLStatement implements ITrackingSQLStatement
{
	private final int action;
	/**
	 * Not final, unlike the other identity fields, because setServerName may change it after
	 * construction.
	 */
	private String serverName;
	private final String tableName;
	private final IDataSet pks;
	private final String transactionID;
	private final ISQLUpdate update;
	private final ArrayList<TableFilter> filters;
	/**
	 * Stays 0 until setDataType is called.
	 */
	private int dataType;
	private ISQLSelect requerySelect;
	private Column identityColumn;
	private Object[] changedColumns;
	/**
	 * getExpectedUpdateCount returns -1 when setExpectedUpdateCount was never called.
	 */
	private int expectedUpdateCount = -1;

	private String[] columnNames;
	private Object[][] oldTrackingData;
	private Object[][] newTrackingData;
	private String userUID;
	private String clientID;
	private HashMap<String, Object> trackingInfo;

	public SQLStatement(int action, String serverName, String tableName, IDataSet pks, String transactionID, ISQLUpdate update,
		ArrayList<TableFilter> filters)
	{
		this.action = action;
		this.serverName = serverName;
		this.tableName = tableName;
		this.pks = pks;
		this.transactionID = transactionID;
		this.update = update;
		this.filters = filters;
	}

	public SQLStatement(int action, String serverName, String tableName, IDataSet pks, ISQLUpdate update)
	{
		// Leaves both the transaction id and the filters null.
		this(action, serverName, tableName, pks, null, update, null);
	}

	public SQLStatement(int action, String serverName, String tableName, IDataSet pks, String transactionID, ISQLUpdate update,
		ArrayList<TableFilter> filters, ISQLSelect requerySelect)
	{
		this(action, serverName, tableName, pks, transactionID, update, filters);
		// Set after the chained call, since the seven-argument constructor does not take a requery
		// select.
		this.requerySelect = requerySelect;
	}

	public int getAction()
	{
		return action;
	}

	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public IDataSet getPKs()
	{
		return pks;
	}

	public String getTransactionID()
	{
		return transactionID;
	}

	public ISQLUpdate getUpdate()
	{
		return update;
	}

	public ArrayList<TableFilter> getFilters()
	{
		return filters;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public ISQLSelect getRequerySelect()
	{
		return requerySelect;
	}

	public void setRequerySelect(ISQLSelect requerySelect)
	{
		this.requerySelect = requerySelect;
	}

	public Column getIdentityColumn()
	{
		return identityColumn;
	}

	public void setIdentityColumn(Column identityColumn)
	{
		this.identityColumn = identityColumn;
	}

	public Object[] getChangedColumns()
	{
		return changedColumns;
	}

	public void setChangedColumns(Object[] changedColumns)
	{
		this.changedColumns = changedColumns;
	}

	public int getExpectedUpdateCount()
	{
		return expectedUpdateCount;
	}

	public void setExpectedUpdateCount(int expectedUpdateCount)
	{
		this.expectedUpdateCount = expectedUpdateCount;
	}

	public boolean isTracking()
	{
		// Either field being non-null turns tracking on. setTrackingData replaces both at once, so
		// a later call with null for both turns it off again.
		return trackingInfo != null || columnNames != null;
	}

	public void setTrackingData(String[] columnNames, Object[][] oldData, Object[][] newData, String userUID, HashMap<String, Object> trackingInfo,
		String clientID)
	{
		this.columnNames = columnNames;
		this.oldTrackingData = oldData;
		this.newTrackingData = newData;
		this.userUID = userUID;
		this.trackingInfo = trackingInfo;
		this.clientID = clientID;
	}

	public String[] getColumnNames()
	{
		return columnNames;
	}

	public Object[][] getOldTrackingData()
	{
		return oldTrackingData;
	}

	public Object[][] getNewTrackingData()
	{
		return newTrackingData;
	}

	public String getUserUID()
	{
		return userUID;
	}

	public String getClientID()
	{
		return clientID;
	}

	public HashMap<String, Object> getTrackingInfo()
	{
		return trackingInfo;
	}

	@Override
	public String toString()
	{
		// For example, action 3 on server crm, table orders gives "SQLStatement(3, crm.orders, "
		// followed by the update's own text and ")".
		return "SQLStatement(" + action + ", " + serverName + '.' + tableName + ", " + update + ')'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
