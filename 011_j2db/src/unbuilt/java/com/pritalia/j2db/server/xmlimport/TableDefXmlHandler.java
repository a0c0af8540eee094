/*
 * Parses an XML description of database tables into TableDef objects, each holding ColumnInfoDef
 * columns, grouped under a name per group, and records table and column names that SQLKeywords
 * reports as SQL keywords. parseTables installs this object as the SAX content and error handler,
 * so parsing drives startElement and endElement. Those two methods share the inherited state
 * field: startElement checks that the opening element is allowed in the current state, and
 * endElement stores the element's text into the current group, table or column and sets the state
 * that the next element is checked against. Element, attribute and message strings all come from
 * the strings table by index. The result is wrapped in a TableDefs built from the map of group
 * name to table set.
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
 * The state and text fields used below are not declared here, so they come from DebugFlags or its
 * ancestors, as do the superclass handler callbacks invoked first in each method.
 */
public class TableDefXmlHandler extends DebugFlags
{

	/**
	 * States of the element-order machine; 7 to 31 are the optional per-column elements, whose
	 * numeric order is the only order startElement accepts them in.
	 */
	static final int STATE_ROOT = 1;
	static final int STATE_TABLES = 2;
	static final int STATE_TABLE = 3;
	static final int STATE_CREATE_SCRIPT = 4;
	static final int STATE_TABLE_META = 5;
	static final int STATE_COLUMNS = 6;
	static final int STATE_SQL_TYPE = 7;
	static final int STATE_LENGTH = 8;
	static final int STATE_SCALE = 9;
	static final int STATE_COMPATIBLE_TYPES = 10;
	static final int STATE_FLAGS = 11;
	static final int STATE_FLAGS_EXTRA = 12;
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
	static final int STATE_VALIDATOR_PROPS = 25;
	static final int STATE_VALIDATOR_NAME = 26;
	static final int STATE_CONVERTER_PROPS = 27;
	static final int STATE_CONVERTER_NAME = 28;
	static final int STATE_DEFAULT_FORMAT = 29;
	static final int STATE_TEMPLATE_PROPS = 30;
	static final int STATE_DATA_PROVIDER = 31;
	static final int STATE_COLUMN_END = 32;
	static final int STATE_TABLE_END = 33;

	/**
	 * Tells endElement which object the shared name element belongs to, since the same element
	 * name is used for groups, tables and columns.
	 */
	static final int LEVEL_TABLES = 1;
	static final int LEVEL_TABLE = 2;
	static final int LEVEL_COLUMN = 3;

	/**
	 * Recreated in startDocument, so each parse starts empty; a group name seen twice replaces the
	 * earlier set through Map.put.
	 */
	private Map<String, Set<TableDef>> tablesByName; // holds all the tables
	/**
	 * Set when a group's name element closes and used as the map key when that group's closing
	 * element is seen.
	 */
	private String currentTableName;
	/**
	 * Tables collected for the open group; a fresh set is made each time a group element opens.
	 */
	private Set<TableDef> currentTables;
	/**
	 * isMetaData is reset to null on creation, so a table without the metadata element keeps null
	 * rather than false.
	 */
	private TableDef currentTable;
	private ColumnInfoDef currentColumn;

	/**
	 * One of the LEVEL_ constants, set when a group, table or column opens, before its name
	 * element is read.
	 */
	private int level;
	/**
	 * Highest optional-element state already accepted for the current column; reset to 0 when a
	 * column opens so the ordering check starts fresh.
	 */
	private int lastState;

	/**
	 * Both keyword lists are created at the start of parseTables, so the getters return null
	 * before the first call and the lists of the latest call afterwards.
	 */
	private List<String> columnKeywords;

	private List<String> tableKeywords;

