/*
 * Bundles data for one solution: a TableDefinition, a map from names to sets, a ServerDataCache,
 * and sets of relations, values, ConnectionSettings and ConstraintDefinitions. Every field except
 * context starts null, so readers must check a field before using it.
 */
package com.pritalia.j2db.server.xmlimport;

import java.util.Map;
import java.util.Set;

class SolutionData
{
	final ServerContext2 context;
	TableDefinition solution;
	Map<String, Set> tableMap;
	ServerDataCache dataFile;
	Set<RelationInfo> relations;
	Set<Object> values;
	Set<ConnectionSettings> columns;
	Set<ConstraintDefinition> indexes;

	private SolutionData(ServerContext2 context)
	{
		this.context = context;
		this.solution = null;
		this.tableMap = null;
		this.dataFile = null;
		this.relations = null;
		this.values = null;
		this.columns = null;
		this.indexes = null;
	}

	// package access to the private constructor, the second argument is not used
	SolutionData(ServerContext2 context, SolutionData unused)
	{
		this(context);
	}
}
