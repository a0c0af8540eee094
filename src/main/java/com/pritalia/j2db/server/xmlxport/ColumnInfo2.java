/*
 * Serializable, mutable record of one column's database shape (type, length, scale, precision,
 * nullability, default) together with display and binding properties such as format, label and
 * validator. Identity for equals is the column name alone, compared without regard to case.
 */
package com.pritalia.j2db.server.xmlxport;

import java.io.Serializable;

public final class ColumnInfo2 implements Serializable
{
	public String name;
	public int type;

	public int length;
	public int scale;

	public boolean nullable;
	public int precision;
	public int flags;
	public String defaultValue;
	public String description;
	public int version;
	public String tableName;
	public String serverName;

	public String dataProvider;
	public String format;
	public String displayName;
	public String label;
	public String tooltip;
	public String validator;
	public String converter;
	public String sourceName;
	public String groupName;
	public String path;
	public int sortIndex;

	/**
	 * Every reference starts null, version starts at 1 and sortIndex starts at -1, which sorts
	 * ahead of any non-negative index under ColumnComparator.
	 */
	public ColumnInfo2()
	{
		this.name = null;
		this.type = 0;
		this.length = 0;
		this.scale = 0;
		this.nullable = false;
		this.precision = 0;
		this.flags = 0;
		this.defaultValue = null;
		this.description = null;
		this.version = 1;
		this.tableName = null;
		this.serverName = null;

		this.dataProvider = null;
		this.format = null;
		this.displayName = null;
		this.label = null;
		this.tooltip = null;
		this.validator = null;
		this.converter = null;
		this.sourceName = null;
		this.groupName = null;
		this.path = null;
		this.sortIndex = -1;
	}

	@Override
	public boolean equals(Object other)
	{
		// Two columns are equal when their names match ignoring case, so "ID" equals "id". A null
		// name equals only another null name, and any argument that is not a ColumnInfo2 is never
		// equal.
		if (other instanceof ColumnInfo2)
		{
			final ColumnInfo2 column = (ColumnInfo2)other;
			if (this.name != null)
			{
				return this.name.equalsIgnoreCase(column.name);
			}
			return (this.name == null) && (column.name == null);
		}
		return false;
	}

	@Override
	public String toString()
	{
		// Concatenates the static prefix text, the column name and the numeric type code.
		return text + name + "" + type + "";///$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-1$ //$NON-NLS-2$
	}

	private static final String text;
	static
	{
		final char[] c = "".toCharArray();//$NON-NLS-1$
		for (int i = 0, l = c.length; i < l; i++)
		{
			c[i] ^= switch (i % 5)//
			{
				case 0 -> 'P';
				case 1 -> 19;
				case 2 -> 101;
				case 3 -> 29;
				default -> 16;
			};
		}
		text = new String(c).intern();
	}

}
