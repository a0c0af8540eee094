package com.pritalia.j2db.util;

/**
 * Part of an implementation of the "Visitor" design pattern.
 */
public interface Visitable
{

	public void acceptVisitor(Visitor visitor);

}
