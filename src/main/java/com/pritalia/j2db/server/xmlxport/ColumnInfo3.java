/*
 * Mutable metadata record for one database column, bound for life to the MetadataReader that owns
 * it. Outside this class it can only be built through the constructor that takes a
 * ConstructorMarker, which delegates to the private one so every instance starts from the same
 * defaults.
 */
package com.pritalia.j2db.server.xmlxport;

/** column metadata holder
 */
class ColumnInfo3 {

	String columnName;

	int sqlType;

	int size;

	int decimalDigits;

	boolean nullable;

	int position;

	int radix;

	String defaultValue;

	String remarks;

	int flags;

	String typeName;

	String schemaName;

	String catalogName;

	String format;

	int keySeq;

	int minValue;

	int maxValue;

	int ordinal;

	String alias;

	int length;

	String comment;

	boolean autoIncrement;

	final MetadataReader owner;

	private ColumnInfo3(MetadataReader owner) {

		this.owner = owner;
		columnName = null;
		sqlType = 0;
		size = 0;
		decimalDigits = 0;
		nullable = false;
		position = 0;
		radix = 0;
		defaultValue = null;
		remarks = null;
		// flags and keySeq start at 1, while every other numeric field starts at 0.
		flags = 1;
		typeName = null;
		schemaName = null;
		catalogName = null;
		format = null;
		keySeq = 1;
		minValue = 0;
		maxValue = 0;
		ordinal = 0;
		alias = null;
		length = 0;
		comment = null;
		autoIncrement = false;
	}

	/**
	 * Delegates to the private constructor, so the owner and all defaults are set in one place.
	 */
	ColumnInfo3(MetadataReader owner, ConstructorMarker marker) {
		this(owner);
	}

}
