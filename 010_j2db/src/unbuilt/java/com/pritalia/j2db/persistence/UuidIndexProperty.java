package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.util.HashMap;

/**
 * Static convenience class shortcut for UUID mapped index properties.
 */
class UuidIndexProperty extends SerializableRuntimeProperty<HashMap<UUID, Integer>>
{
	private static final long serialVersionUID = 1L;
}
