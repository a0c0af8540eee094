/*
 * Holder for one column's settings in the import package: size, scale, precision, nullability,
 * bounds, default and comment, plus sequence, naming and ordering data, all read and written
 * directly by package code. Numbers start at zero except sequenceStart and increment, which start
 * at 1; strings start null and both flags false.
 */
package com.pritalia.j2db.server.xmlimport;

class ColumnDefinition2
{
	final ServerContext context;
	String name;
	int size;
	int scale;
	int precision;
	boolean nullable;
	int minimum;
	int maximum;
	String defaultValue;
	String comment;

	int sequenceStart;
	String prefix;
	String suffix;
	String pattern;
	String expression;
	int increment;
	int sequenceValue;
	int currentValue;
	int cachedValue;
	String sourceName;
	int ordinal;
	String alias;
	boolean deleted;

	private ColumnDefinition2(ServerContext context)
	{
		this.context = context;
		this.name = null;
		this.size = 0;
		this.scale = 0;
		this.precision = 0;
		this.nullable = false;
		this.minimum = 0;
		this.maximum = 0;
		this.defaultValue = null;
		this.comment = null;

		this.sequenceStart = 1;
		this.prefix = null;
		this.suffix = null;
		this.pattern = null;
		this.expression = null;
		this.increment = 1;
		this.sequenceValue = 0;
		this.currentValue = 0;
		this.cachedValue = 0;
		this.sourceName = null;
		this.ordinal = 0;
		this.alias = null;
		this.deleted = false;
	}

	// package access to the private constructor, the second argument is not used
	ColumnDefinition2(ServerContext context, ColumnDefinition2 unused)
	{
		this(context);
	}
}
