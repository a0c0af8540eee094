package com.pritalia.j2db.util;

/**
 * Tag that IntHashMap passes to the constructors of its iterators.
 */
final class IntHashMapAccess
{
	private IntHashMapAccess()
	{
	}
}
