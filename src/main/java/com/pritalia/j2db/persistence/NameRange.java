package com.pritalia.j2db.persistence;

/**
 * Class that contains a name, start index and end index
 */
class NameRange
{
	private final String name;
	private final int start;
	private final int end;

	public NameRange(String name, int start, int end)
	{
		this.name = name;
		this.start = start;
		this.end = end;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the start
	 */
	public int getStart()
	{
		return start;
	}

	/**
	 * @return the end
	 */
	public int getEnd()
	{
		return end;
	}
}
