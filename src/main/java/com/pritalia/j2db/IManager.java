/*
 * The life cycle that the bean and look and feel manager interfaces both extend.
 */
package com.pritalia.j2db;

public interface IManager
{
	void init();

	void flushCachedItems();
}
