package com.pritalia.j2db.query;

/**
 * A select value that may be left out of the result that is returned to the caller.
 */
public interface IQuerySelectValueSupportsSkip extends IQuerySelectValue
{
	boolean skip();
}
