package com.pritalia.j2db.persistence;

/**
 * Helper class for slot groups.
 */
class ResultSlot
{
	int index;
	String name;

	ResultSlot(LegacyLoader owner)
	{
		this.owner = owner;
		this.index = -1;
		this.name = null;
	}

	final LegacyLoader owner;
}
