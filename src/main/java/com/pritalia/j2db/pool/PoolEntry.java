package com.pritalia.j2db.pool;

/**
 * <p>
 * Data structure used to keep track of pool entries.
 * </p>
 * 
 */
class PoolEntry
{
	// --- Fields ----------------------------------------------------------

	/** Fields for the queue links. */
	PoolEntry next, previous;

	/** Fields for the mapping entry. */
	PoolEntry keyNext, keyPrevious;

	/** The key for the entry. */
	Object key;

	/** The entry value. */
	Object value;

	/** Reference to the owning pool. */
	final LruKeyedObjectPool owner;

	// --- Constructors/initializers ---------------------------------------

	/**
	 * Create a new <code>PoolEntry</code>.
	 */
	PoolEntry(LruKeyedObjectPool pool)
	{
		super();
		this.owner = pool;
	}
}
