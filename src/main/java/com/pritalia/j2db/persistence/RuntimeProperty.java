package com.pritalia.j2db.persistence;

/**
 * A property of a persist that is kept at run time only; each subclass is one property, its value of type T.
 */
public abstract class RuntimeProperty<T>
{
}
