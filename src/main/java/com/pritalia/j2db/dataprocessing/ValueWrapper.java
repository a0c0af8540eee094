package com.pritalia.j2db.dataprocessing;

/**
 * A value handed out wrapped (e.g. so that a script sees it as an object); unwrap gives the value itself.
 */
public class ValueWrapper
{
	private final Object value;

	public ValueWrapper(Object value)
	{
		this.value = value;
	}

	public Object unwrap()
	{
		return value;
	}
}
