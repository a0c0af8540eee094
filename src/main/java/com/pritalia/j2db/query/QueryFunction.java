package com.pritalia.j2db.query;

import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * A function over select values. The generator looks the function up by the name of its type, first in the dialect, then in its own
 * generic functions.
 */
public final class QueryFunction implements IQuerySelectValue
{
	private static final long serialVersionUID = 1L;

	public enum QueryFunctionType
	{
		upper, distinct, concat, castfrom, floor, round, ceil, plus, minus, multiply, divide
	}

	private final QueryFunctionType function;
	private final IQuerySelectValue[] args;
	private final String alias;

	public QueryFunction(QueryFunctionType function, IQuerySelectValue arg, String alias)
	{
		this(function, new IQuerySelectValue[] { arg }, alias);
	}

	public QueryFunction(QueryFunctionType function, IQuerySelectValue[] args, String alias)
	{
		this.function = function;
		this.args = args;
		this.alias = alias;
	}

	public QueryFunctionType getFunction()
	{
		return function;
	}

	public IQuerySelectValue[] getArgs()
	{
		return args;
	}

	public String getAlias()
	{
		return alias;
	}

	/**
	 * @return the first column in the arguments
	 */
	public QueryColumn getColumn()
	{
		for (IQuerySelectValue arg : args)
		{
			QueryColumn column = arg == null ? null : arg.getColumn();
			if (column != null) return column;
		}
		return null;
	}

	public void acceptVisitor(IVisitor visitor)
	{
		AbstractBaseQuery.visitAll(args, visitor);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(function.name()).append('(');
		for (int i = 0; i < args.length; i++)
		{
			if (i > 0) sb.append(',');
			sb.append(args[i]);
		}
		sb.append(')');
		if (alias != null) sb.append(' ').append(alias);
		return sb.toString();
	}
}
