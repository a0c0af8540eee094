package com.pritalia.j2db.develop;

/**
 * The handle of a fig the mouse was pressed on: -1 for the body (a move), else the corner or side that is dragged
 * (0 north-west, 1 north, 2 north-east, 3 west, 4 east, 5 south-west, 6 south, 7 south-east).
 */
public class ResizeHandle
{
	public int type;
	public String statusText;

	public ResizeHandle(int type)
	{
		this.type = type;
	}
}
