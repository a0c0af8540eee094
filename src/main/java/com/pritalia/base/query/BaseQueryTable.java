package com.pritalia.base.query;

import java.io.Serializable;

/**
 * A table in a query. Each instance is one occurrence of the table in the query: two instances of the same table get their own alias.
 */
public class BaseQueryTable implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String alias;
	protected boolean aliasGenerated;
	protected String dataSource;
	protected String catalogName;
	protected String schemaName;
	protected boolean needsQuoting;

	/**
	 * @param name the sql name of the table
	 * @param dataSource the server that holds the table, may be null
	 * @param catalogName may be null
	 * @param schemaName may be null
	 * @param alias the alias in the query, null to let the generator pick one
	 * @param needsQuoting quote the name when it is not a valid identifier
	 */
	public BaseQueryTable(String name, String dataSource, String catalogName, String schemaName, String alias, boolean needsQuoting)
	{
		this.name = name;
		this.dataSource = dataSource;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.needsQuoting = needsQuoting;
		this.aliasGenerated = alias == null;
		this.alias = alias == null ? name : alias;
	}

	public String getName()
	{
		return name;
	}

	public String getAlias()
	{
		return alias;
	}

	/**
	 * @return true when no alias was given; the generator then derives one from the table name
	 */
	public boolean isAliasGenerated()
	{
		return aliasGenerated;
	}

	public String getDataSource()
	{
		return dataSource;
	}

	public String getCatalogName()
	{
		return catalogName;
	}

	public String getSchemaName()
	{
		return schemaName;
	}

	public boolean needsQuoting()
	{
		return needsQuoting;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (dataSource != null) sb.append(dataSource).append(':');
		if (catalogName != null) sb.append(catalogName).append('.');
		if (schemaName != null) sb.append(schemaName).append('.');
		sb.append(name);
		if (!aliasGenerated) sb.append(' ').append(alias);
		return sb.toString();
	}
}
