package com.pritalia.j2db.persistence;

/**
 * Holds a value together with an int that tells what kind of value it is.
 * 
 */
public class ValueHolder
{
	private Object value;
	private final int kind;

	public ValueHolder(Object v, int kind)
	{
		value = v;
		this.kind = kind;
	}

	public ValueHolder(int kind)
	{
		this.kind = kind;
	}

	public Object getValue()
	{
		return value;
	}

	public int getKind()
	{
		return kind;
	}


}
