package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A select on a main table with columns, joins, named conditions, sorts, grouping and a lock mode.
 * <p>
 * The where clause is the and of the named conditions; adding a condition under a name that is already used adds it to that name.
 */
public final class QuerySelect extends AbstractBaseQuery implements ISQLSelect
{
	private static final long serialVersionUID = 1L;

	public static final int LOCK_MODE_NONE = 0;
	public static final int LOCK_MODE_LOCK_BLOCK = 1;
	public static final int LOCK_MODE_LOCK_NOWAIT = 2;

	private QueryTable table;
	private final ArrayList<IQuerySelectValue> columns = new ArrayList<IQuerySelectValue>();
	private final Map<String, AndCondition> conditions = new LinkedHashMap<String, AndCondition>();
	private AndCondition having;
	private final ArrayList<ISQLJoin> joins = new ArrayList<ISQLJoin>();
	private final ArrayList<IQuerySort> sorts = new ArrayList<IQuerySort>();
	private final ArrayList<IQuerySelectValue> groupBy = new ArrayList<IQuerySelectValue>();
	private boolean distinct = false;
	private int lockMode = LOCK_MODE_NONE;

	public QuerySelect(QueryTable table)
	{
		this.table = table;
	}

	public QueryTable getTable()
	{
		return table;
	}

	public void addColumn(IQuerySelectValue column)
	{
		if (column != null) columns.add(column);
	}

	public ArrayList<IQuerySelectValue> getColumns()
	{
		return columns;
	}

	/**
	 * Add a condition under a name, and-ed with what the name already holds.
	 */
	public void addCondition(String name, ISQLCondition condition)
	{
		if (condition == null) return;
		AndCondition and = conditions.get(name);
		if (and == null)
		{
			and = new AndCondition();
			conditions.put(name, and);
		}
		and.addCondition(condition);
	}

	/**
	 * Replace the conditions under a name, a null condition removes them.
	 */
	public void setCondition(String name, ISQLCondition condition)
	{
		conditions.remove(name);
		addCondition(name, condition);
	}

	/**
	 * @return the and of all named conditions, null when there are none
	 */
	public AndCondition getWhere()
	{
		AndCondition where = null;
		for (AndCondition condition : conditions.values())
		{
			if (condition.getConditions().size() == 0) continue;
			if (where == null) where = new AndCondition();
			where.addCondition(condition);
		}
		return where;
	}

	public AndCondition getHaving()
	{
		return having;
	}

	public void setHaving(AndCondition having)
	{
		this.having = having;
	}

	public void addJoin(ISQLJoin join)
	{
		if (join != null) joins.add(join);
	}

	public List<ISQLJoin> getJoins()
	{
		return joins;
	}

	public void addSort(IQuerySort sort)
	{
		if (sort != null) sorts.add(sort);
	}

	public List<IQuerySort> getSorts()
	{
		return sorts;
	}

	public void addGroupBy(IQuerySelectValue value)
	{
		if (value != null) groupBy.add(value);
	}

	/**
	 * @return the group-by values, null when the select is not grouped
	 */
	public List<IQuerySelectValue> getGroupBy()
	{
		return groupBy.size() == 0 ? null : groupBy;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	public void setDistinct(boolean distinct)
	{
		this.distinct = distinct;
	}

	/**
	 * @return one of {@link #LOCK_MODE_NONE}, {@link #LOCK_MODE_LOCK_BLOCK}, {@link #LOCK_MODE_LOCK_NOWAIT}
	 */
	public int getLockMode()
	{
		return lockMode;
	}

	public void setLockMode(int lockMode)
	{
		this.lockMode = lockMode;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		table = AbstractBaseQuery.acceptVisitor(table, visitor);
		visitAll(columns, visitor);
		for (Map.Entry<String, AndCondition> entry : conditions.entrySet())
		{
			entry.setValue(AbstractBaseQuery.acceptVisitor(entry.getValue(), visitor));
		}
		having = AbstractBaseQuery.acceptVisitor(having, visitor);
		visitAll(joins, visitor);
		visitAll(sorts, visitor);
		visitAll(groupBy, visitor);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("SELECT ");
		if (distinct) sb.append("DISTINCT ");
		sb.append(columns).append(" FROM ").append(table);
		if (joins.size() > 0) sb.append(" JOINS ").append(joins);
		AndCondition where = getWhere();
		if (where != null) sb.append(" WHERE ").append(where);
		if (groupBy.size() > 0) sb.append(" GROUP BY ").append(groupBy);
		if (having != null) sb.append(" HAVING ").append(having);
		if (sorts.size() > 0) sb.append(" ORDER BY ").append(sorts);
		if (lockMode != LOCK_MODE_NONE) sb.append(" LOCK ").append(lockMode);
		return sb.toString();
	}
}
