package com.pritalia.j2db.persistence.datasource;

/**
 * Connection validator of the persistence pool; the same role as the data sources' validator, so a validator of this package can be handed to them.
 */
public interface ConnectionValidator extends com.pritalia.j2db.datasource.ConnectionValidator
{
}
