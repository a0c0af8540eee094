/*
 * Supplies the bean classes a plugin makes available.
 */
package com.pritalia.j2db.plugins;

public interface IBeanClassProvider
{
	Class< ? >[] getAllBeanClasses();
}
