package com.pritalia.j2db.persistence;

/**
 * A block of sequence values handed out from a cache: the next value, the step and the number of values left.
 */
public class ColumnInfoSequence
{
	private long nextVal;
	private final int step;
	private final int totalSeqSize;
	private int left;
	private final long creationTime;

	public ColumnInfoSequence(long nextVal, int step, int size, long creationTime)
	{
		this.nextVal = nextVal;
		this.step = step;
		this.totalSeqSize = size;
		this.left = size;
		this.creationTime = creationTime;
	}

	/**
	 * @return the next value of the block, -1 when the block is used up
	 */
	public synchronized long getNextVal()
	{
		if (left <= 0) return -1L;
		left--;
		long value = nextVal;
		nextVal += step;
		return value;
	}

	public int getTotalSeqSize()
	{
		return totalSeqSize;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
}
