/*
 * Reads an XML table schema through a SAX reader and builds a TableSchema that maps each
 * table-group name to the set of TableDef objects parsed under it. The class is its own content
 * and error handler. startElement checks that each element is allowed in the current state and
 * prepares the object it opens. endElement stores the element's text into the current table or
 * column and moves the state on. The current* fields hold the objects under construction between
 * callbacks, nestingLevel tells the shared name element which object it names, and names that
 * SQLKeywords reports as keywords are gathered in two lists read after parseSchema returns.
 */
package com.pritalia.j2db.server.schema;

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
 * Parser for generated table schema files, which are xml files
 */
public class TableSchemaParser extends XmlHandlerBase
{
	/**
	 * State codes kept in the inherited state field. STATE_ROOT through STATE_TABLE_BODY cover the
	 * nesting above a column. The values 0 and -1, set directly in the handlers, mark a leaf
	 * element that may hold no child and a closed section after which any start element throws.
	 */
	static final int STATE_ROOT = 1;
	static final int STATE_TABLE_LIST = 2;
	static final int STATE_TABLE = 3;
	static final int STATE_CREATE_SCRIPT = 4;
	static final int STATE_TABLE_BODY = 5;

	/**
	 * STATE_COLUMN_END waits for the column's type element. The states from STATE_COLUMN_TYPE to
	 * STATE_DATA_PROVIDER are tested as one numeric range in startElement, so their numbers fix
	 * the order in which column children may appear, and renumbering them changes which files
	 * parse.
	 */
	static final int STATE_COLUMN_END = 6;
	static final int STATE_COLUMN_TYPE = 7;
	static final int STATE_COLUMN_LENGTH = 8;
	static final int STATE_COLUMN_SCALE = 9;
	static final int STATE_COMPATIBLE_TYPES = 10;

	static final int STATE_FLAGS = 11;
	static final int STATE_FLAGS_2 = 12;
	static final int STATE_ALLOW_NULL = 13;
	static final int STATE_AUTO_ENTER_TYPE = 14;
	static final int STATE_AUTO_ENTER_SUBTYPE = 15;
	static final int STATE_PRE_SEQUENCE = 16;
	static final int STATE_POST_SEQUENCE = 17;
	static final int STATE_SEQUENCE_NAME = 18;
	static final int STATE_SEQUENCE_STEP = 19;
	static final int STATE_DEFAULT_VALUE = 20;
	static final int STATE_LOOKUP_VALUE = 21;
	static final int STATE_TITLE = 22;
	static final int STATE_DESCRIPTION = 23;
	static final int STATE_FOREIGN_TYPE = 24;

	static final int STATE_VALIDATOR_PROPERTIES = 25;
	static final int STATE_VALIDATOR_NAME = 26;
	static final int STATE_CONVERTER_PROPERTIES = 27;
	static final int STATE_CONVERTER_NAME = 28;
	static final int STATE_DEFAULT_FORMAT = 29;
	static final int STATE_ELEMENT_TEMPLATE = 30;
	static final int STATE_DATA_PROVIDER = 31;
	static final int STATE_GENERIC = 32;

	/**
	 * Set after a table's name, type or script element closes, when a column or another of those
	 * table-level elements may open next.
	 */
	static final int STATE_AFTER_CHILD = 33;

	/**
	 * Tells the end of the shared name element whether its text names a table group, a table or a
	 * column.
	 */
	static final int LEVEL_TABLE = 1;
	static final int LEVEL_TABLE_SCRIPT = 2;
	static final int LEVEL_COLUMN = 3;

	/**
	 * Filled during one parse. The text of a name element read at LEVEL_TABLE becomes the key, and
	 * the TableDef set collected under it becomes the value. startDocument replaces the map, so
	 * each parse starts empty.
	 */
	private Map<String, Set<TableDef>> tablesByName;

