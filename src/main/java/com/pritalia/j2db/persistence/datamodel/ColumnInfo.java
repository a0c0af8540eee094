/*
 * Serializable, mutable record of one column's database and display attributes, held as public
 * fields with defaults.
 */
package com.pritalia.j2db.persistence.datamodel;

import com.pritalia.j2db.persistence.AbstractBase;

import java.io.Serializable;

public class ColumnInfo implements Serializable
{
	/**
	 * Shared by all instances: any nonzero value makes each new ColumnInfo increment
	 * AbstractBase.instanceCount, and zero turns counting off.
	 */
	public static int countingEnabled;

	public ColumnInfo()
	{
		// when enabled, count created instances in AbstractBase
		if (countingEnabled != 0) AbstractBase.instanceCount++;
	}

	public String name = null;
	public int length = 0;
	public int scale = 0;
	public int precision = 0;
	public boolean nullable = false;
	public int flags = 0;
	public int index = 0;
	public String defaultValue = null;
	public String comment = null;

	/**
	 * Starts at 1, unlike the other int fields, which start at 0 or -1.
	 */
	public int sequence = 1;

	public String label = null;
	public String format = null;
	public String mask = null;
	public String validator = null;
	public String converter = null; // converter name
	public String tooltip = null;
	public String displayName = null;
	public String group = null;
	public String owner = null;
	public String source = null;
	public String target = null;
	public String description = null;
	public String alias = null;
	/**
	 * The default -1 means no order was set; ColumnOrderComparator puts such columns before any
	 * with order 0 or above.
	 */
	public int sortOrder = -1;
}
