package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseQueryColumn;
import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A column of a table in a query.
 * <p>
 * A column that was made with the id of its column info but without its sql name and type is not complete: the server fills them in
 * with {@link #update(String, int, int, int, boolean)}.
 */
public final class QueryColumn extends BaseQueryColumn implements IQuerySelectValue
{
	private static final long serialVersionUID = 1L;

	private final int id;
	private boolean identity;

	public QueryColumn(QueryTable table, String name)
	{
		this(table, -1, name, 0, 0, 0, false);
	}

	public QueryColumn(QueryTable table, int id, String name, int sqlType, int length)
	{
		this(table, id, name, sqlType, length, 0, false);
	}

	public QueryColumn(QueryTable table, int id, String name, int sqlType, int length, int scale)
	{
		this(table, id, name, sqlType, length, scale, false);
	}

	public QueryColumn(QueryTable table, int id, String name, int sqlType, int length, int scale, boolean identity)
	{
		this(table, id, name, null, sqlType, length, scale, identity);
	}

	public QueryColumn(QueryTable table, int id, String name, String alias, int sqlType, int length, int scale, boolean identity)
	{
		super(table, name, alias, ColumnType.getInstance(sqlType, length, scale));
		this.id = id;
		this.identity = identity;
	}

	@Override
	public QueryTable getTable()
	{
		return (QueryTable)table;
	}

	@Override
	public ColumnType getColumnType()
	{
		return (ColumnType)columnType;
	}

	/**
	 * @return the id of the column info of the column, -1 when not known
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @return true when the database fills the column (identity or auto increment)
	 */
	public boolean isIdentity()
	{
		return identity;
	}

	public QueryColumn getColumn()
	{
		return this;
	}

	public boolean isComplete()
	{
		return name != null;
	}

	/**
	 * Complete the column with its sql name and type.
	 */
	public void update(String sqlName, int sqlType, int length, int scale, boolean dbIdentity)
	{
		this.name = sqlName;
		this.columnType = ColumnType.getInstance(sqlType, length, scale);
		this.identity = dbIdentity;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		table = AbstractBaseQuery.acceptVisitor(getTable(), visitor);
	}
}