	// BEGIN GENERATED CODE
	private static final String[] strings;
	/**
	 * Builds the 41-entry string table: each pass XORs the characters of x with one of five
	 * constants picked by position modulo 5, interns the result and stores it at s[i], while p
	 * selects the next slot.
	 */
	static
	{
		String[] s = new String[41];

		int i = 0;
		// p starts at -1 so the first pass takes the default branch, which fills s[0] and sets i
		// to 1 and p to 0; case k then fills s[k + 1], so case 39 fills s[40] and ends the loop.
		int p = -1;
		String x = "";
		OUT: while (true)
		{
			char[] chars = x.toCharArray();
			for (int j = 0; j < chars.length; j++)
				switch (j % 5)
				{
					case 0 :
						chars[j] = (char)(chars[j] ^ 113);
						continue;
					case 1 :
						chars[j] = (char)(chars[j] ^ 10);
						continue;
					case 2 :
						chars[j] = (char)(chars[j] ^ 105);
						continue;
					case 3 :
						chars[j] = (char)(chars[j] ^ 2);
						continue;
					default :
						chars[j] = (char)(chars[j] ^ 23);
						continue;
				}

			// Interning makes each entry the canonical String instance for its value.
			String aString = new String(chars).intern();
			switch (p)
			{
				case 0 :
					s[i] = aString;
					i = 2;
					p = 1;
					x = "";
					continue OUT;
				case 1 :
					s[i] = aString;
					i = 3;
					p = 2;
					x = "";
					continue OUT;
				case 2 :
					s[i] = aString;
					i = 4;
					p = 3;
					x = "";
					continue OUT;
				case 3 :
					s[i] = aString;
					i = 5;
					p = 4;
					x = "";
					continue OUT;
				case 4 :
					s[i] = aString;
					i = 6;
					p = 5;
					x = "";
					continue OUT;
				case 5 :
					s[i] = aString;
					i = 7;
					p = 6;
					x = "";
					continue OUT;
				case 6 :
					s[i] = aString;
					i = 8;
					p = 7;
					x = "";
					continue OUT;
				case 7 :
					s[i] = aString;
					i = 9;
					p = 8;
					x = "";
					continue OUT;
				case 8 :
					s[i] = aString;
					i = 10;
					p = 9;
					x = "";
					continue OUT;
				case 9 :
					s[i] = aString;
					i = 11;
					p = 10;
					x = "";
					continue OUT;
				case 10 :
					s[i] = aString;
					i = 12;
					p = 11;
					x = "";
					continue OUT;
				case 11 :
					s[i] = aString;
					i = 13;
					p = 12;
					x = "";
					continue OUT;
				case 12 :
					s[i] = aString;
					i = 14;
					p = 13;
					x = "";
					continue OUT;
				case 13 :
					s[i] = aString;
					i = 15;
					p = 14;
					x = "";
					continue OUT;
				case 14 :
					s[i] = aString;
					i = 16;
					p = 15;
					x = "";
					continue OUT;
				case 15 :
					s[i] = aString;
					i = 17;
					p = 16;
					x = "";
					continue OUT;
				case 16 :
					s[i] = aString;
					i = 18;
					p = 17;
					x = "";
					continue OUT;
				case 17 :
					s[i] = aString;
					i = 19;
					p = 18;
					x = "";
					continue OUT;
				case 18 :
					s[i] = aString;
					i = 20;
					p = 19;
					x = "";
					continue OUT;
				case 19 :
					s[i] = aString;
					i = 21;
					p = 20;
					x = "";
					continue OUT;
				case 20 :
					s[i] = aString;
					i = 22;
					p = 21;
					x = "";
					continue OUT;
				case 21 :
					s[i] = aString;
					i = 23;
					p = 22;
					x = "";
					continue OUT;
				case 22 :
					s[i] = aString;
					i = 24;
					p = 23;
					x = "";
					continue OUT;
				case 23 :
					s[i] = aString;
					i = 25;
					p = 24;
					x = "";
					continue OUT;
				case 24 :
					s[i] = aString;
					i = 26;
					p = 25;
					x = "";
					continue OUT;
				case 25 :
					s[i] = aString;
					i = 27;
					p = 26;
					x = "";
					continue OUT;
				case 26 :
					s[i] = aString;
					i = 28;
					p = 27;
					x = "";
					continue OUT;
				case 27 :
					s[i] = aString;
					i = 29;
					p = 28;
					x = "";
					continue OUT;
				case 28 :
					s[i] = aString;
					i = 30;
					p = 29;
					x = "";
					continue OUT;
				case 29 :
					s[i] = aString;
					i = 31;
					p = 30;
					x = "";
					continue OUT;
				case 30 :
					s[i] = aString;
					i = 32;
					p = 31;
					x = "";
					continue OUT;
				case 31 :
					s[i] = aString;
					i = 33;
					p = 32;
					x = "";
					continue OUT;
				case 32 :
					s[i] = aString;
					i = 34;
					p = 33;
					x = "";
					continue OUT;
				case 33 :
					s[i] = aString;
					i = 35;
					p = 34;
					x = "";
					continue OUT;
				case 34 :
					s[i] = aString;
					i = 36;
					p = 35;
					x = "";
					continue OUT;
				case 35 :
					s[i] = aString;
					i = 37;
					p = 36;
					x = "";
					continue OUT;
				case 36 :
					s[i] = aString;
					i = 38;
					p = 37;
					x = "";
					continue OUT;
				case 37 :
					s[i] = aString;
					i = 39;
					p = 38;
					x = "";
					continue OUT;
				case 38 :
					s[i] = aString;
					i = 40;
					p = 39;
					x = "";
					continue OUT;
				case 39 :
					s[i] = aString;
					break OUT;
				default :
					s[i] = aString;
					i = 1;
					p = 0;
					x = "";
					continue OUT;
			}
		}
		strings = s;
	}

