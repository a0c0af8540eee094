package com.pritalia.j2db.server.xmlimport;

class ColumnInfo
{
	final JarRepositoryParser context;
	String name;
	int fromIndex;
	int toIndex;

	private ColumnInfo(JarRepositoryParser context)
	{
		this.context = context;
		this.name = null;
		this.fromIndex = -1;
		this.toIndex = -1;
	}

	// package access to the private constructor, the second argument is not used
	ColumnInfo(JarRepositoryParser context, ColumnInfo unused)
	{
		this(context);
	}
}
