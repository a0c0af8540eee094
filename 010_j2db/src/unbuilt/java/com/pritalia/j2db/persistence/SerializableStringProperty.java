package com.pritalia.j2db.persistence;

/**
 * Static convenience class shortcut for by name serializable string properties.
 */
class SerializableStringProperty extends SerializableRuntimeProperty<String>
{
	private static final long serialVersionUID = 1L;
}
