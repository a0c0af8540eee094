package com.pritalia.j2db.runtime;

/**
 * A bean manager that loads the classes of its beans (the developer's, for the debugger's list of a bean's members).
 */
public interface RuntimeBeanManager
{
	public Class< ? > loadBeanClass(String className) throws ClassNotFoundException;
}
