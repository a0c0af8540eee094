package com.pritalia.j2db.persistence;

/**
 * A name validator that accepts every name.
 */
public class DummyValidator implements IValidateName
{
	public static final DummyValidator INSTANCE = new DummyValidator();
}
