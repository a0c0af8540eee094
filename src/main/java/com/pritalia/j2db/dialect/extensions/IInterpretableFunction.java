package com.pritalia.j2db.dialect.extensions;

import java.util.List;

import org.hibernate.engine.SessionFactoryImplementor;

/**
 * Function that can be computed from its argument values.
 */
public interface IInterpretableFunction
{
	String interpret(List<Object> arguments, SessionFactoryImplementor factory);
}