	// END GENERATED CODE

	public TableDefs parseTables(InputSource tables) throws IOException, RepositoryException, SAXException
	{
		// Fresh lists per call, so keywords from an earlier parse are not carried over.
		columnKeywords = new ArrayList<String>();
		tableKeywords = new ArrayList<String>();

		// Parsing is synchronous: reader.parse returns only after all start and end callbacks have
		// run, so tablesByName is complete when wrapped.
		XMLReader reader = XMLUtils.createXMLReader();
		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		// Enables the SAX feature named by entry 39 before parsing starts.
		reader.setFeature(strings[39], true);
		reader.parse(tables);
		// Uses the map made in startDocument; if the reader never reports startDocument this map
		// is whatever an earlier parse left.
		return new TableDefs(tablesByName);
	}

	/**
	 * Returns the live list, so callers see later additions and can change it.
	 */
	public List<String> getTableKeywords()
	{
		return tableKeywords;
	}

	public List<String> getColumnKeywords()
	{
		return columnKeywords;
	}

	// the content handler
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();

		// New map per document, which discards groups from any earlier parse with this handler.
		this.tablesByName = new HashMap<String, Set<TableDef>>();

		// The first element must be the root element checked in startElement.
		state = STATE_ROOT;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		// Read once so every branch in this call sees the same flag; when it is false each matched
		// branch returns, when true the later checks run against the state just set.
		boolean fallThrough = ControlFlags.fallThrough;
		super.startElement(namespaceURI, localName, qName, atts);
		// Root element: after it, only a group element is allowed.
		if (state == STATE_ROOT)
		{
			XMLUtils.checkElement(qName, strings[5]);
			state = STATE_TABLES;
			if (!fallThrough)
			{
				return;
			}
		}

		// A group element opens: the next element must be the name element, whose text endElement
		// stores as the group name because level is LEVEL_TABLES.
		if (state == STATE_TABLES)
		{
			XMLUtils.checkElement(qName, strings[24]);
			state = STATE_COLUMN_END;
			level = LEVEL_TABLES;
			currentTables = new HashSet<TableDef>();
			if (!fallThrough)
			{
				return;
			}
		}

		// A table element opens inside a group; as with groups, its name element comes next and
		// level routes the text to the table.
		if (state == STATE_TABLE)
		{
			XMLUtils.checkElement(qName, strings[6]);
			state = STATE_COLUMN_END;
			level = LEVEL_TABLE;
			currentTable = new TableDef();
			currentTable.isMetaData = null;
			if (!fallThrough)
			{
				return;
			}
		}

