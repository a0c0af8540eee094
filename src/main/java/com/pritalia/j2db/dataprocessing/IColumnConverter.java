package com.pritalia.j2db.dataprocessing;

/**
 * A converter plugins offer for column values; registered by its name.
 */
public interface IColumnConverter
{
	public String getName();
}
