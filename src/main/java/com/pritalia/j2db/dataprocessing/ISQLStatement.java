package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.query.ISQLUpdate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An insert, update or delete (action 2, 3, 1) on a table, with the pks of the rows it touches.
 */
public interface ISQLStatement extends Serializable
{
	public int getAction();

	public String getServerName();

	public String getTableName();

	public IDataSet getPKs();

	public String getTransactionID();

	public ISQLUpdate getUpdate();

	public ArrayList<TableFilter> getFilters();

	public int getDataType();

	public void setDataType(int dataType);

	public boolean isTracking();
}
