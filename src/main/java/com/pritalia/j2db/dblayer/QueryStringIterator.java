/*
 * Turns each element of a source iterator into a query string through SqlQueryBuilder.renderValue,
 * and puts a shared sentinel string between consecutive results. The pending flag makes calls
 * alternate: one renders the next source element, the following one returns the sentinel. Because
 * hasNext asks only the source, elements a and b yield render(a), sentinel, render(b), with no
 * sentinel after the last.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.persistence.QuerySet;

import java.util.Iterator;
import java.util.Map;

class QueryStringIterator implements Iterator<String>
{
	private final Iterator sourceIterator;
	private final QuerySet querySet;
	private final Map parameters;
	private final boolean flagValue;
	private final ParameterBinder resolver;
	private final Map options;
	final SqlQueryBuilder owner;

	boolean pending;
	private static final String sentinel;

	QueryStringIterator(SqlQueryBuilder owner, Iterator sourceIterator, QuerySet querySet, Map parameters, boolean flagValue, ParameterBinder resolver,
		Map options)
	{
		this.owner = owner;
		this.sourceIterator = sourceIterator;
		this.querySet = querySet;
		this.parameters = parameters;
		this.flagValue = flagValue;
		this.resolver = resolver;
		this.options = options;

		this.pending = false;
	}

	public boolean hasNext()
	{
		return sourceIterator.hasNext();
	}

	public String next()
	{
		if (pending == true)
		{
			pending = false;

			return sentinel;
		}

		pending = true;

		return owner.renderValue(querySet, sourceIterator.next(), parameters, flagValue, true, null, null, resolver, null, false, options);
	}

	public void remove()
	{
	}

	static
	{
		// Interned, so every iterator returns the identical instance and it can be compared by
		// reference.
		sentinel = "".intern();
	}
}
