package com.pritalia.j2db.persistence;

import java.util.HashMap;

/**
 * Static convenience class shortcut for String mapped string properties.
 */
class StringMapProperty extends SerializableRuntimeProperty<HashMap<String, String>>
{
	private static final long serialVersionUID = 1L;
}
