package com.pritalia.j2db.persistence;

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
}
