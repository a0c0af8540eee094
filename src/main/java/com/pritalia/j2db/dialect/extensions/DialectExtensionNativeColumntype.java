package com.pritalia.j2db.dialect.extensions;

import com.pritalia.j2db.persistence.Column;

/**
 * Dialect with native column types.
 */
public interface DialectExtensionNativeColumntype
{
	String getNativeColumntype(Column column);
}
