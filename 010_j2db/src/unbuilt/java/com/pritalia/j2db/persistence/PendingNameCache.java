package com.pritalia.j2db.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a current name and integer indexes per name; a utility class.
 * 
 */
class PendingNameCache
{
	PendingNameCache(RelationContext relationContext)
	{
		this.relationContext = relationContext;
		indexesByName = new HashMap<String, HashMap<String, Integer>>();
		currentName = null;
	}

	Map<String, HashMap<String, Integer>> indexesByName;
	String currentName;
	final RelationContext relationContext;
}
