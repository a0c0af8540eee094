package com.pritalia.j2db.persistence;

/**
 * Implemented by persist classes that can be cloned.
 */
public interface ClonablePersist extends IPersist, Cloneable
{
	/**
	 * @return a clone of this persist
	 */
	public IPersist clonePersist();
}
