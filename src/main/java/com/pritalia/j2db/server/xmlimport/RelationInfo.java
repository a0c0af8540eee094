package com.pritalia.j2db.server.xmlimport;

import java.util.HashSet;
import java.util.Set;

class RelationInfo
{
	final JarRepositoryParser context;
	String name;
	String type;
	Set<ColumnInfo> members;

	private RelationInfo(JarRepositoryParser context)
	{
		this.context = context;
		this.name = null;
		this.type = null;
		this.members = new HashSet<ColumnInfo>();
	}

	// package access to the private constructor, the second argument is not used
	RelationInfo(JarRepositoryParser context, RelationInfo unused)
	{
		this(context);
	}
}
