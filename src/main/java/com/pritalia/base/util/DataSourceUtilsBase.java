package com.pritalia.base.util;

/**
 * The data source string of a database table: the scheme, the server name and the table name, separated by slashes.
 */
public class DataSourceUtilsBase
{
	public static final String DB_DATASOURCE_SCHEME = "db";
	public static final String DB_DATASOURCE_SCHEME_COLON_SLASH = DB_DATASOURCE_SCHEME + ":/";

	public static String createDBTableDataSource(String serverName, String tableName)
	{
		if (serverName == null && tableName == null) return null;
		return DB_DATASOURCE_SCHEME_COLON_SLASH + (serverName == null ? "" : serverName) + '/' + (tableName == null ? "" : tableName);
	}

	/**
	 * @return {server name, table name} of a table data source (the table name null when it has none), null for another data source
	 */
	public static String[] getDBServernameTablename(String dataSource)
	{
		if (dataSource == null || !dataSource.startsWith(DB_DATASOURCE_SCHEME_COLON_SLASH)) return null;
		String rest = dataSource.substring(DB_DATASOURCE_SCHEME_COLON_SLASH.length());
		int slash = rest.indexOf('/');
		if (slash < 0) return new String[] { rest, null };
		return new String[] { rest.substring(0, slash), slash == rest.length() - 1 ? null : rest.substring(slash + 1) };
	}
}
