/*
 * Adds the IManager life cycle (init, flushing cached items) and a dispose to the public bean
 * creation of IBeanManager.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.JarManager.ExtensionResource;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IBeanManagerInternal extends IManager, IBeanManager
{
	File getBeansDir();

	Map<String, List<ExtensionResource>> getLoadedBeanDefs();

	Class< ? >[] getAllBeanClasses();

	Class< ? > findBeanClass(String className) throws ClassNotFoundException;

	Object createInstance(String className) throws Exception;

	void dispose();
}
