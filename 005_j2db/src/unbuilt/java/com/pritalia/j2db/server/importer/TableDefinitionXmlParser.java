/*
 * Reads an XML description of table sets, tables and their columns into a map from table-set name
 * to a set of TableDef objects, each holding ColumnInfoDef entries. The class is a SAX handler:
 * parse feeds the document through an XMLReader, startElement checks that each child element is
 * allowed by the inherited state field, and endElement stores the element's text on the current
 * table or column and moves state to the next allowed step. Table and column names that
 * SQLKeywords reports as keywords are collected into two lists that the getters expose after parse
 * returns.
 */
package com.pritalia.j2db.server.importer;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.keyword.SQLKeywords;
import com.pritalia.j2db.util.xmlxport.ColumnInfoDef;
import com.pritalia.j2db.util.xmlxport.TableDef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads table definition XML
 *
 */
public class TableDefinitionXmlParser extends BaseXmlHandler
{


	/**
	 * State values that startElement checks against; besides these, 0 means inside a leaf element
	 * and -1 means no further child is expected, set when the root closes or after the last column
	 * property.
	 */
	static final int STATE_EXPECT_ROOT = 1;
	static final int STATE_EXPECT_TABLE_SET = 2;
	static final int STATE_EXPECT_TABLE = 3;
	static final int STATE_TABLE_CREATE_SCRIPT = 4;
	static final int STATE_TABLE_METADATA = 5;
	static final int STATE_COLUMN_DEFINITION = 6;


	/**
	 * One state per optional column property, in their fixed order; ending a property's element
	 * sets the state to the next number, so the state is the earliest property still accepted.
	 */
	static final int STATE_COLUMN_PROPERTY_7 = 7;
	static final int STATE_COLUMN_PROPERTY_8 = 8;
	static final int STATE_COLUMN_PROPERTY_9 = 9;
	static final int STATE_COLUMN_PROPERTY_10 = 10;
	static final int STATE_COLUMN_PROPERTY_11 = 11;
	static final int STATE_COLUMN_PROPERTY_12 = 12;
	static final int STATE_COLUMN_PROPERTY_13 = 13;
	static final int STATE_COLUMN_PROPERTY_14 = 14;
	static final int STATE_COLUMN_PROPERTY_15 = 15;
	static final int STATE_COLUMN_PROPERTY_16 = 16;
	static final int STATE_COLUMN_PROPERTY_17 = 17;
	static final int STATE_COLUMN_PROPERTY_18 = 18;
	static final int STATE_COLUMN_PROPERTY_19 = 19;
	static final int STATE_COLUMN_PROPERTY_20 = 20;
	static final int STATE_COLUMN_PROPERTY_21 = 21;
	static final int STATE_COLUMN_PROPERTY_22 = 22;
	static final int STATE_COLUMN_PROPERTY_23 = 23;
	static final int STATE_COLUMN_PROPERTY_24 = 24;
	static final int STATE_COLUMN_PROPERTY_25 = 25;
	static final int STATE_COLUMN_PROPERTY_26 = 26;
	static final int STATE_COLUMN_PROPERTY_27 = 27;
	static final int STATE_COLUMN_PROPERTY_28 = 28;
	static final int STATE_COLUMN_PROPERTY_29 = 29;
	static final int STATE_COLUMN_PROPERTY_30 = 30;
	static final int STATE_COLUMN_PROPERTY_31 = 31;

	/**
	 * Waiting for the shared name element strings[2], whose text endElement assigns according to
	 * currentContext.
	 */
	static final int STATE_ELEMENT_PENDING = 32;
	static final int STATE_TABLE_PROPERTIES = 33;

	/**
	 * Tells endElement whether a closing name element names a table set, a table or a column.
	 */
	static final int CONTEXT_TABLE_SET = 1;
	static final int CONTEXT_TABLE = 2;
	static final int CONTEXT_COLUMN = 3;

	/**
	 * Created anew by startDocument; a table set is stored under the name read for it, and a
	 * repeated name replaces the earlier entry because HashMap.put overwrites.
	 */
	private Map<String, Set<TableDef>> tablesByTableSet;
	private String tableSetName;
	private Set<TableDef> tables;
	private TableDef currentTable;
	private ColumnInfoDef currentColumn;

	private int currentContext;
	/**
	 * Highest column-property state already started for the current column, reset to 0 when a
	 * column starts; a property start whose state is not above it is rejected.
	 */
	private int lastElementState;
	/**
	 * Refilled by each parse call and returned as the same list objects by the getters below.
	 */
	private List<String> keywordColumnNames;
	private List<String> keywordTableNames;