		if (state == STATE_CREATE_SCRIPT)
		{
			XMLUtils.checkElement(qName, strings[28]);
			state = 0;
			if (!fallThrough)
			{
				return;
			}
		}

		// After the table name or a column, a table accepts another column, or, only in
		// STATE_TABLE_END, the table-type, metadata or create-script elements; after the metadata
		// element (STATE_TABLE_META) only columns are accepted.
		if (state == STATE_TABLE_END || state == STATE_TABLE_META)
		{
			if (strings[15].equals(qName))
			{
				XMLUtils.checkElement(qName, strings[15]);
				state = STATE_COLUMN_END;
				level = LEVEL_COLUMN;
				currentColumn = new ColumnInfoDef();
				// The column's creation order comes from an attribute; when it is absent the index
				// becomes -1, and XMLUtils.parseInt is also called on the null value when the
				// fall-through flag is set.
				String orderInParentString = atts.getValue(strings[29]);
				if (orderInParentString == null)
				{
					currentColumn.creationOrderIndex = -1;
					if (fallThrough)
					{
						currentColumn.creationOrderIndex = XMLUtils.parseInt(orderInParentString);
					}
				}
				else
				{
					currentColumn.creationOrderIndex = XMLUtils.parseInt(orderInParentString);
				}
				// Restarts the ordering check for this column's optional elements.
				lastState = 0;
				if (!fallThrough)
				{
					return;
				}
			}
			if (strings[8].equals(qName) && state == STATE_TABLE_END)
			{
				state = 0;
				if (!fallThrough)
				{
					return;
				}
			}
			if (strings[7].equals(qName) && state == STATE_TABLE_END)
			{
				state = 0;
				if (!fallThrough)
				{
					return;
				}
			}
			if (strings[28].equals(qName) && state == STATE_TABLE_END)
			{
				state = 0;
				if (!fallThrough)
				{
					return;
				}
			}
			// Any other element here is rejected, with the element name placed between two table
			// entries in the message.
			throw new SAXException((new StringBuilder()).append(strings[36]).append(qName).append(strings[1]).toString());
		}

		if (state == STATE_COLUMNS)
		{
			XMLUtils.checkElement(qName, strings[30]);
			state = 0;
			if (!fallThrough)
			{
				return;
			}
		}

