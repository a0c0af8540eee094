package com.pritalia.j2db.persistence;

/**
 * Key made of a name and an index.
 */
class NameIndexKey
{
	String name;
	int index;

	public NameIndexKey(OwnerContext owner, String name, int index)
	{
		this.owner = owner;
		this.name = name;
		this.index = index;

	}

	/*
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof NameIndexKey)
		{
			NameIndexKey other = (NameIndexKey) o;
			return name.equals(other.name) && index == other.index;
		}
		return false;
	}

	/*
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return 29 * name.hashCode() + index;
	}

	final OwnerContext owner;
}
