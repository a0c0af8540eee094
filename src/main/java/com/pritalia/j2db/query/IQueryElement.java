package com.pritalia.j2db.query;

import com.pritalia.j2db.util.IVisitable;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.io.Serializable;

/**
 * An element of a query (table, column, condition, join, ...). Query elements travel between client and server.
 */
public interface IQueryElement extends Serializable, IVisitable
{
	/**
	 * Let the visitor visit the elements below this one (not this element itself); an element the visitor returns in place of another replaces it.
	 */
	void acceptVisitor(IVisitor visitor);
}
