package com.pritalia.j2db.util.xmlxport;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of a table in an export: name, type, meta data flag and its columns in order.
 */
public class TableDef
{
	public String name;
	public int tableType;
	public Boolean isMetaData;
	public String createScript;
	public List<ColumnInfoDef> columnInfoDefSet = new ArrayList<ColumnInfoDef>();
}
