package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.util.xmlxport.ColumnInfoDef;

import java.util.Comparator;

/**
 * Orders the column definitions of a parsed table by their creation order index.
 */
class ColumnOrderComparator implements Comparator<ColumnInfoDef>
{
	ColumnOrderComparator(TableDefXmlParser parser)
	{
	}

	public int compare(ColumnInfoDef c1, ColumnInfoDef c2)
	{
		return Integer.compare(c1.creationOrderIndex, c2.creationOrderIndex);
	}
}
