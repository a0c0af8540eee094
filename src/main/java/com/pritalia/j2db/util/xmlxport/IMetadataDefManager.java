package com.pritalia.j2db.util.xmlxport;

import java.util.List;

/**
 * Gives the table meta data to export (instead of reading it from the databases).
 */
public interface IMetadataDefManager
{
	List<MetadataDef> getMetadataDefsList();
}
