package com.pritalia.j2db.printing;

public interface WidthAdjustable
{
	/**
	 * Sets the width of this element. A value of -1 is passed to undo a previous adjustment.
	 * @param width the width
	 */
	public void setWidth(int width);
}
