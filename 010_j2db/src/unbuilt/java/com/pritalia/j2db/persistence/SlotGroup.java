/*
 * Named set of result slots owned by one legacy loader; the name starts null and the slot set
 * empty.
 */
package com.pritalia.j2db.persistence;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for slot groups.
 */
class SlotGroup
{
	String name;
	Set<ResultSlot> slots;

	SlotGroup(LegacyLoader owner)
	{
		this.owner = owner;
		this.name = null;
		this.slots = new HashSet<ResultSlot>();
	}

	final LegacyLoader owner;
}
