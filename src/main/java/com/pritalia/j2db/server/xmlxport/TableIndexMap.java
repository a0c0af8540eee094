/*
 * Named map of maps holding an Integer for each pair of string keys; the outer map starts empty.
 */
package com.pritalia.j2db.server.xmlxport;

import java.util.HashMap;
import java.util.Map;

class TableIndexMap
{
	final MetaDataReader owner;
	String name;
	Map<String, Map<String, Integer>> indexes;

	TableIndexMap(final MetaDataReader owner)
	{
		this.owner = owner;
		this.name = null;
		this.indexes = new HashMap<String, Map<String, Integer>>();
	}
}
