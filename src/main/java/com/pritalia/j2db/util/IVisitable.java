package com.pritalia.j2db.util;

import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * An object structure that lets a visitor walk over its parts.
 */
public interface IVisitable
{
	void acceptVisitor(IVisitor visitor);
}
