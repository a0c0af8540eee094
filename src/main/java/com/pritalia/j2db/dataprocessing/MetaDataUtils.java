package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.Table;

import java.sql.Types;
import java.util.List;

/**
 * Rules for metadata tables, whose rows are exported and imported with a solution.
 */
public class MetaDataUtils
{
	private MetaDataUtils()
	{
	}

	/**
	 * A table can hold metadata when its rows are known by one key that can hold a UUID, so that they are the same rows on every server.
	 */
	public static boolean canBeMarkedAsMetaData(Table table)
	{
		if (table == null) return false;
		List<Column> pkColumns = table.getRowIdentColumns();
		if (pkColumns == null || pkColumns.size() != 1) return false;
		Column pk = pkColumns.get(0);
		switch (Column.mapToDefaultType(pk.getType()))
		{
			case Types.VARCHAR :
			case Types.CHAR :
				return pk.getLength() >= 36;
			case Types.BINARY :
			case Types.VARBINARY :
			case Types.BLOB :
				return pk.getLength() >= 16;
			default :
				return false;
		}
	}
}
