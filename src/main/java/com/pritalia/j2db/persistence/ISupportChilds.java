package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.util.Iterator;

/**
 * A persist that holds child persists.
 */
public interface ISupportChilds extends IPersist
{
	void addChild(IPersist child);

	void removeChild(IPersist child);

	/**
	 * @return the direct children
	 */
	Iterator<IPersist> getAllObjects();

	/**
	 * @return the direct child with the given UUID, null when there is none
	 */
	IPersist getChild(UUID childUuid);
}
