package com.pritalia.j2db.persistence;

/**
 * A persist that can be renamed.
 */
public interface ISupportUpdateableName extends NamedUpdatable, ISupportName
{
}
