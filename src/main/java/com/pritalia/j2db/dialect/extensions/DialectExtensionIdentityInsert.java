package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that needs a setting to insert into identity columns.
 */
public interface DialectExtensionIdentityInsert
{
	String getEnableIdeintityInsertString(String tableName);

	String getDisableIdeintityInsertString(String tableName);

	boolean appendSettingToSql();

	String getIdentitySetString(String tableName, String columnName, int sqlType);
}
