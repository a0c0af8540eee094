package com.pritalia.j2db.persistence;

/**
 * Interface meant for a persist that can hold text data.
 */
public interface TextHolder
{
	String getText();

	void setText(String text);
}
