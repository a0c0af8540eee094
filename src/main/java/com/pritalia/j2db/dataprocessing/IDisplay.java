package com.pritalia.j2db.dataprocessing;

/**
 * A control that shows data and may be read-only.
 */
public interface IDisplay
{
	public boolean isReadOnly();
}