		// Optional column elements: the state set by the previous closing element decides which
		// names may open next.
		if (state >= STATE_SQL_TYPE && state <= STATE_DATA_PROVIDER)
		{
			// Rejects a state that is not above the last one accepted for this column.
			if (state <= lastState)
			{
				throw new SAXException((new StringBuilder()).append(strings[36]).append(qName).append("").toString());
			}

			lastState = state;

			// an element is accepted when it belongs to the current state or any later one
			switch (state)
			{
				// Cases fall through until a name matches, so an element is accepted if it belongs
				// to the current state or any later one. Example: in STATE_SQL_TYPE (7) the name
				// at entry 12 misses the checks for cases 7 and 8 and matches case 9, so length
				// and scale are skipped, and closing it sets STATE_COMPATIBLE_TYPES (10).
				case STATE_SQL_TYPE :
					if (strings[10].equals(qName)) break;
				case STATE_LENGTH :
					if (strings[35].equals(qName)) break;
				case STATE_SCALE :
					if (strings[12].equals(qName)) break;
				case STATE_COMPATIBLE_TYPES :
					if (strings[11].equals(qName)) break;
				case STATE_FLAGS :
					if (strings[17].equals(qName)) break;
				case STATE_FLAGS_EXTRA :
					if (strings[20].equals(qName)) break;
				case STATE_ALLOW_NULL :
					if (strings[13].equals(qName)) break;
				case STATE_AUTO_ENTER_TYPE :
					if (strings[18].equals(qName)) break;
				case STATE_AUTO_ENTER_SUBTYPE :
					if (strings[16].equals(qName)) break;
				case STATE_PRE_SEQUENCE :
					if (strings[4].equals(qName)) break;
				case STATE_POST_SEQUENCE :
					if (strings[3].equals(qName)) break;
				case STATE_SEQUENCE_NAME :
					if (strings[9].equals(qName)) break;
				case STATE_SEQUENCE_STEP :
					if (strings[32].equals(qName)) break;
				case STATE_DEFAULT_VALUE :
					if (strings[23].equals(qName)) break;
				case STATE_LOOKUP_VALUE :
					if (strings[0].equals(qName)) break;
				case STATE_TITLE :
					if (strings[25].equals(qName)) break;
				case STATE_DESCRIPTION :
					if (strings[34].equals(qName)) break;
				case STATE_FOREIGN_TYPE :
					if (strings[22].equals(qName)) break;
				case STATE_VALIDATOR_PROPS :
					if (strings[14].equals(qName)) break;
				case STATE_VALIDATOR_NAME :
					if (strings[38].equals(qName)) break;
				case STATE_CONVERTER_PROPS :
					if (strings[27].equals(qName)) break;
				case STATE_CONVERTER_NAME :
					if (strings[33].equals(qName)) break;
				case STATE_DEFAULT_FORMAT :
					if (strings[26].equals(qName)) break;
				case STATE_TEMPLATE_PROPS :
					if (strings[31].equals(qName)) break;
				case STATE_DATA_PROVIDER :
					if (strings[21].equals(qName)) break;
				// Reached only when no case from the current state onward matched; the message
				// includes the state number.
				default :
					throw new SAXException((new StringBuilder()).append(strings[2]).append(qName).append("").append(strings[37]).append(
						state).toString());
			}

			// Zero matches no branch, so another element opened inside this one is rejected until
			// endElement sets a new state.
			state = 0;
			if (!fallThrough)
			{
				return;
			}
		}

		// Expects the name element that follows every group, table and column opening.
		if (state == STATE_COLUMN_END)
		{
			XMLUtils.checkElement(qName, strings[19]);
			state = 0;
			if (!fallThrough)
			{
				return;
			}
		}

		// Any element not allowed in the current state ends the parse.
		throw new SAXException((new StringBuilder()).append(strings[2]).append(qName).append("").toString());
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		// Each closing element below stores the element's text into the open object and sets the
		// state that the next startElement is checked against.
		boolean fallThrough = ControlFlags.fallThrough;
		super.endElement(namespaceURI, localName, qName);
		// Closing the root sets state -1, after which startElement rejects any further element.
		if (strings[5].equals(qName))
		{
			state = -1;
			if (!fallThrough)
				return;
		}

		if (strings[24].equals(qName))
		{
			// Stores the group under the name read from its name element.
			tablesByName.put(currentTableName, currentTables);
			state = STATE_TABLES;
			if (!fallThrough)
				return;
		}

		// The name element's text goes to the group, table or column according to level.
		if (strings[19].equals(qName))
		{
			switch (level)
			{
				// The group name only sets the state; it does not break out before the final
				// return check below.
				case LEVEL_TABLES :
				{
					currentTableName = text.substring(0, text.length());
					state = STATE_TABLE;
					break;
				}
				case LEVEL_TABLE :
				{
					currentTable.name = text.substring(0, text.length());
					// Table names that are SQL keywords are collected for callers of
					// getTableKeywords.
					if (SQLKeywords.checkIfKeyword(currentTable.name)) tableKeywords.add(currentTable.name);
					state = STATE_TABLE_END;
					if (!fallThrough)
						return;
				}
				// Column names that are SQL keywords go to columnKeywords; the next element must
				// be the SQL type.
				case LEVEL_COLUMN :
				{
					currentColumn.name = text.substring(0, text.length());
					if (SQLKeywords.checkIfKeyword(currentColumn.name)) columnKeywords.add(currentColumn.name);
					state = STATE_COLUMNS;
				}
			}
			if (!fallThrough)
				return;
		}

		if (strings[6].equals(qName))
		{
			// Columns are sorted in place with ColumnIndexComparator before the table joins the
			// group.
			Collections.sort(currentTable.columnInfoDefSet, new ColumnIndexComparator(this));
			// add the table to current tables
			currentTables.add(currentTable);

			state = STATE_TABLE;
			if (!fallThrough)
				return;
		}

