package com.pritalia.j2db.util.xmlxport;

/**
 * The meta data of a table in an export: its data source and the meta data as xml text.
 */
public class MetadataDef
{
	public String dataSource;
	public String tableMetaData;

	public MetadataDef()
	{
	}

	public MetadataDef(String dataSource, String tableMetaData)
	{
		this.dataSource = dataSource;
		this.tableMetaData = tableMetaData;
	}
}
