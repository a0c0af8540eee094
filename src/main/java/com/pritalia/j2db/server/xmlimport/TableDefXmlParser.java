/*
 * Parses a table definition XML stream with a SAX state machine and collects TableDef objects into
 * sets keyed by table name. The inherited state field records what the next start element may be.
 * startElement checks each element against that state and usually sets state 0, so that only the
 * matching endElement picks the next state. endElement stores the buffered text into the current
 * table or column and advances the state, so column properties are accepted only in one fixed
 * ascending order. Element names, an attribute name and message parts all come from the static
 * strings table. Names that SQLKeywords reports as keywords are also listed for the caller.
 */
package com.pritalia.j2db.server.xmlimport;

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
 * Class for parsing table definition XML into TableDef instances, grouped by name.
 *
 */
public class TableDefXmlParser extends AbstractXmlHandler
{
	/**
	 * The column property states 7 through 31 form a contiguous ascending range. startElement
	 * relies on it for its range test and for its fall-through switch, so renumbering or inserting
	 * a value here changes which property orders are accepted.
	 */
	final static int STATE_ROOT = 1;
	final static int STATE_TABLE_LIST = 2;
	final static int STATE_TABLE = 3;
	final static int STATE_CREATE_SCRIPT = 4;
	final static int STATE_COLUMN = 5;
	final static int STATE_COLUMN_SQL_TYPE = 6;
	final static int STATE_COLUMN_LENGTH = 7;
	final static int STATE_COLUMN_SCALE = 8;
	final static int STATE_COMPATIBLE_TYPES = 9;
	final static int STATE_FLAGS = 10;
	final static int STATE_EXTRA_FLAGS = 11;
	final static int STATE_ALLOW_NULL = 12;
	final static int STATE_AUTO_ENTER_TYPE = 13;
	final static int STATE_AUTO_ENTER_SUB_TYPE = 14;
	final static int STATE_PRE_SEQUENCE_CHARS = 15;
	final static int STATE_POST_SEQUENCE_CHARS = 16;
	final static int STATE_DATABASE_SEQUENCE_NAME = 17;
	final static int STATE_SEQUENCE_STEP_SIZE = 18;
	final static int STATE_DEFAULT_VALUE = 19;
	final static int STATE_LOOKUP_VALUE = 20;
	final static int STATE_TITLE_TEXT = 21;
	final static int STATE_DESCRIPTION = 22;
	final static int STATE_FOREIGN_TYPE = 23;
	final static int STATE_VALIDATOR_PROPERTIES = 24;
	final static int STATE_VALIDATOR_NAME = 25;
	final static int STATE_CONVERTER_PROPERTIES = 26;
	final static int STATE_CONVERTER_NAME = 27;
	final static int STATE_DEFAULT_FORMAT = 28;
	final static int STATE_ELEMENT_TEMPLATE_PROPERTIES = 29;
	final static int STATE_DATA_PROVIDER_ID = 30;
	final static int STATE_CONTAINS_META_DATA = 31;
	final static int STATE_TABLE_BODY = 32;
	final static int STATE_TABLE_PROPERTIES = 33;

	/**
	 * The level tells endElement where the text of a name element goes: the entry key, the table,
	 * or the column.
	 */
	final static int LEVEL_TABLE_NAME = 1;
	final static int LEVEL_TABLE = 2;
	final static int LEVEL_COLUMN = 3;

	/**
	 * A new map is created in startDocument and filled in endElement each time a table list entry
	 * closes.
	 */
	private Map<String, Set<TableDef>> tablesByName;
	private String currentTableName;
	/**
	 * A new set is created at each table list entry; it is stored in the map when that entry ends.
	 */
	private Set<TableDef> currentTables; //set by current name
	private TableDef currentTable;
	private ColumnInfoDef currentColumn;

	private int level;
	/**
	 * The state at which the current column's last property element began; it is reset to 0 for
	 * each new column and must rise strictly.
	 */
	private int lastState;

	/**
	 * Names are appended in document order, and a keyword name seen twice appears twice.
	 */
	private List<String> reservedColumnNames;
	private List<String> reservedTableNames;

	public TableDefXmlParser()
	{
	}

