package com.pritalia.j2db.server.util;

/**
 * Formats the values shown in the tables of the server pages, per attribute (column) or for all.
 */
public interface TextFormatter
{
	String getEmpty();

	String formatValue(Object value);

	String getBlank();

	String getNone();

	String getEmptyFor(int attribute);

	String formatValueFor(int attribute, Object value);

	String getBlankFor(int attribute);

	String getNoneFor(int attribute);
}
