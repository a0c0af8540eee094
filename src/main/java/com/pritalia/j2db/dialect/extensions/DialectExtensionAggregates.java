package com.pritalia.j2db.dialect.extensions;


/**
 * Dialect that renders aggregates its own way.
 */
public interface DialectExtensionAggregates
{
	SQLAggregate getAggregate(String aggregateName, int sqlType);
}
