package com.pritalia.j2db.dialect.extensions;

import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.type.Type;

/**
 * Value taken as coming from another type: the database gets the value itself, the conversion is done on the value (first argument).
 */
public class CastFromFunction implements SQLFunction, IInterpretableFunction
{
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
		return arguments.isEmpty() ? null : String.valueOf(arguments.get(0));
	}

	public String interpret(List<Object> arguments, SessionFactoryImplementor factory)
	{
		return arguments.isEmpty() || arguments.get(0) == null ? null : arguments.get(0).toString();
	}
}
