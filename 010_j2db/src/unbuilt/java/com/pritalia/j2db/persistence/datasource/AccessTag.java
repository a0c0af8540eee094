package com.pritalia.j2db.persistence.datasource;

// Marker argument type for the package constructor of LruEntry.
class AccessTag {
}
