package com.pritalia.j2db.dialect.extensions;

import com.pritalia.j2db.dialect.ColumnMetaInfo;

/**
 * Dialect that corrects the column info read from the database meta data.
 */
public interface DialectExtensionColumnMetaInfoConverter
{
	void convertColumnMetaInfo(ColumnMetaInfo columnMetaInfo);
}
