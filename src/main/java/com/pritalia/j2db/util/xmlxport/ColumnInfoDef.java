package com.pritalia.j2db.util.xmlxport;

import java.util.List;

import com.pritalia.j2db.query.ColumnType;

/**
 * Definition of a column in an export: its database type and flags and its column info.
 */
public class ColumnInfoDef
{
	public String name;
	public ColumnType columnType;
	/** the sql type, length and auto enter sub type of the column as older exports hold them */
	public int datatype;
	public int length;
	public int systemValue;
	/** the position of the column in the table's creation order, -1 when not given */
	public int creationOrderIndex = -1;
	public List<ColumnType> compatibleColumnTypes;
	public int flags;
	public boolean allowNull;
	public int autoEnterType;
	public int autoEnterSubType;
	public String preSequenceChars;
	public String postSequenceChars;
	public String databaseSequenceName;
	public int sequenceStepSize;
	public String defaultValue;
	public String lookupValue;
	public String titleText;
	public String description;
	public String foreignType;
	public String validatorProperties;
	public String validatorName;
	public String converterProperties;
	public String converterName;
	public String defaultFormat;
	public String elementTemplateProperties;
	public String dataProviderID;
	public Integer containsMetaData;
}
