package com.pritalia.j2db.server.main;

/**
 * An entry of the multicast casters (ServerCaster, MulticastCaster): the number asked for a name and the count of answers that came back for it.
 * Its text is the number, as a reply message carries it.
 */
class CasterEntry
{
	final int number;
	int count;

	CasterEntry(int number, int count)
	{
		this.number = number;
		this.count = count;
	}

	@Override
	public String toString()
	{
		return String.valueOf(number);
	}
}
