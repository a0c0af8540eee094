package com.pritalia.j2db.util;

/**
 * What a DoubleClickAdapter calls on a double click.
 */
public interface DoubleClickHandler
{
	public void handleDoubleClick();
}
