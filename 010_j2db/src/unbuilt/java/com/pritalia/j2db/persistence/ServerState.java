/*
 * Bundles a ServerRepository with a name, alias and url, all null at first, and an initially empty
 * set of name strings.
 */
package com.pritalia.j2db.persistence;

import java.util.HashSet;
import java.util.Set;

class ServerState
{
	final ServerRepository repository;
	String name = null;
	String alias = null;
	String url = null;
	Set<String> names = new HashSet<String>();

	ServerState(ServerRepository repository)
	{
		this.repository = repository;
	}
}
