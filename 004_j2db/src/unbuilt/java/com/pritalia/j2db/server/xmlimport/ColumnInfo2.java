/*
 * Holds a column's name, width and precision for a FormLoader; width and precision start at -1 and
 * name at null until assigned.
 */
package com.pritalia.j2db.server.xmlimport;

class ColumnInfo2
{
	final FormLoader context;
	String name;
	int width;
	int precision;

	private ColumnInfo2(FormLoader context)
	{
		this.context = context;
		name = null;
		width = -1;
		precision = -1;
	}

	// the second argument is not used
	ColumnInfo2(FormLoader context, ColumnInfo2 other)
	{
		this(context);
	}
}