	/**
	 * Runs one full parse with this object as both content and error handler. It fails with the
	 * SAX or IO exception raised during parsing. It returns no partial result.
	 */
	public TableDefMapHolder parse(InputSource is) throws IOException, RepositoryException, SAXException
	{
		// The lists are replaced before each parse, so the getters report only names found by the
		// latest call.
		reservedColumnNames = new ArrayList<String>();
		reservedTableNames = new ArrayList<String>();
		// create an xml reader
		XMLReader xmlReader = XMLUtils.createXMLReader();
		// tell it you can handle errors
		xmlReader.setErrorHandler(this);
		// tell it you can handle context
		xmlReader.setContentHandler(this);
		// a hidden (empty) feature name is treated as absent: not set
		if (strings[40].length() > 0) xmlReader.setFeature(strings[40], true);

		// parse the file
		xmlReader.parse(is);

		// The holder wraps the map that startDocument created for this parse.
		return new TableDefMapHolder(tablesByName);
	}

	/**
	 * @return the reservedTableNames
	 */
	public List<String> getReservedTableNames()
	{
		// Returns the field itself, so a later parse replaces it instead of altering a list
		// already handed out.
		return reservedTableNames;
	}

	/**
	 * @return the reservedColumnNames
	 */
	public List<String> getReservedColumnNames()
	{
		// Returns the field itself, so a later parse replaces it instead of altering a list
		// already handed out.
		return reservedColumnNames;
	}

