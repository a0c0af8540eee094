package com.pritalia.j2db.persistence;

/**
 * Static convenience class shortcut for by name string properties.
 */
class StringProperty extends RuntimeProperty<String>
{
	private static final long serialVersionUID = 1L;
}
