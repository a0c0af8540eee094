package com.pritalia.j2db.persistence;

class ColumnInfo
{
	final MediaLoader repository;
	String name = null;
	int length = 0;
	int scale = 0;
	int precision = 0;
	boolean nullable = false;
	int sequenceStart = 0;
	int sequenceIncrement = 0;
	String defaultValue = null;
	String sequenceName = null;
	int step = 1;
	String foreignTable = null;
	String foreignColumn = null;
	String comment = null;
	String format = null;
	int maxLength = 1;
	int rowCount = 0;
	int dimension = 0;
	int index = 0;
	String description = null;
	int order = 0;
	String collation = null;
	boolean deleted = false;

	ColumnInfo(MediaLoader repository)
	{
		this.repository = repository;
	}
}
