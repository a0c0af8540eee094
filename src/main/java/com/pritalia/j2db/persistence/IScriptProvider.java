package com.pritalia.j2db.persistence;

/**
 * A persist that holds script source.
 */
public interface IScriptProvider extends ISupportName
{
}
