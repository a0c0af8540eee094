package com.pritalia.j2db;

/**
 * The beans a client can create by class name.
 */
public interface IBeanManager
{
	Object createInstance(String className) throws Exception;
}
