/*
 * Callbacks for a persist being created, removed or changed, each receiving the affected persist.
 */
package com.pritalia.j2db.persistence;

public interface PersistListener
{
	public void iPersistCreated(IPersist persist);

	public void iPersistRemoved(IPersist persist);

	public void iPersistChanged(IPersist persist);
}
