/*
 * Holds package-visible collections and parse state tied to one SolutionImporter. The constructor
 * leaves every field except the context null, so code using an instance must assign each
 * collection before it reads it.
 */
package com.pritalia.j2db.persistence;

import java.util.Map;
import java.util.Set;

/**
 * Holder for sets of objects; a utility class.
 * 
 */
public class ObjectSets
{
	protected ObjectSets(SolutionImporter context)
	{
		this.context = context;
		indexes = null;
		setsByName = null;
		pending = null;
		nodes = null;
		objects = null;
		nameHolders = null;
		links = null;
	}

	Set<NameHolder> nameHolders;
	final SolutionImporter context;

	Set<TagGroup> links;
	Set<ItemGroup> nodes;

	Set<Object> objects;

	Map<String, Set> setsByName;
	ParseState indexes;

	PendingNameCache pending;
}
