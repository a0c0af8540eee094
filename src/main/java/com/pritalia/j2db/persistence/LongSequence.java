package com.pritalia.j2db.persistence;

/**
 * Numeric sequence generator.
 *
 */
class LongSequence
{
	/**
	 * Construct the sequence from the initial value and number of elements.
	 *
	 * @param current the next element in the sequence.
	 * @param remaining the remaining number of elements.
	 */
	LongSequence(long current, int remaining)
	{
		this.current = current;
		this.remaining = remaining;
	}

	/**
	 * Get the next element from the sequence.
	 *
	 * @return the next element from the sequence (or -1 if no more elements can be generated).
	 */
	public long next()
	{
		if (remaining <= 0)
		{
			return -1L;
		}
		final long value = current;
		++current;
		--remaining;
		return value;
	}

	protected long current;
	protected int remaining;
}
