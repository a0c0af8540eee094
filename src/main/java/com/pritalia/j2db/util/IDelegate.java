package com.pritalia.j2db.util;

/**
 * An object that wraps another one and hands it out.
 */
public interface IDelegate<T>
{
	T getDelegate();
}
