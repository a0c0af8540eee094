package com.pritalia.j2db.dataprocessing;

/**
 * A validator plugins offer for column values; registered by its name.
 */
public interface IColumnValidator
{
	public String getName();
}
