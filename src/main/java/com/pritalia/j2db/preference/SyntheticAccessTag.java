package com.pritalia.j2db.preference;

/**
 * A tag class used to create synthetic access methods.
 */
class SyntheticAccessTag
{
}
