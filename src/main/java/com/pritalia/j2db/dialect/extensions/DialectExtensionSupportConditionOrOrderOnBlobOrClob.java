package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that tells whether blob/clob columns can be compared or sorted.
 */
public interface DialectExtensionSupportConditionOrOrderOnBlobOrClob
{
	boolean supportConditionOrOrderOnBlobOrClob();
}
