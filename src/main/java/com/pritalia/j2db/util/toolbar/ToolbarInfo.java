package com.pritalia.j2db.util.toolbar;

/**
 * A tool bar with the place it was left at (row y, position x in the row) and whether it shows; the tool bar panel
 * lays them out in this order (rows top down, left to right in a row).
 */
public class ToolbarInfo implements Comparable<ToolbarInfo>
{
	private final int x;
	private final int y;
	private final boolean visible;
	private final Toolbar toolbar;

	public ToolbarInfo(int x, int y, boolean visible, Toolbar toolbar)
	{
		this.x = x;
		this.y = y;
		this.visible = visible;
		this.toolbar = toolbar;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public Toolbar getToolbar()
	{
		return toolbar;
	}

	public int compareTo(ToolbarInfo o)
	{
		if (y != o.y) return y < o.y ? -1 : 1;
		return x < o.x ? -1 : (x == o.x ? 0 : 1);
	}
}