		// Table type is numeric; XMLUtils.parseInt handles the text.
		if (strings[8].equals(qName))
		{
			currentTable.tableType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_TABLE_END;
			if (!fallThrough)
				return;
		}
		if (strings[7].equals(qName))
		{
			// Boolean.valueOf yields true only for the text "true", ignoring case; any other text
			// gives false.
			currentTable.isMetaData = Boolean.valueOf(text.substring(0, text.length()));
			state = STATE_TABLE_META;
			if (!fallThrough)
				return;
		}
		if (strings[28].equals(qName))
		{
			currentTable.createScript = text.substring(0, text.length());
			state = STATE_TABLE_END;
			if (!fallThrough)
				return;
		}

		// Adds the finished column to its table; setting STATE_TABLE_META means the table accepts
		// only more columns or its closing tag next, so any optional elements not yet seen are
		// left unset.
		if (strings[15].equals(qName))
		{
			currentTable.columnInfoDefSet.add(currentColumn);
			state = STATE_TABLE_META;
			if (!fallThrough)
				return;
		}

		// The SQL type, length and scale elements each rebuild the ColumnType and keep the other
		// two parts from the previous instance, using 0 when none exists yet. Example: type 4
		// gives getInstance(4, 0, 0); a following length of 50 gives getInstance(4, 50, 0).
		if (strings[30].equals(qName))
		{
			int sqlType = XMLUtils.parseInt(text.substring(0, text.length()));
			currentColumn.columnType = ColumnType.getInstance(sqlType, currentColumn.columnType == null ? 0 : currentColumn.columnType.getLength(),
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getScale());
			state = STATE_SQL_TYPE;
			if (!fallThrough) return;

		}
		if (strings[10].equals(qName))
		{
			int length = XMLUtils.parseInt(text.substring(0, text.length()));
			currentColumn.columnType = ColumnType.getInstance(currentColumn.columnType == null ? 0 : currentColumn.columnType.getSqlType(), length,
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getScale());
			state = STATE_LENGTH;
			if (!fallThrough) return;

		}
		if (strings[35].equals(qName))
		{
			int scale = XMLUtils.parseInt(text.substring(0, text.length()));
			currentColumn.columnType = ColumnType.getInstance(currentColumn.columnType == null ? 0 : currentColumn.columnType.getSqlType(),
				currentColumn.columnType == null ? 0 : currentColumn.columnType.getLength(), scale);
			state = STATE_SCALE;
			if (!fallThrough) return;

		}
		// Parsed by XMLUtils.parseColumnTypeArray; the state moves on so the flags elements can
		// follow.
		if (strings[12].equals(qName))
		{
			currentColumn.compatibleColumnTypes = XMLUtils.parseColumnTypeArray(text.substring(0, text.length()));
			state = STATE_COMPATIBLE_TYPES;
			if (!fallThrough)
				return;
		}

		// Both flag elements are ORed into the same field, so bits from either stay set; for
		// example 2 then 4 gives 6.
		if (strings[11].equals(qName))
		{
			currentColumn.flags |= XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_FLAGS;
			if (!fallThrough)
				return;
		}
		if (strings[17].equals(qName))
		{
			currentColumn.flags |= XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_FLAGS_EXTRA;
			if (!fallThrough)
				return;
		}

		// Any non-zero number allows nulls; 0 forbids them.
		if (strings[20].equals(qName))
		{
			currentColumn.allowNull = XMLUtils.parseInt(text.substring(0, text.length())) != 0;
			state = STATE_ALLOW_NULL;
			if (!fallThrough)
				return;
		}

		// The auto-enter type, subtype and the sequence fields fill the column's value-generation
		// settings, each moving the state one step on.
		if (strings[13].equals(qName))
		{
			currentColumn.autoEnterType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_AUTO_ENTER_TYPE;
			if (!fallThrough)
				return;
		}

