/*
 * One sql statement with its parameter rows, optional column types, an isolation flag fixed at
 * construction and a row window. Each row of parameters holds one set of bind values.
 * addParameters splices new values into every row and into the type array at the same index, so
 * rows and types stay aligned.
 */
package com.pritalia.j2db.persistence;

import java.io.Serializable;
import java.util.Arrays;

import com.pritalia.j2db.query.ColumnType;

/**
 * One sql statement with its rows of parameters, the types of the parameters and the rows to fetch.
 */
public class QueryString implements Serializable
{
	private String sql;
	private Object[][] parameters;
	private ColumnType[] typeInfo;
	private final boolean isolated;
	private int startRow = 0;
	private int rowsToRetrieve = -1;
	private boolean limitApplied;

	public QueryString(String sql, boolean isolated)
	{
		// A statement without parameters still gets one empty row, so there is a single row to
		// run.
		this(sql, new Object[][] { new Object[0] }, null, isolated);
	}

	public QueryString(String sql, Object[][] parameters, boolean isolated)
	{
		this(sql, parameters, null, isolated);
	}

	public QueryString(String sql, Object[][] parameters, ColumnType[] typeInfo, boolean isolated)
	{
		this.sql = sql;
		this.parameters = parameters;
		this.typeInfo = typeInfo;
		this.isolated = isolated;
	}

	public String getSql()
	{
		return sql;
	}

	public void setSql(String sql)
	{
		this.sql = sql;
	}

	public Object[][] getParameters()
	{
		return parameters;
	}

	public ColumnType[] getTypeInfo()
	{
		return typeInfo;
	}

	public void setParametersAndTypeInfo(Object[][] parameters, ColumnType[] typeInfo)
	{
		this.parameters = parameters;
		this.typeInfo = typeInfo;
	}

	/**
	 * Insert parameters at an index in every row of parameters; row r gets params[r % params.length].
	 */
	public void addParameters(Object[][] params, ColumnType[] types, int insertIndex)
	{
		if (params == null || params.length == 0) return;
		// The width of the first added row decides how many null types are padded in when no types
		// are given.
		int addCount = params[0] == null ? 0 : params[0].length;
		// With no rows yet, one empty row is created so the new values have a row to go into.
		if (parameters == null || parameters.length == 0)
		{
			parameters = new Object[][] { new Object[0] };
		}
		for (int r = 0; r < parameters.length; r++)
		{
			Object[] row = parameters[r] == null ? new Object[0] : parameters[r];
			// Added rows are cycled. With 3 existing rows and 2 added rows, rows 0 and 2 get
			// params[0] and row 1 gets params[1].
			Object[] add = params[r % params.length];
			parameters[r] = insert(row, add, insertIndex, new Object[row.length + add.length]);
		}
		// Types are spliced only when this statement already has type info; otherwise the given
		// types are ignored.
		if (typeInfo != null)
		{
			ColumnType[] add = types == null ? new ColumnType[addCount] : types;
			typeInfo = insert(typeInfo, add, insertIndex, new ColumnType[typeInfo.length + add.length]);
		}
	}

	private static <T> T[] insert(T[] row, T[] add, int index, T[] result)
	{
		// An index past the end appends. For row [a,b] and add [x], index 5 gives at=2 and the
		// result [a,b,x], while index 1 gives [a,x,b].
		int at = Math.min(index, row.length);
		System.arraycopy(row, 0, result, 0, at);
		System.arraycopy(add, 0, result, at, add.length);
		System.arraycopy(row, at, result, at + add.length, row.length - at);
		return result;
	}

	/**
	 * @return true when the statement runs on a connection of its own, outside the transaction
	 */
	public boolean performInIsolation()
	{
		return isolated;
	}

	public int getStartRow()
	{
		return startRow;
	}

	public void setStartRow(int startRow)
	{
		this.startRow = startRow;
	}

	public int getRowsToRetrieve()
	{
		return rowsToRetrieve;
	}

	public void setRowsToRetrieve(int rowsToRetrieve)
	{
		this.rowsToRetrieve = rowsToRetrieve;
	}

	public boolean isLimitApplied()
	{
		return limitApplied;
	}

	public void setLimitApplied(boolean limitApplied)
	{
		this.limitApplied = limitApplied;
	}

	@Override
	public String toString()
	{
		// String.valueOf prints "null" for a missing sql instead of throwing.
		StringBuilder sb = new StringBuilder(String.valueOf(sql));
		if (parameters != null)
		{
			for (Object[] row : parameters)
			{
				sb.append(' ').append(Arrays.toString(row));
			}
		}
		return sb.toString();
	}
}
