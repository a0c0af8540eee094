package com.pritalia.j2db.persistence;

/**
 * Checks names of new and renamed persists.
 */
public interface IValidateName
{
}
