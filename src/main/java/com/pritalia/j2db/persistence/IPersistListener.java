package com.pritalia.j2db.persistence;

/**
 * Told by a root object's change handler when one of its persists changed.
 */
public interface IPersistListener
{
	void iPersistChanged(IPersist persist);
}
