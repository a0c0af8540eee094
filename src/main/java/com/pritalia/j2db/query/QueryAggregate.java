/*
 * Holds one aggregate function over a single select value, with an optional alias. The int type
 * code is used as an index into the name table, so getAggregateName and toString both depend on
 * type being one of the five codes 0 to 4.
 */
package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * An aggregate over a select value.
 */
public final class QueryAggregate implements IQuerySelectValue
{
	private static final long serialVersionUID = 1L;

	public static final int COUNT = 0;
	public static final int MAX = 1;
	public static final int MIN = 2;
	public static final int AVG = 3;
	public static final int SUM = 4;

	/** the sql names of the aggregates, by type */
	public static final String[] AGGREGATE_TYPE_HIBERNATE = { "count", "max", "min", "avg", "sum" };

	private final int type;
	private IQuerySelectValue aggregee;
	private final String alias;

	public QueryAggregate(int type, IQuerySelectValue aggregee, String alias)
	{
		this.type = type;
		this.aggregee = aggregee;
		this.alias = alias;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * @return the name of the aggregate function
	 */
	public String getAggregateName()
	{
		// The constructor does not check the type: SUM (4) picks "sum", and any number outside
		// 0..4 throws ArrayIndexOutOfBoundsException here.
		return AGGREGATE_TYPE_HIBERNATE[type];
	}

	public IQuerySelectValue getAggregee()
	{
		return aggregee;
	}

	public String getAlias()
	{
		return alias;
	}

	public QueryColumn getColumn()
	{
		return aggregee == null ? null : aggregee.getColumn();
	}

	public void acceptVisitor(IVisitor visitor)
	{
		// The visitor's result is stored back, so a visit can replace the aggregee and not only
		// inspect it.
		aggregee = AbstractBaseQuery.acceptVisitor(aggregee, visitor);
	}

	@Override
	public String toString()
	{
		// For example, MAX over column c with alias m prints "max(c) m", and without an alias it
		// prints "max(c)".
		return getAggregateName() + '(' + aggregee + ')' + (alias == null ? "" : ' ' + alias);
	}
}
