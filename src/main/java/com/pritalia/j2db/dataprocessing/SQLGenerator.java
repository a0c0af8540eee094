package com.pritalia.j2db.dataprocessing;

import com.pritalia.base.query.BaseQueryTable;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.query.CompareCondition;
import com.pritalia.j2db.query.IQuerySelectValue;
import com.pritalia.j2db.query.ISQLCondition;
import com.pritalia.j2db.query.QueryAggregate;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryColumnValue;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QueryTable;

/**
 * Builds query parts from the definitions of the clients.
 */
public class SQLGenerator
{
	private SQLGenerator()
	{
	}

	/**
	 * The condition a table filter adds on a table in a query: the filtered column compared with the filter value.
	 *
	 * @return null when the query table is not the table of the filter or the filter column does not exist
	 */
	public static ISQLCondition createTableFilterCondition(BaseQueryTable queryTable, Table table, TableFilter filter)
	{
		if (!(queryTable instanceof QueryTable) || table == null || filter == null) return null;
		if (table.getSQLName() == null || !table.getSQLName().equalsIgnoreCase(queryTable.getName())) return null;
		Column column = table.getColumn(filter.getDataprovider());
		if (column == null) return null;
		QueryColumn queryColumn = new QueryColumn((QueryTable)queryTable, column.getID(), column.getSQLName(), column.getType(), column.getLength(),
			column.getScale());
		Object value = filter.getValue();
		if (value != null && !value.getClass().isArray())
		{
			value = column.getAsRightType(value);
		}
		return new CompareCondition(filter.getOperator(), queryColumn, value);
	}

	/**
	 * A select of one aggregate (QueryAggregate.COUNT, MAX, ...) over a whole table.
	 *
	 * @param aggregee the column to aggregate, its name, or an empty name for all rows (count(*))
	 */
	public static QuerySelect createAggregateSelect(int aggregateType, Table table, Object aggregee)
	{
		QueryTable queryTable = new QueryTable(table.getSQLName(), table.getDataSource(), table.getCatalog(), table.getSchema());
		QuerySelect select = new QuerySelect(queryTable);
		Column column = null;
		if (aggregee instanceof Column)
		{
			column = (Column)aggregee;
		}
		else if (aggregee instanceof String && ((String)aggregee).length() > 0)
		{
			column = table.getColumn((String)aggregee);
		}
		IQuerySelectValue value;
		if (column != null)
		{
			value = new QueryColumn(queryTable, column.getID(), column.getSQLName(), column.getType(), column.getLength(), column.getScale());
		}
		else
		{
			value = new QueryColumnValue("*", null, true); //$NON-NLS-1$
		}
		select.addColumn(new QueryAggregate(aggregateType, value, null));
		return select;
	}
}
