package com.pritalia.j2db.dialect.extensions;

import org.hibernate.engine.SessionFactoryImplementor;

/**
 * Renders an aggregate over an expression.
 */
public interface SQLAggregate
{
	String render(String expression, SessionFactoryImplementor factory);
}