	private String currentTableName;
	/**
	 * Collects the TableDefs of the group being read until the group closes. currentTable and
	 * currentColumn are replaced at each table or column start.
	 */
	private Set<TableDef> currentTables;
	private TableDef currentTable;
	private ColumnInfoDef currentColumn;
	private int nestingLevel;
	/**
	 * Highest column child state seen since the current column opened; reset to 0 at each column
	 * start and used to reject a state that does not rise.
	 */
	private int lastStateIndex;

	/**
	 * Replaced by new lists on each parseSchema call. A name that occurs several times is added
	 * once per occurrence.
	 */
	private List<String> keywordColumnNames;
	private List<String> keywordTableNames;


	/**
	 * Create and use a SAX reader
	 *
	 * @throws SAXException
	 * @throws IOException
	 * @throws RepositoryException
	 */
	public TableSchema parseSchema(InputSource inputSource) throws IOException, RepositoryException, SAXException
	{
		// Created before parsing because endElement appends to them, while tablesByName is created
		// in startDocument.
		keywordColumnNames = new ArrayList<String>();
		keywordTableNames = new ArrayList<String>();

		XMLReader reader = XMLUtils.createXMLReader();
		// The parser receives both content and error callbacks, so its own fields carry all state
		// between elements.
		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		// Index 39 is the last slot the static initializer fills. A SAX feature has to be set
		// before parse for it to apply to this document.
		reader.setFeature(lookupStrings[39], true);
		reader.parse(inputSource);

		// Wraps the map filled by endElement. If parse throws, no schema is returned and the
		// exception reaches the caller.
		return new TableSchema(tablesByName);
	}

