package com.pritalia.j2db.persistence;

/**
 * A persist with a name.
 */
public interface ISupportName extends Named
{
}
