package com.pritalia.j2db.printing;

/**
 * Component whose width can be overridden while a layout is computed.
 */
public interface WidthAdjustable
{
	/**
	 * Overrides the width of this component.
	 *
	 * @param i the width to use, or -1 to remove the override
	 */
	public void setWidth(int i);
}