		if (strings[18].equals(qName))
		{
			currentColumn.autoEnterSubType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_AUTO_ENTER_SUBTYPE;
			if (!fallThrough)
				return;
		}

		if (strings[16].equals(qName))
		{
			currentColumn.preSequenceChars = text.substring(0, text.length());
			state = STATE_PRE_SEQUENCE;
			if (!fallThrough)
				return;
		}
		if (strings[4].equals(qName))
		{
			currentColumn.postSequenceChars = text.substring(0, text.length());
			state = STATE_POST_SEQUENCE;
			if (!fallThrough)
				return;
		}

		if (strings[3].equals(qName))
		{
			currentColumn.databaseSequenceName = text.substring(0, text.length());
			state = STATE_SEQUENCE_NAME;
			if (!fallThrough)
				return;
		}
		// The step size is parsed as an int; the other sequence fields keep their text as is.
		if (strings[9].equals(qName))
		{
			currentColumn.sequenceStepSize = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_SEQUENCE_STEP;
			if (!fallThrough)
				return;
		}

		// Default value, lookup value, title and description are stored as raw text with no
		// parsing.
		if (strings[32].equals(qName))
		{
			currentColumn.defaultValue = text.substring(0, text.length());
			state = STATE_DEFAULT_VALUE;
			if (!fallThrough)
				return;
		}

		if (strings[23].equals(qName))
		{
			currentColumn.lookupValue = text.substring(0, text.length());
			state = STATE_LOOKUP_VALUE;
			if (!fallThrough)
				return;
		}

		if (strings[0].equals(qName))
		{
			currentColumn.titleText = text.substring(0, text.length());
			state = STATE_TITLE;
			if (!fallThrough)
				return;
		}
		if (strings[25].equals(qName))
		{
			currentColumn.description = text.substring(0, text.length());
			state = STATE_DESCRIPTION;
			if (!fallThrough)
				return;
		}
		if (strings[34].equals(qName))
		{
			currentColumn.foreignType = text.substring(0, text.length());
			state = STATE_FOREIGN_TYPE;
			if (!fallThrough)
				return;
		}

		// Validator and converter properties and names, default format and template properties are
		// also kept as raw text.
		if (strings[22].equals(qName))
		{
			currentColumn.validatorProperties = text.substring(0, text.length());
			state = STATE_VALIDATOR_PROPS;
			if (!fallThrough)
				return;
		}
		if (strings[14].equals(qName))
		{
			currentColumn.validatorName = text.substring(0, text.length());
			state = STATE_VALIDATOR_NAME;
			if (!fallThrough)
				return;
		}

		if (strings[38].equals(qName))
		{
			currentColumn.converterProperties = text.substring(0, text.length());
			state = STATE_CONVERTER_PROPS;
			if (!fallThrough)
				return;
		}
		if (strings[27].equals(qName))
		{
			currentColumn.converterName = text.substring(0, text.length());
			state = STATE_CONVERTER_NAME;
			if (!fallThrough)
				return;
		}

		if (strings[33].equals(qName))
		{
			currentColumn.defaultFormat = text.substring(0, text.length());
			state = STATE_DEFAULT_FORMAT;
			if (!fallThrough)
				return;
		}

		if (strings[26].equals(qName))
		{
			currentColumn.elementTemplateProperties = text.substring(0, text.length());
			state = STATE_TEMPLATE_PROPS;
			if (!fallThrough)
				return;
		}

		if (strings[31].equals(qName))
		{
			currentColumn.dataProviderID = text.substring(0, text.length());
			state = STATE_DATA_PROVIDER;
			if (!fallThrough)
				return;
		}

		// The last optional element; state -1 means only the column's closing element can follow.
		if (strings[21].equals(qName))
		{
			currentColumn.containsMetaData = XMLUtils.parseInt(text.substring(0, text.length()));
			state = -1;
			if (!fallThrough)
				return;
		}

		// A closing element not recognized above ends the parse with its name in the message.
		throw new SAXException((new StringBuilder()).append(strings[40]).append(qName).append("").toString());
	}

}