	/**
	 * The superclass runs first, and then this class resets the table map and expects the root
	 * element.
	 */
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		tablesByName = new HashMap<String, Set<TableDef>>();
		state = STATE_ROOT;
	}

	/**
	 * When no branch matches the current state, the method falls through to the final throw. This
	 * includes state 0, which means a leaf element is open, and -1, which is set after the root or
	 * after the last column property.
	 */
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException
	{
		super.startElement(uri, name, qName, atts);
		if (state == STATE_ROOT)
		{
			// Only the root element is accepted first; after it each child must start a table list
			// entry.
			XMLUtils.checkElement(qName, strings[9]);
			state = STATE_TABLE_LIST;
			return;
		}
		if (state == STATE_TABLE_LIST)
		{
			// A table list entry starts a fresh set. Its first name element is read at
			// LEVEL_TABLE_NAME and becomes the map key.
			XMLUtils.checkElement(qName, strings[32]);
			state = STATE_TABLE_BODY;
			level = LEVEL_TABLE_NAME;

			currentTables = new HashSet<TableDef>();
			return;
		}
		if (state == STATE_TABLE)
		{
			// The table's metadata flag stays null unless the table has its own metadata element.
			XMLUtils.checkElement(qName, strings[5]);
			state = STATE_TABLE_BODY;
			level = LEVEL_TABLE;

			currentTable = new TableDef();
			currentTable.isMetaData = null;
			return;
		}

		if (state == STATE_CREATE_SCRIPT)
		{
			XMLUtils.checkElement(qName, strings[16]);
			state = 0;
			return;
		}

		// After the table name, or after any column, the next element may be a column. The three
		// table-level property elements are accepted only while state is STATE_TABLE_PROPERTIES.
		if (state == STATE_TABLE_PROPERTIES || state == STATE_COLUMN)
		{
			if (strings[21].equals(qName))
			{
				XMLUtils.checkElement(qName, strings[21]);
				state = STATE_TABLE_BODY;
				level = LEVEL_COLUMN;

				currentColumn = new ColumnInfoDef();

				// If the order attribute is absent, the column gets -1 as its creation order
				// index.
				String s = atts.getValue(strings[36]);
				if (s == null)
				{
					currentColumn.creationOrderIndex = -1;
				}
				else
				{
					currentColumn.creationOrderIndex = XMLUtils.parseInt(s);
				}

				// Clearing lastState lets the new column's properties start again from the lowest
				// property state.
				lastState = 0;

				return;
			}
			// Each of these three table properties sets state 0, and its end element chooses the
			// next state.
			if (strings[2].equals(qName) && state == STATE_TABLE_PROPERTIES)
			{
				state = 0;
				return;
			}
			// Ending this element moves to STATE_COLUMN, so the three table properties are
			// rejected once it has been seen.
			if (strings[30].equals(qName) && state == STATE_TABLE_PROPERTIES)
			{
				state = 0;
				return;
			}
			if (strings[16].equals(qName) && state == STATE_TABLE_PROPERTIES)
			{
				state = 0;
				return;
			}
			// Any other element at table or column level aborts the parse.
			throw new SAXException(strings[38] + qName + strings[37]);
		}

		// Right after the column name, the type element is the only child accepted.
		if (state == STATE_COLUMN_SQL_TYPE)
		{
			XMLUtils.checkElement(qName, strings[24]);
			state = 0;
			return;
		}

		// The state is the earliest property still allowed. Any later property may appear instead,
		// because earlier ones are optional, but an earlier one may not.
		if (state >= STATE_COLUMN_LENGTH && state <= STATE_CONTAINS_META_DATA)
		{
			// verify the state order.
			if (state <= lastState)
			{
				throw new SAXException(strings[38] + qName + "");
			}
			// lastState records the state on entry, not the case that matched.
			lastState = state;
			// cases fall through: the element may be the expected property or any later one
			switch (state)
			{
				case STATE_COLUMN_LENGTH :
					if (strings[34].equals(qName)) break;
				case STATE_COLUMN_SCALE :
					if (strings[14].equals(qName)) break;
				case STATE_COMPATIBLE_TYPES :
					if (strings[26].equals(qName)) break;
				case STATE_FLAGS :
					if (strings[10].equals(qName)) break;
				case STATE_EXTRA_FLAGS :
					if (strings[33].equals(qName)) break;
				case STATE_ALLOW_NULL :
					if (strings[20].equals(qName)) break;
				case STATE_AUTO_ENTER_TYPE :
					if (strings[13].equals(qName)) break;
				case STATE_AUTO_ENTER_SUB_TYPE :
					if (strings[6].equals(qName)) break;
				case STATE_PRE_SEQUENCE_CHARS :
					if (strings[15].equals(qName)) break;
				case STATE_POST_SEQUENCE_CHARS :
					if (strings[12].equals(qName)) break;
				case STATE_DATABASE_SEQUENCE_NAME :
					if (strings[29].equals(qName)) break;
				case STATE_SEQUENCE_STEP_SIZE :
					if (strings[11].equals(qName)) break;
				case STATE_DEFAULT_VALUE :
					if (strings[3].equals(qName)) break;
				case STATE_LOOKUP_VALUE :
					if (strings[8].equals(qName)) break;
				case STATE_TITLE_TEXT :
					if (strings[25].equals(qName)) break;
				case STATE_DESCRIPTION :
					if (strings[23].equals(qName)) break;
				case STATE_FOREIGN_TYPE :
					if (strings[22].equals(qName)) break;
				case STATE_VALIDATOR_PROPERTIES :
					if (strings[1].equals(qName)) break;
				case STATE_VALIDATOR_NAME :
					if (strings[17].equals(qName)) break;
				case STATE_CONVERTER_PROPERTIES :
					if (strings[7].equals(qName)) break;
				case STATE_CONVERTER_NAME :
					if (strings[4].equals(qName)) break;
				case STATE_DEFAULT_FORMAT :
					if (strings[19].equals(qName)) break;
				case STATE_ELEMENT_TEMPLATE_PROPERTIES :
					if (strings[31].equals(qName)) break;
				case STATE_DATA_PROVIDER_ID :
					if (strings[28].equals(qName)) break;
				case STATE_CONTAINS_META_DATA :
					if (strings[27].equals(qName)) break;
				// This is reached when the element is unknown or is a property that should have
				// come before the current state.
				default :
					throw new SAXException(strings[35] + qName + "" + strings[39] + state);
			}
			state = 0;
			return;
		}

		//TABLE_BODY
		if (state == STATE_TABLE_BODY)
		{
			XMLUtils.checkElement(qName, strings[0]);
			state = 0;
			return;
		}

		// This throw covers an element nested inside a leaf (state 0) and any element after the
		// sequence has ended (state -1).
		throw new SAXException(strings[35] + qName + "");
	}

	/**
	 * Dispatch here goes by element name only, so the state this method sets is what startElement
	 * checks next. Each value is taken as the whole current text of the inherited buffer.
	 */
	@SuppressWarnings("nls")
	@Override
	public void endElement(String uri, String name, String qName) throws SAXException
	{
		super.endElement(uri, name, qName);

		if (strings[9].equals(qName))
		{
			// With state -1, any further start element fails.
			state = -1;
			// end the document
			return;
		}
		// HashMap.put replaces an earlier set stored under the same name, so when entries repeat a
		// name only the last one is kept.
		if (strings[32].equals(qName))
		{
			//add the current set under the current table name
			tablesByName.put(currentTableName, currentTables);
			state = STATE_TABLE_LIST;
			return;
		}
		if (strings[0].equals(qName))
		{
			// The level was set by the start element that enclosed this name, so one element name
			// serves three purposes.
			switch (level)
			{
				case LEVEL_TABLE_NAME :
				{
					// This name keys the set in the map; the next element must be a table.
					currentTableName = buffer.substring(0, buffer.length());
					state = STATE_TABLE;
					break;
				}
				case LEVEL_TABLE :
				{
					currentTable.name = buffer.substring(0, buffer.length());
					// A keyword name is still used as the table name and is only recorded for the
					// caller.
					if (SQLKeywords.checkIfKeyword(currentTable.name))
					{
						reservedTableNames.add(currentTable.name);
					}
					state = STATE_TABLE_PROPERTIES;
					break;
				}
				case LEVEL_COLUMN :
				{
					currentColumn.name = buffer.substring(0, buffer.length());
					if (SQLKeywords.checkIfKeyword(currentColumn.name))
					{
						reservedColumnNames.add(currentColumn.name);
					}
					// The column's next child must be its type element.
					state = STATE_COLUMN_SQL_TYPE;
					break;
				}
			}
			return;
		}

		// The column list is sorted by ColumnOrderComparator, which gets this parser, before the
		// table joins the set. State returns to STATE_TABLE so another table may follow in the
		// same entry.
		if (strings[5].equals(qName))
		{
			// sort the columns and store the finished table
			Collections.sort(currentTable.columnInfoDefSet, new ColumnOrderComparator(this));
			currentTables.add(currentTable);
			state = STATE_TABLE;
			return;
		}

		if (strings[2].equals(qName))
		{
			// The table type is read as an integer from the element text.
			currentTable.tableType = XMLUtils.parseInt(buffer.substring(0, buffer.length()));
			state = STATE_TABLE_PROPERTIES;
			return;
		}

		if (strings[30].equals(qName))
		{
			// Boolean.valueOf gives true only for the text true in any letter case; any other text
			// gives false.
			currentTable.isMetaData = Boolean.valueOf(buffer.substring(0, buffer.length()));
			state = STATE_COLUMN;
			return;
		}

		if (strings[16].equals(qName))
		{
			// After the create script, state returns to table properties, so the other table-level
			// elements may still follow.
			currentTable.createScript = buffer.substring(0, buffer.length());
			state = STATE_TABLE_PROPERTIES;
			return;
		}

		if (strings[21].equals(qName))
		{
			// Columns are appended in document order and sorted only when the table closes.
			currentTable.columnInfoDefSet.add(currentColumn);
			state = STATE_COLUMN;
			return;
		}

		//---------- properties -------------
		if (strings[24].equals(qName))
		{
			// ColumnType values are rebuilt rather than updated. The type, length and scale
			// elements each keep the other two parts from the previous instance, or use 0 when
			// there is none. Example: type t with no earlier value gives getInstance(t, 0, 0), and
			// a later length 50 gives getInstance(t, 50, 0).
			int type = XMLUtils.parseInt(buffer.substring(0, buffer.length()));
			currentColumn.columnType = ColumnType.getInstance(type, (currentColumn.columnType == null) ? 0 : currentColumn.columnType.getLength(),
				(currentColumn.columnType == null) ? 0 : currentColumn.columnType.getScale());
			state = STATE_COLUMN_LENGTH;
			return;
		}

		if (strings[34].equals(qName))
		{
			int length = XMLUtils.parseInt(buffer.substring(0, buffer.length()));
			currentColumn.columnType = ColumnType.getInstance(
				(currentColumn.columnType == null) ? 0 : currentColumn.columnType.getSqlType(), length,
				(currentColumn.columnType == null) ? 0 : currentColumn.columnType.getScale());
			state = STATE_COLUMN_SCALE;
			return;
		}

		if (strings[14].equals(qName))
		{
			int scale = XMLUtils.parseInt(buffer.substring(0, buffer.length()));
			currentColumn.columnType = ColumnType.getInstance((currentColumn.columnType == null) ? 0 : currentColumn.columnType.getSqlType(),
				(currentColumn.columnType == null) ? 0 : currentColumn.columnType.getLength(), scale);
			state = STATE_COMPATIBLE_TYPES;
			return;
		}

		if (strings[26].equals(qName))
		{
			// The element text is turned into an array of column types by
			// XMLUtils.parseColumnTypeArray.
			currentColumn.compatibleColumnTypes = XMLUtils.parseColumnTypeArray(buffer.substring(0, buffer.length()));
			state = STATE_FLAGS;
			return;
		}

		if (strings[10].equals(qName))
		{
			// Both flag elements OR into the same field. Example: values 1 and 4 add bits 1 and 4
			// to whatever flags already holds.
			currentColumn.flags |= XMLUtils.parseInt(buffer.substring(0, buffer.length()));
			state = STATE_EXTRA_FLAGS;
			return;
		}

		if (strings[33].equals(qName))
		{
			currentColumn.flags |= XMLUtils.parseInt(buffer.substring(0, buffer.length()));
			state = STATE_ALLOW_NULL;
			return;
		}

		if (strings[20].equals(qName))
		{
			// Any nonzero integer means nulls are allowed, and 0 means they are not.
			currentColumn.allowNull = XMLUtils.parseInt(buffer.substring(0, buffer.length())) != 0;
			state = STATE_AUTO_ENTER_TYPE;
			return;
		}

		if (strings[13].equals(qName))
		{
			currentColumn.autoEnterType = XMLUtils.parseInt(buffer.substring(0, buffer.length()));
			state = STATE_AUTO_ENTER_SUB_TYPE;
			return;
		}

		if (strings[6].equals(qName))
		{
			currentColumn.autoEnterSubType = XMLUtils.parseInt(buffer.substring(0, buffer.length()));
			state = STATE_PRE_SEQUENCE_CHARS;
			return;
		}

		if (strings[15].equals(qName))
		{
			currentColumn.preSequenceChars = buffer.substring(0, buffer.length());
			state = STATE_POST_SEQUENCE_CHARS;
			return;
		}

		if (strings[12].equals(qName))
		{
			currentColumn.postSequenceChars = buffer.substring(0, buffer.length());
			state = STATE_DATABASE_SEQUENCE_NAME;
			return;
		}

		if (strings[29].equals(qName))
		{
			currentColumn.databaseSequenceName = buffer.substring(0, buffer.length());
			state = STATE_SEQUENCE_STEP_SIZE;
			return;
		}

		if (strings[11].equals(qName))
		{
			currentColumn.sequenceStepSize = XMLUtils.parseInt(buffer.substring(0, buffer.length()));
			state = STATE_DEFAULT_VALUE;
			return;
		}

		if (strings[3].equals(qName))
		{
			currentColumn.defaultValue = buffer.substring(0, buffer.length());
			state = STATE_LOOKUP_VALUE;
			return;
		}

		if (strings[8].equals(qName))
		{
			currentColumn.lookupValue = buffer.substring(0, buffer.length());
			state = STATE_TITLE_TEXT;
			return;
		}

		if (strings[25].equals(qName))
		{
			currentColumn.titleText = buffer.substring(0, buffer.length());
			state = STATE_DESCRIPTION;
			return;
		}

		if (strings[23].equals(qName))
		{
			currentColumn.description = buffer.substring(0, buffer.length());
			state = STATE_FOREIGN_TYPE;
			return;
		}

		if (strings[22].equals(qName))
		{
			currentColumn.foreignType = buffer.substring(0, buffer.length());
			state = STATE_VALIDATOR_PROPERTIES;
			return;
		}

		if (strings[1].equals(qName))
		{
			currentColumn.validatorProperties = buffer.substring(0, buffer.length());
			state = STATE_VALIDATOR_NAME;
			return;
		}

		if (strings[17].equals(qName))
		{
			currentColumn.validatorName = buffer.substring(0, buffer.length());
			state = STATE_CONVERTER_PROPERTIES;
			return;
		}

		if (strings[7].equals(qName))
		{
			currentColumn.converterProperties = buffer.substring(0, buffer.length());
			state = STATE_CONVERTER_NAME;
			return;
		}

		if (strings[4].equals(qName))
		{
			currentColumn.converterName = buffer.substring(0, buffer.length());
			state = STATE_DEFAULT_FORMAT;
			return;
		}

		if (strings[19].equals(qName))
		{
			currentColumn.defaultFormat = buffer.substring(0, buffer.length());
			state = STATE_ELEMENT_TEMPLATE_PROPERTIES;
			return;
		}

		if (strings[31].equals(qName))
		{
			currentColumn.elementTemplateProperties = buffer.substring(0, buffer.length());
			state = STATE_DATA_PROVIDER_ID;
			return;
		}

		if (strings[28].equals(qName))
		{
			currentColumn.dataProviderID = buffer.substring(0, buffer.length());
			state = STATE_CONTAINS_META_DATA;
			return;
		}

		if (strings[27].equals(qName))
		{
			// This is the last property in the order. State -1 rejects any further start element
			// until the column's end element, which endElement matches by name.
			currentColumn.containsMetaData = XMLUtils.parseInt(buffer.substring(0, buffer.length()));
			state = -1;
			return;
		}

		// An unrecognised end element aborts the parse.
		throw new SAXException(strings[18] + qName + "");
	}

	/**
	 * A 41-entry table of texts. It is read by index for element names, one attribute name and
	 * pieces of exception messages.
	 */
	private static final String[] strings;

	/**
	 * Builds the table once at class load. Each pass of the outer loop turns one input into one
	 * interned entry.
	 */
	static
	{
		String[] decoded = new String[41];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		// The first pass uses step -1, which reaches the default case. That case fills index 0 and
		// starts the numbered steps.
		int nextStep = -1;
		outer : while (true)
		{
			int step = nextStep;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] source = chars;
			int phase;
			// an empty input (the hidden text is gone) skips the xor step and decodes to an empty string
			if (length == 1)
			{
				phase = 0;
			}
			else
			{
				phase = 1;
			}
			while (true)
			{
				if (phase == 0)
				{
					char[] work = source;
					int at = pos;
					while (true)
					{
						// Each character is XORed with a key picked by its position mod 5. The
						// five keys repeat every five characters, and XOR with the same key
						// reverses itself.
						char c = work[at];
						int key;
						switch (pos % 5)
						{
							case 0 :
								key = 118;
								break;
							case 1 :
								key = 92;
								break;
							case 2 :
								key = 114;
								break;
							case 3 :
								key = 12;
								break;
							default :
								key = 80;
								break;
						}
						work[at] = (char)(c ^ key);
						pos++;
						// The inner loop transforms one character and returns, so the two phases
						// alternate until pos reaches limit.
						if (limit != 0)
						{
							break;
						}
						work = source;
						at = limit;
					}
					phase = 1;
					continue;
				}
				// Once every character is handled, the array becomes an interned string and is
				// stored at the current index.
				if (limit <= pos)
				{
					String value = new String(source).intern();
					// Step k stores at index k + 1 and queues step k + 1. Example: pass 1 (step
					// -1) fills index 0, pass 2 (step 0) fills index 1, and pass 41 (step 39)
					// fills index 40 and leaves the loop. The 41 slots are therefore filled in
					// order.
					switch (step)
					{
						case 0 :
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							nextStep = 1;
							continue outer;
						case 1 :
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							nextStep = 2;
							continue outer;
						case 2 :
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							nextStep = 3;
							continue outer;
						case 3 :
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							nextStep = 4;
							continue outer;
						case 4 :
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							nextStep = 5;
							continue outer;
						case 5 :
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							nextStep = 6;
							continue outer;
						case 6 :
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							nextStep = 7;
							continue outer;
						case 7 :
							target[index] = value;
							target = decoded;
							index = 9;
							encoded = "";
							nextStep = 8;
							continue outer;
						case 8 :
							target[index] = value;
							target = decoded;
							index = 10;
							encoded = "";
							nextStep = 9;
							continue outer;
						case 9 :
							target[index] = value;
							target = decoded;
							index = 11;
							encoded = "";
							nextStep = 10;
							continue outer;
						case 10 :
							target[index] = value;
							target = decoded;
							index = 12;
							encoded = "";
							nextStep = 11;
							continue outer;
						case 11 :
							target[index] = value;
							target = decoded;
							index = 13;
							encoded = "";
							nextStep = 12;
							continue outer;
						case 12 :
							target[index] = value;
							target = decoded;
							index = 14;
							encoded = "";
							nextStep = 13;
							continue outer;
						case 13 :
							target[index] = value;
							target = decoded;
							index = 15;
							encoded = "";
							nextStep = 14;
							continue outer;
						case 14 :
							target[index] = value;
							target = decoded;
							index = 16;
							encoded = "";
							nextStep = 15;
							continue outer;
						case 15 :
							target[index] = value;
							target = decoded;
							index = 17;
							encoded = "";
							nextStep = 16;
							continue outer;
						case 16 :
							target[index] = value;
							target = decoded;
							index = 18;
							encoded = "";
							nextStep = 17;
							continue outer;
						case 17 :
							target[index] = value;
							target = decoded;
							index = 19;
							encoded = "";
							nextStep = 18;
							continue outer;
						case 18 :
							target[index] = value;
							target = decoded;
							index = 20;
							encoded = "";
							nextStep = 19;
							continue outer;
						case 19 :
							target[index] = value;
							target = decoded;
							index = 21;
							encoded = "";
							nextStep = 20;
							continue outer;
						case 20 :
							target[index] = value;
							target = decoded;
							index = 22;
							encoded = "";
							nextStep = 21;
							continue outer;
						case 21 :
							target[index] = value;
							target = decoded;
							index = 23;
							encoded = "";
							nextStep = 22;
							continue outer;
						case 22 :
							target[index] = value;
							target = decoded;
							index = 24;
							encoded = "";
							nextStep = 23;
							continue outer;
						case 23 :
							target[index] = value;
							target = decoded;
							index = 25;
							encoded = "";
							nextStep = 24;
							continue outer;
						case 24 :
							target[index] = value;
							target = decoded;
							index = 26;
							encoded = "";
							nextStep = 25;
							continue outer;
						case 25 :
							target[index] = value;
							target = decoded;
							index = 27;
							encoded = "";
							nextStep = 26;
							continue outer;
						case 26 :
							target[index] = value;
							target = decoded;
							index = 28;
							encoded = "";
							nextStep = 27;
							continue outer;
						case 27 :
							target[index] = value;
							target = decoded;
							index = 29;
							encoded = "";
							nextStep = 28;
							continue outer;
						case 28 :
							target[index] = value;
							target = decoded;
							index = 30;
							encoded = "";
							nextStep = 29;
							continue outer;
						case 29 :
							target[index] = value;
							target = decoded;
							index = 31;
							encoded = "";
							nextStep = 30;
							continue outer;
						case 30 :
							target[index] = value;
							target = decoded;
							index = 32;
							encoded = "";
							nextStep = 31;
							continue outer;
						case 31 :
							target[index] = value;
							target = decoded;
							index = 33;
							encoded = "";
							nextStep = 32;
							continue outer;
						case 32 :
							target[index] = value;
							target = decoded;
							index = 34;
							encoded = "";
							nextStep = 33;
							continue outer;
						case 33 :
							target[index] = value;
							target = decoded;
							index = 35;
							encoded = "";
							nextStep = 34;
							continue outer;
						case 34 :
							target[index] = value;
							target = decoded;
							index = 36;
							encoded = "";
							nextStep = 35;
							continue outer;
						case 35 :
							target[index] = value;
							target = decoded;
							index = 37;
							encoded = "";
							nextStep = 36;
							continue outer;
						case 36 :
							target[index] = value;
							target = decoded;
							index = 38;
							encoded = "";
							nextStep = 37;
							continue outer;
						case 37 :
							target[index] = value;
							target = decoded;
							index = 39;
							encoded = "";
							nextStep = 38;
							continue outer;
						case 38 :
							target[index] = value;
							target = decoded;
							index = 40;
							encoded = "";
							nextStep = 39;
							continue outer;
						case 39 :
							target[index] = value;
							break outer;
						default :
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							nextStep = 0;
							continue outer;
					}
				}
				phase = 0;
			}
		}
		// The field is assigned once, after every slot has been filled.
		strings = decoded;
	}
}