	/**
	 * Returns the list held by the latest parseSchema call itself, not a copy; a later parseSchema
	 * call points the field at a new list.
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
		// Resets the result map and the state for each document so an instance can parse again;
		// the keyword lists are reset in parseSchema instead.
		super.startDocument();
		tablesByName = new HashMap<String, Set<TableDef>>();
		state = STATE_ROOT;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		// The first element is passed to XMLUtils.checkElement against lookupStrings[22] before
		// the state moves on to the table list.
		if (state == STATE_ROOT)
		{
			XMLUtils.checkElement(qName, lookupStrings[22]);
			state = STATE_TABLE_LIST;
			return;
		}

		// Each element under the root opens a group of tables. The next element must be the name
		// element, whose end at LEVEL_TABLE stores the group name.
		if (state == STATE_TABLE_LIST)
		{
			XMLUtils.checkElement(qName, lookupStrings[34]);
			state = STATE_GENERIC;
			nestingLevel = LEVEL_TABLE;
			currentTables = new HashSet<TableDef>();
			return;
		}

		// Reached after a group name or a finished table. Each element here starts one TableDef,
		// named by the name element that must follow.
		if (state == STATE_TABLE)
		{
			XMLUtils.checkElement(qName, lookupStrings[4]);
			state = STATE_GENERIC;
			nestingLevel = LEVEL_TABLE_SCRIPT;
			currentTable = new TableDef();
			// Stays null unless the metadata element appears, since only its end handler sets a
			// Boolean.
			currentTable.isMetaData = null;
			return;
		}

		if (state == STATE_CREATE_SCRIPT)
		{
			XMLUtils.checkElement(qName, lookupStrings[28]);
			// 0: inside a leaf element, no child element is allowed
			state = 0;
			return;
		}

		// STATE_TABLE_BODY allows only columns, while STATE_AFTER_CHILD also allows the table
		// type, metadata flag and script elements. Because the metadata flag's end sets
		// STATE_TABLE_BODY, only columns may follow it.
		if (state == STATE_TABLE_BODY || state == STATE_AFTER_CHILD)
		{
			if (lookupStrings[10].equals(qName))
			{
				// column
				XMLUtils.checkElement(qName, lookupStrings[10]);
				state = STATE_GENERIC;
				nestingLevel = LEVEL_COLUMN;
				currentColumn = new ColumnInfoDef();
				// A missing order attribute gives -1, which is the creation index the column sort
				// at the table's end then sees.
				String value = attributes.getValue(lookupStrings[36]);
				if (value == null)
				{
					currentColumn.creationOrderIndex = -1;
				}
				else
				{
					currentColumn.creationOrderIndex = XMLUtils.parseInt(value);
				}
				// Each column starts its ordered child sequence afresh, so the first child after
				// the type passes the rising check.
				lastStateIndex = 0;
				return;
			}

			if (lookupStrings[23].equals(qName) && state == STATE_AFTER_CHILD)
			{
				state = 0;
				return;
			}

			if (lookupStrings[14].equals(qName) && state == STATE_AFTER_CHILD)
			{
				state = 0;
				return;
			}

			if (lookupStrings[28].equals(qName) && state == STATE_AFTER_CHILD)
			{
				state = 0;
				return;
			}

			// Any other name, or a table-level child met in STATE_TABLE_BODY, fails the parse.
			throw new SAXException(lookupStrings[16] + qName + lookupStrings[29]);
		}

		// After the column name, the element read as the column's SQL type must come next. Its end
		// moves the state into the ordered range.
		if (state == STATE_COLUMN_END)
		{
			XMLUtils.checkElement(qName, lookupStrings[37]);
			state = 0;
			return;
		}

		// Inside a column the state rises as children close, since each child's end sets the state
		// named after it. Example: after the type the state is 7. A start of lookupStrings[12]
		// misses in case 7, falls into case 8 and matches, so the length element is skipped.
		// lastStateIndex becomes 7, the end sets state 9, and the next start passes because 9 is
		// above 7.
		if (state >= STATE_COLUMN_TYPE && state <= STATE_DATA_PROVIDER)
		{
			// Fails when the state did not rise since the previous column child, which happens
			// when an end handler set a number no higher than the one before.
			if (state <= lastStateIndex) throw new SAXException(lookupStrings[16] + qName + "");
			lastStateIndex = state;
			// falls through: a state accepts its next expected element or any one after it
			switch (state)
			{
				case STATE_COLUMN_TYPE :
					if (lookupStrings[5].equals(qName)) break;
				case STATE_COLUMN_LENGTH :
					if (lookupStrings[12].equals(qName)) break;
				case STATE_COLUMN_SCALE :
					if (lookupStrings[31].equals(qName)) break;
				case STATE_COMPATIBLE_TYPES :
					if (lookupStrings[17].equals(qName)) break;
				case STATE_FLAGS :
					if (lookupStrings[11].equals(qName)) break;
				case STATE_FLAGS_2 :
					if (lookupStrings[9].equals(qName)) break;
				case STATE_ALLOW_NULL :
					if (lookupStrings[6].equals(qName)) break;
				case STATE_AUTO_ENTER_TYPE :
					if (lookupStrings[30].equals(qName)) break;
				case STATE_AUTO_ENTER_SUBTYPE :
					if (lookupStrings[19].equals(qName)) break;
				case STATE_PRE_SEQUENCE :
					if (lookupStrings[8].equals(qName)) break;
				case STATE_POST_SEQUENCE :
					if (lookupStrings[7].equals(qName)) break;
				case STATE_SEQUENCE_NAME :
					if (lookupStrings[18].equals(qName)) break;
				case STATE_SEQUENCE_STEP :
					if (lookupStrings[21].equals(qName)) break;
				case STATE_DEFAULT_VALUE :
					if (lookupStrings[2].equals(qName)) break;
				case STATE_LOOKUP_VALUE :
					if (lookupStrings[25].equals(qName)) break;
				// From STATE_TITLE on, the cases are written in a different order from the state
				// numbers. Fall-through from STATE_TITLE therefore tests the
				// STATE_ELEMENT_TEMPLATE and STATE_DATA_PROVIDER names before the
				// STATE_DESCRIPTION one.
				case STATE_TITLE :
					if (lookupStrings[13].equals(qName)) break;
				case STATE_ELEMENT_TEMPLATE :
					if (lookupStrings[24].equals(qName)) break;
				case STATE_DATA_PROVIDER :
					if (lookupStrings[1].equals(qName)) break;
				case STATE_DESCRIPTION :
					if (lookupStrings[32].equals(qName)) break;
				case STATE_FOREIGN_TYPE :
					if (lookupStrings[27].equals(qName)) break;
				case STATE_VALIDATOR_PROPERTIES :
					if (lookupStrings[15].equals(qName)) break;
				case STATE_VALIDATOR_NAME :
					if (lookupStrings[3].equals(qName)) break;
				case STATE_CONVERTER_PROPERTIES :
					if (lookupStrings[20].equals(qName)) break;
				case STATE_CONVERTER_NAME :
					if (lookupStrings[26].equals(qName)) break;
				case STATE_DEFAULT_FORMAT :
					if (lookupStrings[35].equals(qName)) break;
				// A name that no case from the current state onward accepts ends the parse.
				default :
					throw new SAXException(lookupStrings[33] + qName + "");
			}
			// The accepted child is a leaf, so no element may start until its end sets the next
			// state.
			state = 0;
			return;
		}

		// Here the only element allowed is the name element, and nestingLevel decides at its end
		// what it names.
		if (state == STATE_GENERIC)
		{
			XMLUtils.checkElement(qName, lookupStrings[0]);
			state = 0;
		}
		else
		{
			// States 0 and -1, and any state no branch above handles, end here, so an element
			// inside a leaf or after a closed section throws.
			throw new SAXException(lookupStrings[33] + qName + "");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		// Closing the root sets -1, so any element after it is rejected.
		if (lookupStrings[22].equals(qName)) {state = -1;return;}
		// Stores the group under its name. A second group with the same name replaces the first
		// set, as HashMap.put keeps one value per key.
		if (lookupStrings[34].equals(qName)) {tablesByName.put(currentTableName, currentTables);state = STATE_TABLE_LIST;return;}
		if (lookupStrings[0].equals(qName))
		{
			// There is no default case, so a nestingLevel outside the three levels leaves the
			// state unchanged and just returns.
			switch (nestingLevel)
			{
				case LEVEL_TABLE :
					// Takes the whole of the inherited text as the group name.
					currentTableName = text.substring(0, text.length());
					state = STATE_TABLE;
					return;
				case LEVEL_TABLE_SCRIPT :
					currentTable.name = text.substring(0, text.length());
					// Keyword names are still accepted; they are only recorded for
					// getKeywordTableNames.
					if (SQLKeywords.checkIfKeyword(currentTable.name))
					{
						keywordTableNames.add(currentTable.name);
					}
					state = STATE_AFTER_CHILD;
					return;
				case LEVEL_COLUMN :
					currentColumn.name = text.substring(0, text.length());

					if (SQLKeywords.checkIfKeyword(currentColumn.name))
					{
						keywordColumnNames.add(currentColumn.name);
					}

					state = STATE_COLUMN_END;
			}
			return;
		}

		if (lookupStrings[4].equals(qName))
		{
			//sort the column info def in the order they were created
			Collections.sort(currentTable.columnInfoDefSet, new ColumnOrderComparator(this));
			// The table joins its group only once all its columns are added and sorted, and the
			// state goes back to await the next table.
			currentTables.add(currentTable);
			state = STATE_TABLE;
			return;
		}

		if (lookupStrings[23].equals(qName))
		{
			// Parsed as an int from the text, after which further table-level children or columns
			// may follow.
			currentTable.tableType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_AFTER_CHILD;
			return;
		}
		if (lookupStrings[14].equals(qName))
		{
			// Boolean.valueOf gives true only for the text true in any letter case; any other text
			// gives false.
			currentTable.isMetaData = Boolean.valueOf(text.substring(0, text.length()));
			// Moving to STATE_TABLE_BODY means no further table-level child is accepted after this
			// one.
			state = STATE_TABLE_BODY;
			return;
		}
		if (lookupStrings[28].equals(qName))
		{
			currentTable.createScript = text.substring(0, text.length());
			state = STATE_AFTER_CHILD;
			return;
		}
		// Columns are appended in document order here, and the sort at the table's end reorders
		// them.
		if (lookupStrings[10].equals(qName))
		{
			//end column
			currentTable.columnInfoDefSet.add(currentColumn);
			state = STATE_TABLE_BODY;
			return;
		}


		if (lookupStrings[37].equals(qName))
		{
			// Type, length and scale each rebuild the ColumnType from the other two current
			// values, using 0 where none exists yet. Example: type 12 gives getInstance(12, 0, 0),
			// then length 50 gives getInstance(12, 50, 0).
			int sqlType = XMLUtils.parseInt(text.substring(0, text.length()));
			currentColumn.columnType = ColumnType.getInstance(sqlType,
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getLength(),
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getScale());
			state = STATE_COLUMN_TYPE;
			return;
		}

		if (lookupStrings[5].equals(qName))
		{
			int length = XMLUtils.parseInt(text.substring(0, text.length()));
			currentColumn.columnType = ColumnType.getInstance(
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getSqlType(), length,
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getScale());
			state = STATE_COLUMN_LENGTH;
			return;
		}
		if (lookupStrings[12].equals(qName))
		{
			int scale = XMLUtils.parseInt(text.substring(0, text.length()));
			currentColumn.columnType = ColumnType.getInstance(
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getSqlType(),
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getLength(), scale);
			state = STATE_COLUMN_SCALE;
			return;
		}
		if (lookupStrings[31].equals(qName))
		{
			currentColumn.compatibleColumnTypes = XMLUtils.parseColumnTypeArray(text.substring(0, text.length()));
			state = STATE_COMPATIBLE_TYPES;
			return;
		}
		if (lookupStrings[17].equals(qName))
		{
			// Both flag elements OR into the same field, so values 1 and 4 leave flags at 5,
			// starting from whatever a new ColumnInfoDef holds.
			currentColumn.flags |= XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_FLAGS;
			return;
		}
		if (lookupStrings[11].equals(qName))
		{
			currentColumn.flags |= XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_FLAGS_2;
			return;
		}
		if (lookupStrings[9].equals(qName))
		{
			// Any nonzero number allows null; 0 forbids it.
			currentColumn.allowNull = (XMLUtils.parseInt(text.substring(0, text.length())) != 0);
			state = STATE_ALLOW_NULL;
			return;
		}
		if (lookupStrings[6].equals(qName))
		{
			currentColumn.autoEnterType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_AUTO_ENTER_TYPE;
			return;
		}
		if (lookupStrings[30].equals(qName))
		{
			currentColumn.autoEnterSubType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_AUTO_ENTER_SUBTYPE;
			return;
		}
		if (lookupStrings[19].equals(qName))
		{
			currentColumn.preSequenceChars = text.substring(0, text.length());
			state = STATE_PRE_SEQUENCE;
			return;
		}
		if (lookupStrings[8].equals(qName))
		{
			currentColumn.postSequenceChars = text.substring(0, text.length());
			state = STATE_POST_SEQUENCE;
			return;
		}
		if (lookupStrings[7].equals(qName))
		{
			currentColumn.databaseSequenceName = text.substring(0, text.length());
			state = STATE_SEQUENCE_NAME;
			return;
		}
		if (lookupStrings[18].equals(qName))
		{
			currentColumn.sequenceStepSize = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_SEQUENCE_STEP;
			return;
		}
		if (lookupStrings[21].equals(qName))
		{
			currentColumn.defaultValue = text.substring(0, text.length());
			state = STATE_DEFAULT_VALUE;
			return;
		}
		if (lookupStrings[2].equals(qName))
		{
			currentColumn.lookupValue = text.substring(0, text.length());
			state = STATE_LOOKUP_VALUE;
			return;
		}
		if (lookupStrings[25].equals(qName))
		{
			currentColumn.titleText = text.substring(0, text.length());
			state = STATE_TITLE;
			return;
		}
		if (lookupStrings[13].equals(qName))
		{
			currentColumn.description = text.substring(0, text.length());
			state = STATE_DESCRIPTION;
			return;
		}
		if (lookupStrings[32].equals(qName))
		{
			currentColumn.foreignType = text.substring(0, text.length());
			state = STATE_FOREIGN_TYPE;
			return;
		}
		if (lookupStrings[27].equals(qName))
		{
			currentColumn.validatorProperties = text.substring(0, text.length());
			state = STATE_VALIDATOR_PROPERTIES;
			return;
		}
		if (lookupStrings[15].equals(qName))
		{
			currentColumn.validatorName = text.substring(0, text.length());
			state = STATE_VALIDATOR_NAME;
			return;
		}
		if (lookupStrings[3].equals(qName))
		{
			currentColumn.converterProperties = text.substring(0, text.length());
			state = STATE_CONVERTER_PROPERTIES;
			return;
		}
		if (lookupStrings[20].equals(qName))
		{
			currentColumn.converterName = text.substring(0, text.length());
			state = STATE_CONVERTER_NAME;
			return;
		}
		if (lookupStrings[26].equals(qName))
		{
			currentColumn.defaultFormat = text.substring(0, text.length());
			state = STATE_DEFAULT_FORMAT;
			return;
		}
		if (lookupStrings[35].equals(qName))
		{
			currentColumn.elementTemplateProperties = text.substring(0, text.length());
			state = STATE_ELEMENT_TEMPLATE;
			return;
		}
		if (lookupStrings[24].equals(qName))
		{
			currentColumn.dataProviderID = text.substring(0, text.length());
			state = STATE_DATA_PROVIDER;
			return;
		}
		if (lookupStrings[1].equals(qName))
		{
			// Last column child in the numeric order. Setting -1 makes any further start element
			// inside the column throw, while the column's own end tag is still handled.
			currentColumn.containsMetaData = XMLUtils.parseInt(text.substring(0, text.length()));
			state = -1;
			return;
		}

		// An end tag matching none of the known names fails the parse.
		throw new SAXException(lookupStrings[38] + qName + "");
	}

	/**
	 * Element names, message parts for the thrown SAXExceptions and the reader feature name,
	 * filled once by the static initializer and read by index.
	 */
	private static final String[] lookupStrings;
	static
	{
		String[] lookupStringsTmp = new String[40];
		// index is the next slot to fill. keyid picks the switch case for the coming pass, and -1
		// ends the loop.
		int index = 0;
		String string = "";
		int keyid = -1;
		do
		{
			// each pass decodes one string with a five character xor key and stores it at the next index
			String localDecodeString = string;
			int localKeyid = keyid;
			keyid = -1;
			string = "";

			char[] chars = localDecodeString.toCharArray();
			int len = chars.length;
			for (int i = 0; i < len; i++)
			{
				chars[i] ^= (i % 5 == 0 ? '%' : i % 5 == 1 ? 'o' : i % 5 == 2 ? '<' : i % 5 == 3 ? 'y' : '1');
			}
			String result = new String(chars).intern();

			// The first pass has keyid -1 and takes the default case, which fills index 0 and sets
			// keyid to 0. Cases 0 to 37 each fill the next slot and advance keyid. Case 38 fills
			// index 39 without setting keyid, so the loop stops after exactly 40 entries, the size
			// of the array.
			switch (localKeyid)
			{
				case 0 :
					lookupStringsTmp[index++] = result;
					keyid = 1;
					break;
				case 1 :
					lookupStringsTmp[index++] = result;
					keyid = 2;
					break;
				case 2 :
					lookupStringsTmp[index++] = result;
					keyid = 3;
					break;
				case 3 :
					lookupStringsTmp[index++] = result;
					keyid = 4;
					break;
				case 4 :
					lookupStringsTmp[index++] = result;
					keyid = 5;
					break;
				case 5 :
					lookupStringsTmp[index++] = result;
					keyid = 6;
					break;
				case 6 :
					lookupStringsTmp[index++] = result;
					keyid = 7;
					break;
				case 7 :
					lookupStringsTmp[index++] = result;
					keyid = 8;
					break;
				case 8 :
					lookupStringsTmp[index++] = result;
					keyid = 9;
					break;
				case 9 :
					lookupStringsTmp[index++] = result;
					keyid = 10;
					break;
				case 10 :
					lookupStringsTmp[index++] = result;
					keyid = 11;
					break;
				case 11 :
					lookupStringsTmp[index++] = result;
					keyid = 12;
					break;
				case 12 :
					lookupStringsTmp[index++] = result;
					keyid = 13;
					break;
				case 13 :
					lookupStringsTmp[index++] = result;
					keyid = 14;
					break;
				case 14 :
					lookupStringsTmp[index++] = result;
					keyid = 15;
					break;
				case 15 :
					lookupStringsTmp[index++] = result;
					keyid = 16;
					break;
				case 16 :
					lookupStringsTmp[index++] = result;
					keyid = 17;
					break;
				case 17 :
					lookupStringsTmp[index++] = result;
					keyid = 18;
					break;
				case 18 :
					lookupStringsTmp[index++] = result;
					keyid = 19;
					break;
				case 19 :
					lookupStringsTmp[index++] = result;
					keyid = 20;
					break;
				case 20 :
					lookupStringsTmp[index++] = result;
					keyid = 21;
					break;
				case 21 :
					lookupStringsTmp[index++] = result;
					keyid = 22;
					break;
				case 22 :
					lookupStringsTmp[index++] = result;
					keyid = 23;
					break;
				case 23 :
					lookupStringsTmp[index++] = result;
					keyid = 24;
					break;
				case 24 :
					lookupStringsTmp[index++] = result;
					keyid = 25;
					break;
				case 25 :
					lookupStringsTmp[index++] = result;
					keyid = 26;
					break;
				case 26 :
					lookupStringsTmp[index++] = result;
					keyid = 27;
					break;
				case 27 :
					lookupStringsTmp[index++] = result;
					keyid = 28;
					break;
				case 28 :
					lookupStringsTmp[index++] = result;
					keyid = 29;
					break;
				case 29 :
					lookupStringsTmp[index++] = result;
					keyid = 30;
					break;
				case 30 :
					lookupStringsTmp[index++] = result;
					keyid = 31;
					break;
				case 31 :
					lookupStringsTmp[index++] = result;
					keyid = 32;
					break;
				case 32 :
					lookupStringsTmp[index++] = result;
					keyid = 33;
					break;
				case 33 :
					lookupStringsTmp[index++] = result;
					keyid = 34;
					break;
				case 34 :
					lookupStringsTmp[index++] = result;
					keyid = 35;
					break;
				case 35 :
					lookupStringsTmp[index++] = result;
					keyid = 36;
					break;
				case 36 :
					lookupStringsTmp[index++] = result;
					keyid = 37;
					break;
				case 37 :
					lookupStringsTmp[index++] = result;
					keyid = 38;
					break;
				case 38 :
					lookupStringsTmp[index++] = result;
					break;
				default :
					lookupStringsTmp[index++] = result;
					keyid = 0;
					break;
			}
		}
		while (keyid != -1);
		// Assigned only after all 40 slots are filled.
		lookupStrings = lookupStringsTmp;
	}

} //end class TableSchemaParser