	/**
	 * Keyword lists are reset before the parse so they only hold names from this document; the
	 * reader reports both errors and content to this handler, and the returned set wraps the map
	 * built by startDocument and endElement. Because all progress lives in instance fields, one
	 * instance should run one parse at a time.
	 */
	public TableDefinitionSet parse(InputSource inputSource) throws IOException, RepositoryException, SAXException
	{
		keywordColumnNames = new ArrayList<String>();
		keywordTableNames = new ArrayList<String>();

		final XMLReader reader = XMLUtils.createXMLReader();
		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		reader.setFeature(strings[0], true);
		reader.parse(inputSource);
		return new TableDefinitionSet(tablesByTableSet);
	}

	/**
	 * Returns the list itself, not a copy; the next parse replaces it with a new list.
	 */
	public List<String> getKeywordTableNames()
	{
		return keywordTableNames;
	}

	public List<String> getKeywordColumnNames()
	{
		return keywordColumnNames;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// A fresh map per document keeps a reused parser from returning tables of an earlier
		// parse.
		tablesByTableSet = new HashMap<String, Set<TableDef>>();
		state = STATE_EXPECT_ROOT;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(namespaceURI, localName, qName, attributes);

		if (state == STATE_EXPECT_ROOT)
		{
			XMLUtils.checkElement(qName, strings[15]);
			state = STATE_EXPECT_TABLE_SET;
			return;
		}

		if (state == STATE_EXPECT_TABLE_SET)
		{
			XMLUtils.checkElement(qName, strings[17]);
			state = STATE_ELEMENT_PENDING;
			currentContext = CONTEXT_TABLE_SET;
			tables = new HashSet<TableDef>();
			return;
		}

		if (state == STATE_EXPECT_TABLE)
		{
			XMLUtils.checkElement(qName, strings[19]);
			state = STATE_ELEMENT_PENDING;
			currentContext = CONTEXT_TABLE;
			currentTable = new TableDef();
			// Null stands for a table with no metadata element; only the end of strings[6] sets
			// it.
			currentTable.isMetaData = null;
			return;
		}

		if (state == STATE_TABLE_CREATE_SCRIPT)
		{
			XMLUtils.checkElement(qName, strings[32]);
			// 0: inside a leaf element, no further child element may start
			state = 0;
			return;
		}

		// Columns may start in both states, but the other three table-level elements only while
		// state is STATE_TABLE_PROPERTIES; ending strings[6] or a column sets
		// STATE_TABLE_METADATA, so after either one only further columns are accepted.
		if (state == STATE_TABLE_PROPERTIES || state == STATE_TABLE_METADATA)
		{
			if (strings[16].equals(qName))
			{
				XMLUtils.checkElement(qName, strings[16]);
				state = STATE_ELEMENT_PENDING;
				currentContext = CONTEXT_COLUMN;
				currentColumn = new ColumnInfoDef();
				// A missing order attribute gives -1; otherwise the attribute is parsed as an
				// integer and any parse failure comes from XMLUtils.parseInt.
				String orderIndexStr = attributes.getValue(strings[36]);
				if (orderIndexStr == null)
				{
					currentColumn.creationOrderIndex = -1;
				}
				else
				{
					currentColumn.creationOrderIndex = XMLUtils.parseInt(orderIndexStr);
				}
				// Each column starts its property order check from zero.
				lastElementState = 0;
				return;
			}
			if (strings[31].equals(qName) && state == STATE_TABLE_PROPERTIES)
			{
				state = 0;
			}
			else if (strings[6].equals(qName) && state == STATE_TABLE_PROPERTIES)
			{
				state = 0;
			}
			else if (strings[32].equals(qName) && state == STATE_TABLE_PROPERTIES)
			{
				state = 0;
			}
			else
			{
				throw new SAXException(strings[38] + qName + strings[40]);
			}
			return;
		}

		// After a column's name, the type element strings[29] must come next; its end sets the
		// first property state.
		if (state == STATE_COLUMN_DEFINITION)
		{
			XMLUtils.checkElement(qName, strings[29]);
			state = 0;
			return;
		}

		// Trace: after size ends, state is 8 and lastElementState is 7, so the check passes and
		// lastElementState becomes 8.
		if (state >= STATE_COLUMN_PROPERTY_7 && state <= STATE_COLUMN_PROPERTY_31)
		{
			if (state <= lastElementState)
			{
				throw new SAXException(strings[38] + qName + "");
			}
			lastElementState = state;
			// optional properties may be skipped, so each state also accepts every later property
			switch (state)
			{
				case STATE_COLUMN_PROPERTY_7 :
					if (strings[18].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_8 :
					if (strings[26].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_9 :
					if (strings[21].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_10 :
					if (strings[13].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_11 :
					if (strings[23].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_12 :
					if (strings[27].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_13 :
					if (strings[33].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_14 :
					if (strings[9].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_15 :
					if (strings[3].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_16 :
					if (strings[28].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_17 :
					if (strings[22].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_18 :
					if (strings[25].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_19 :
					if (strings[4].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_20 :
					if (strings[12].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_21 :
					if (strings[34].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_22 :
					if (strings[14].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_23 :
					if (strings[24].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_24 :
					if (strings[30].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_25 :
					if (strings[35].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_26 :
					if (strings[8].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_27 :
					if (strings[20].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_28 :
					if (strings[1].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_29 :
					if (strings[10].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_30 :
					if (strings[5].equals(qName))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PROPERTY_31 :
					if (strings[11].equals(qName))
					{
						state = 0;
						return;
					}
				default :
					// Reached when no case from the current state onward matched the element name.
					throw new SAXException(strings[37] + qName + "" + strings[39] + state);
			}
		}

		if (state == STATE_ELEMENT_PENDING)
		{
			XMLUtils.checkElement(qName, strings[2]);
			state = 0;
			return;
		}

		// States 0 and -1, among others, accept no child, so a start element in them fails here.
		throw new SAXException(strings[37] + qName + "");
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{

		super.endElement(namespaceURI, localName, qName);

		if (strings[15].equals(qName))
		{
			state = -1;
		}
		else if (strings[17].equals(qName))
		{
			// The table set is stored only when its element closes, after all its tables were
			// added.
			tablesByTableSet.put(tableSetName, tables);
			state = STATE_EXPECT_TABLE_SET;
		}
		else if (strings[2].equals(qName))
		{
			switch (currentContext)
			{
				case CONTEXT_TABLE_SET :
					tableSetName = text.substring(0, text.length());
					state = STATE_EXPECT_TABLE;
					break;

				case CONTEXT_TABLE :
					currentTable.name = text.substring(0, text.length());
					// Keyword names are recorded but still used unchanged as the table or column
					// name.
					if (SQLKeywords.checkIfKeyword(currentTable.name))
					{
						keywordTableNames.add(currentTable.name);
					}
					state = STATE_TABLE_PROPERTIES;
					break;

				case CONTEXT_COLUMN :
					currentColumn.name = text.substring(0, text.length());
					if (SQLKeywords.checkIfKeyword(currentColumn.name))
					{
						keywordColumnNames.add(currentColumn.name);
					}
					state = STATE_COLUMN_DEFINITION;
					break;
			}
		}
		else if (strings[19].equals(qName))
		{
			// Columns are sorted with ColumnOrderComparator before the table joins the set.
			Collections.sort(currentTable.columnInfoDefSet, new ColumnOrderComparator(this));
			tables.add(currentTable);
			state = STATE_EXPECT_TABLE;
		}
		else if (strings[31].equals(qName))
		{
			currentTable.tableType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_TABLE_PROPERTIES;
		}
		else if (strings[6].equals(qName))
		{
			currentTable.isMetaData = Boolean.valueOf(text.substring(0, text.length()));
			// Ending the metadata flag moves the table into the columns-only state.
			state = STATE_TABLE_METADATA;
		}
		else if (strings[32].equals(qName))
		{
			currentTable.createScript = text.substring(0, text.length());
			state = STATE_TABLE_PROPERTIES;
		}
		else if (strings[16].equals(qName))
		{
			currentTable.columnInfoDefSet.add(currentColumn);
			state = STATE_TABLE_METADATA;
		}
		else if (strings[29].equals(qName))
		{
			int sqlType = XMLUtils.parseInt(text.substring(0, text.length()));
			// Type, size and scale each rebuild the ColumnType, keeping the other two values from
			// the existing one or 0 if none; example: type 12 then size 50 gives getInstance(12,
			// 0, 0) then getInstance(12, 50, 0).
			currentColumn.columnType = ColumnType.getInstance(sqlType, currentColumn.columnType == null ? 0 : currentColumn.columnType.getLength(),
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getScale());
			state = STATE_COLUMN_PROPERTY_7;
		}
		else if (strings[18].equals(qName))
		{
			int size = XMLUtils.parseInt(text.substring(0, text.length()));
			currentColumn.columnType = ColumnType.getInstance(currentColumn.columnType == null ? 0 : currentColumn.columnType.getSqlType(), size,
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getScale());
			state = STATE_COLUMN_PROPERTY_8;
		}
		else if (strings[26].equals(qName))
		{
			int scale = XMLUtils.parseInt(text.substring(0, text.length()));
			currentColumn.columnType = ColumnType.getInstance(currentColumn.columnType == null ? 0 : currentColumn.columnType.getSqlType(),
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getLength(), scale);
			state = STATE_COLUMN_PROPERTY_9;
		}
		else if (strings[21].equals(qName))
		{
			currentColumn.compatibleColumnTypes = XMLUtils.parseColumnTypeArray(text.substring(0, text.length()));
			state = STATE_COLUMN_PROPERTY_10;
		}
		else if (strings[13].equals(qName))
		{
			// Both this element and strings[23] OR their values into flags, so 1 and then 4 add up
			// to 5 on top of the existing bits.
			currentColumn.flags |= XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_PROPERTY_11;
		}
		else if (strings[23].equals(qName))
		{
			currentColumn.flags |= XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_PROPERTY_12;
		}
		else if (strings[27].equals(qName))
		{
			// Any non-zero number means nulls are allowed; 0 means they are not.
			currentColumn.allowNull = XMLUtils.parseInt(text.substring(0, text.length())) != 0;
			state = STATE_COLUMN_PROPERTY_13;
		}
		else if (strings[33].equals(qName))
		{
			currentColumn.autoEnterType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_PROPERTY_14;
		}
		else if (strings[9].equals(qName))
		{
			currentColumn.autoEnterSubType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_PROPERTY_15;
		}
		else if (strings[3].equals(qName))
		{
			currentColumn.preSequenceChars = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_16;
		}
		else if (strings[28].equals(qName))
		{
			currentColumn.postSequenceChars = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_17;
		}
		else if (strings[22].equals(qName))
		{
			currentColumn.databaseSequenceName = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_18;
		}
		else if (strings[25].equals(qName))
		{
			currentColumn.sequenceStepSize = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_PROPERTY_19;
		}
		else if (strings[4].equals(qName))
		{
			currentColumn.defaultValue = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_20;
		}
		else if (strings[12].equals(qName))
		{
			currentColumn.lookupValue = (text.substring(0, text.length()));
			state = STATE_COLUMN_PROPERTY_21;
		}
		else if (strings[34].equals(qName))
		{
			currentColumn.titleText = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_22;
		}
		else if (strings[14].equals(qName))
		{
			currentColumn.description = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_23;
		}
		else if (strings[24].equals(qName))
		{
			currentColumn.foreignType = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_24;
		}
		else if (strings[30].equals(qName))
		{
			currentColumn.validatorProperties = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_25;
		}
		else if (strings[35].equals(qName))
		{
			currentColumn.validatorName = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_26;
		}
		else if (strings[8].equals(qName))
		{
			currentColumn.converterProperties = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_27;
		}
		else if (strings[20].equals(qName))
		{
			currentColumn.converterName = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_28;
		}
		else if (strings[1].equals(qName))
		{
			currentColumn.defaultFormat = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_29;
		}
		else if (strings[10].equals(qName))
		{
			currentColumn.elementTemplateProperties = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_30;
		}
		else if (strings[5].equals(qName))
		{
			currentColumn.dataProviderID = text.substring(0, text.length());
			state = STATE_COLUMN_PROPERTY_31;
		}
		else if (strings[11].equals(qName))
		{
			currentColumn.containsMetaData = XMLUtils.parseInt(text.substring(0, text.length()));
			// This is the last property, so -1 leaves no property state; the column's end element
			// then sets STATE_TABLE_METADATA.
			state = -1;
		}
		else
		{
			// An end element matching none of the known names stops the parse.
			throw new SAXException(strings[7] + qName + "");
		}
	}

	// element names and messages are stored XOR-encoded and decoded once at class load
	private static final String[] strings = decodeStrings(new String[] {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"" });

	private static String[] decodeStrings(String[] encoded)
	{
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++)
		{
			char[] chars = encoded[index].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5)
				{
					case 0 :
						key = 124;
						break;
					case 1 :
						key = 122;
						break;
					case 2 :
						key = 44;
						break;
					case 3 :
						key = 66;
						break;
					default :
						key = 73;
						break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			// Interning shares equal decoded strings; the handlers still compare names with
			// equals.
			decoded[index] = new String(chars).intern();
		}
		return decoded;
	}

}
