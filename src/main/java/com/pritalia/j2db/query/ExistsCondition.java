/*
 * Wraps a subselect with an exists or not-exists flag. The subselect is the only element a visitor
 * walks into, and the visitor may replace it.
 */
package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * Holds when the subselect returns a row (or, when not exists, returns none).
 */
public final class ExistsCondition implements ISQLCondition
{
	private static final long serialVersionUID = 1L;

	/**
	 * Not final because acceptVisitor stores whatever the visitor returns in place of the
	 * subselect.
	 */
	private ISQLSelect sqlSelect;
	private final boolean exists;

	public ExistsCondition(ISQLSelect sqlSelect, boolean exists)
	{
		this.sqlSelect = sqlSelect;
		this.exists = exists;
	}

	public ISQLSelect getSqlSelect()
	{
		return sqlSelect;
	}

	public boolean getExists()
	{
		return exists;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		// A null subselect stays null, since acceptVisitor returns null for it without calling the
		// visitor.
		sqlSelect = AbstractBaseQuery.acceptVisitor(sqlSelect, visitor);
	}

	@Override
	public String toString()
	{
		return (exists ? "exists(" : "!exists(") + sqlSelect + ')';
	}
}
