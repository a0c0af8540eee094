/*
 * Hibernate SQL function that joins its rendered arguments with one operator and wraps the result
 * in parentheses. The return type is the first argument's type.
 */
package com.pritalia.j2db.dialect.extensions;

import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.type.Type;

/**
 * Binary arithmetic operator applied between the arguments, in parentheses.
 */
public class ArithmeticOperation implements SQLFunction
{
	private final String operator;

	public ArithmeticOperation(String operator)
	{
		this.operator = operator;
	}

	public boolean hasArguments()
	{
		return true;
	}

	public boolean hasParenthesesIfNoArguments()
	{
		return true;
	}

	public Type getReturnType(Type firstArgumentType, Mapping mapping) throws QueryException
	{
		return firstArgumentType;
	}

	public String render(Type firstArgumentType, @SuppressWarnings("rawtypes") List arguments, SessionFactoryImplementor factory) throws QueryException
	{
		StringBuilder sb = new StringBuilder().append('(');
		for (int i = 0; i < arguments.size(); i++)
		{
			// The operator goes only between arguments: "+" with a, b, c renders "(a + b + c)",
			// one argument gives "(a)", and no arguments give "()".
			if (i > 0) sb.append(' ').append(operator).append(' ');
			sb.append(arguments.get(i));
		}
		return sb.append(')').toString();
	}
}
