package com.pritalia.j2db.persistence;

/**
 * Numeric strided sequence generator.
 *
 */
public class StridedSequence extends LongSequence
{
	/**
	 * Construct the sequence from the initial value, step, number of elements
	 * and upper limit.
	 *
	 * @param current the initial element in the sequence.
	 * @param step the sequence step-size.
	 * @param count the number of elements.
	 * @param limit the highest possible value.
	 */
	public StridedSequence(long current, int step, int count, long limit)
	{
		super(current, count);
		this.count = count;
		this.step = step;
		this.limit = limit;
	}

	/*
	 * @see LongSequence#next()
	 */
	@Override
	public long next()
	{
		if (remaining <= 0)
		{
			return -1L;
		}
		final long value = current;
		current += step;
		--remaining;
		return value;
	}

	/**
	 * Get the previous element from the sequence.
	 *
	 * @return the previous element from the sequence.
	 */
	public long previous()
	{
		return (current - step);
	}

	/**
	 * Get the highest possible value.
	 *
	 * @return the highest possible value in the sequence.
	 */
	public long getLimit()
	{
		return limit;
	}

	/**
	 * Get the number of elements the sequence was created with.
	 *
	 * @return the element count.
	 */
	public int getCount()
	{
		return count;
	}

	/**
	 * Get the sequence step size.
	 *
	 * @return the step size.
	 */
	public int getStep()
	{
		return step;
	}

	private final long limit;
	private final int step;
	private final int count;
}
