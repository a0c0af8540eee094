/*
 * Empty package-private type that serves as the parameter type of PoolEntry's package-visible
 * constructor.
 */
package com.pritalia.j2db.persistence.datasource;

class AccessTag
{
}
