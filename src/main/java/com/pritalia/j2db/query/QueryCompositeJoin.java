package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseQueryTable;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * A join made of several joins, in order.
 */
public final class QueryCompositeJoin implements ISQLJoin
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<ISQLJoin> joins;

	public QueryCompositeJoin(String name, List<ISQLJoin> joins)
	{
		this.name = name;
		this.joins = joins;
	}

	public String getName()
	{
		return name;
	}

	public List<ISQLJoin> getJoins()
	{
		return joins;
	}

	/**
	 * @return the primary table of the first join
	 */
	public BaseQueryTable getPrimaryTable()
	{
		return joins.size() == 0 ? null : joins.get(0).getPrimaryTable();
	}

	/**
	 * @return the joins with each composite join replaced by the joins it is made of
	 */
	public static List<ISQLJoin> flatten(List<ISQLJoin> joins)
	{
		if (joins == null) return null;
		List<ISQLJoin> flat = new ArrayList<ISQLJoin>(joins.size());
		for (ISQLJoin join : joins)
		{
			if (join instanceof QueryCompositeJoin)
			{
				flat.addAll(flatten(((QueryCompositeJoin)join).getJoins()));
			}
			else
			{
				flat.add(join);
			}
		}
		return flat;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		AbstractBaseQuery.visitAll(joins, visitor);
	}

	@Override
	public String toString()
	{
		return name + ':' + joins;
	}
}
