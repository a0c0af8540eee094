package com.pritalia.j2db.dataprocessing;

import java.io.Serializable;

/**
 * A filter a client puts on a table: only the rows where the data provider compares to the value with the operator are seen.
 */
public class TableFilter implements Serializable
{
	private final String name;
	private final String serverName;
	private final String tableName;
	private final String dataprovider;
	private final int operator;
	private final Object value;

	public TableFilter(String name, String serverName, String tableName, String dataprovider, int operator, Object value)
	{
		this.name = name;
		this.serverName = serverName;
		this.tableName = tableName;
		this.dataprovider = dataprovider;
		this.operator = operator;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getDataprovider()
	{
		return dataprovider;
	}

	public int getOperator()
	{
		return operator;
	}

	public Object getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return "TableFilter(" + name + ", " + serverName + '.' + tableName + ", " + dataprovider + ' ' + operator + ' ' + value + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
