/*
 * Reads a schema XML entry from a solution jar and builds a map from each table-set name to the
 * set of TableData found under it, each table holding a list of ColumnData. loadSchema opens the
 * entry and makes this object both content and error handler. It also passes the bytes through a
 * MessageDigest so the entry's digest can be stored after parsing. startElement checks each
 * opening element against the current state and either moves on or throws, while endElement stores
 * the collected text into the current set, table or column and sets the next expected state. The
 * import XML version from the context decides which elements are required or accepted, and table
 * or column names that are SQL keywords are collected and reported; the load fails unless the user
 * allows them.
 */
package com.pritalia.j2db.server.schema;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.keyword.SQLKeywords;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds one parse's state in fields that startElement and endElement both read and overwrite, so
 * two parses must not run on the same instance at once.
 */
class JarSchemaParser extends XmlHandlerBase
{
	/**
	 * Expected before the first element; the root is checked and the state moves to
	 * STATE_TABLE_SET.
	 */
	final static int STATE_ROOT = 1;

	// tables
	final static int STATE_TABLE_SET = 2;

	/**
	 * Expects a table element; it is set again after each table closes, so the next sibling may be
	 * another table.
	 */
	final static int STATE_TABLE = 3;

	/**
	 * Reached only below XML version 3, right after a table name; the next element's text becomes
	 * tableType.
	 */
	final static int STATE_TABLE_END = 4;

	// columns
	final static int STATE_COLUMN_SET = 5;

	/**
	 * Reached from XML version 3 on, after a column name; the next element's text is parsed as the
	 * column id.
	 */
	final static int STATE_COLUMN_SET_END = 6;

	/**
	 * First of the ordered column sub-states; startElement handles every value from 7 to 25 with
	 * one range check, so added sub-states must stay inside that range.
	 */
	final static int STATE_COLUMN = 7;

	final static int STATE_COLUMN_TYPE = 8;

	final static int STATE_COLUMN_SIZE = 9;

	final static int STATE_COLUMN_SCALE = 10;

	final static int STATE_COLUMN_FLAGS = 11;

	final static int STATE_COLUMN_DEFAULT = 12;

	final static int STATE_COLUMN_NULLABLE = 13;

	final static int STATE_COLUMN_PRECISION = 14;

	final static int STATE_COLUMN_COMMENT = 15;

	final static int STATE_COLUMN_ORDINAL = 16;

	final static int STATE_COLUMN_END = 17;

	// indexes
	final static int STATE_INDEX = 18;

	/**
	 * Together with STATE_INDEX and the states after it up to STATE_VIEW_END, this is used in
	 * startElement and endElement as a later column sub-state, each waiting for one more optional
	 * element of the current column.
	 */
	final static int STATE_INDEX_END = 19;

	final static int STATE_FOREIGN_KEY = 20;

	final static int STATE_FOREIGN_KEY_END = 21;

	// sequences
	final static int STATE_SEQUENCE = 22;

	final static int STATE_SEQUENCE_END = 23;

	// views
	final static int STATE_VIEW = 24;

	final static int STATE_VIEW_END = 25;

	/**
	 * Set whenever a set, table or column element opens; only the name element is then accepted,
	 * and endElement routes its text by level.
	 */
	final static int STATE_DONE = 26;

	/**
	 * The level values tell endElement whether a closing name element names a table set, a table
	 * or a column.
	 */
	static final int LEVEL_SET = 1;

	static final int LEVEL_TABLE = 2;

	static final int LEVEL_COLUMN = 3;

	// tables map
	Map<String, Set> tables;

	// key under which the current table set is stored
	String currentTableName;

	// tables list for current schema
	Set<TableData> currentTables;

	// table being parsed
	TableData currentTable;

	// column being parsed
	ColumnData currentColumn;

	// which kind of element the next name element belongs to
	int level;

	// last column sub-state seen, used to enforce the element order
	int lastState;

	// List of SQL Keywords encountered in the file
	List<String> columnKeywords;

	/**
	 * Table names that SQLKeywords recognises, reported before the column keywords; both lists are
	 * recreated at the start of each loadSchema call.
	 */
	List<String> tableKeywords;

	/**
	 * Supplies the user channel for messages and the keyword prompt, and the import info whose XML
	 * version changes which elements are required or accepted.
	 */
	final SolutionImporter context;

	/**
	 * Element names and message texts, read by index throughout the parser and assigned once by
	 * the static block below.
	 */
	private static final String[] strings;
	// builds the string table
	static
	{
		String[] values = new String[41];
		String[] target = values;
		int index = 0;
		String chunk = "";
		int step = -1;
		l1 : while (true)
		{
			int previousStep = step;
			char[] chars = chunk.toCharArray();
			int length = chars.length;
			int pos = 0;
			int end = length;
			char[] work = chars;
			int go;
			if (length <= 1) go = 0;
			else go = 1;
			while (true)
			{
				if (go == 0)
				{
					char[] current = work;
					int at = pos;
					while (true)
					{
						char ch = current[at];
						int mask;
						switch (pos % 5)
						{
						case 0 :
							mask = 121;
							break;
						case 1 :
							mask = 55;
							break;
						case 2 :
							mask = 100;
							break;
						case 3 :
							mask = 26;
							break;
						default :
							mask = 37;
							break;
						}
						current[at] = (char)(ch ^ mask);
						pos++;
						if ((end = end) != 0) break;
						current = work;
						at = end;
					}
					go = 1;
					continue;
				}
				if ((end = end) <= pos)
				{
					String decoded = new String(work).intern();
					int limit = end;
					switch (previousStep)
					{
					case 0 :
						target[index] = decoded;
						target = values;
						index = 2;
						chunk = "";
						step = 1;
						continue l1;
					case 1 :
						target[index] = decoded;
						target = values;
						index = 3;
						chunk = "";
						step = 2;
						continue l1;
					case 2 :
						target[index] = decoded;
						target = values;
						index = 4;
						chunk = "";
						step = 3;
						continue l1;
					case 3 :
						target[index] = decoded;
						target = values;
						index = 5;
						chunk = "";
						step = 4;
						continue l1;
					case 4 :
						target[index] = decoded;
						target = values;
						index = 6;
						chunk = "";
						step = 5;
						continue l1;
					case 5 :
						target[index] = decoded;
						target = values;
						index = 7;
						chunk = "";
						step = 6;
						continue l1;
					case 6 :
						target[index] = decoded;
						target = values;
						index = 8;
						chunk = "";
						step = 7;
						continue l1;
					case 7 :
						target[index] = decoded;
						target = values;
						index = 9;
						chunk = "";
						step = 8;
						continue l1;
					case 8 :
						target[index] = decoded;
						target = values;
						index = 10;
						chunk = "";
						step = 9;
						continue l1;
					case 9 :
						target[index] = decoded;
						target = values;
						index = 11;
						chunk = "";
						step = 10;
						continue l1;
					case 10 :
						target[index] = decoded;
						target = values;
						index = 12;
						chunk = "";
						step = 11;
						continue l1;
					case 11 :
						target[index] = decoded;
						target = values;
						index = 13;
						chunk = "";
						step = 12;
						continue l1;
					case 12 :
						target[index] = decoded;
						target = values;
						index = 14;
						chunk = "";
						step = 13;
						continue l1;
					case 13 :
						target[index] = decoded;
						target = values;
						index = 15;
						chunk = "";
						step = 14;
						continue l1;
					case 14 :
						target[index] = decoded;
						target = values;
						index = 16;
						chunk = "";
						step = 15;
						continue l1;
					case 15 :
						target[index] = decoded;
						target = values;
						index = 17;
						chunk = "";
						step = 16;
						continue l1;
					case 16 :
						target[index] = decoded;
						target = values;
						index = 18;
						chunk = "";
						step = 17;
						continue l1;
					case 17 :
						target[index] = decoded;
						target = values;
						index = 19;
						chunk = "";
						step = 18;
						continue l1;
					case 18 :
						target[index] = decoded;
						target = values;
						index = 20;
						chunk = "";
						step = 19;
						continue l1;
					case 19 :
						target[index] = decoded;
						target = values;
						index = 21;
						chunk = "";
						step = 20;
						continue l1;
					case 20 :
						target[index] = decoded;
						target = values;
						index = 22;
						chunk = "";
						step = 21;
						continue l1;
					case 21 :
						target[index] = decoded;
						target = values;
						index = 23;
						chunk = "";
						step = 22;
						continue l1;
					case 22 :
						target[index] = decoded;
						target = values;
						index = 24;
						chunk = "";
						step = 23;
						continue l1;
					case 23 :
						target[index] = decoded;
						target = values;
						index = 25;
						chunk = "";
						step = 24;
						continue l1;
					case 24 :
						target[index] = decoded;
						target = values;
						index = 26;
						chunk = "";
						step = 25;
						continue l1;
					case 25 :
						target[index] = decoded;
						target = values;
						index = 27;
						chunk = "";
						step = 26;
						continue l1;
					case 26 :
						target[index] = decoded;
						target = values;
						index = 28;
						chunk = "";
						step = 27;
						continue l1;
					case 27 :
						target[index] = decoded;
						target = values;
						index = 29;
						chunk = "";
						step = 28;
						continue l1;
					case 28 :
						target[index] = decoded;
						target = values;
						index = 30;
						chunk = "";
						step = 29;
						continue l1;
					case 29 :
						target[index] = decoded;
						target = values;
						index = 31;
						chunk = "";
						step = 30;
						continue l1;
					case 30 :
						target[index] = decoded;
						target = values;
						index = 32;
						chunk = "";
						step = 31;
						continue l1;
					case 31 :
						target[index] = decoded;
						target = values;
						index = 33;
						chunk = "";
						step = 32;
						continue l1;
					case 32 :
						target[index] = decoded;
						target = values;
						index = 34;
						chunk = "";
						step = 33;
						continue l1;
					case 33 :
						target[index] = decoded;
						target = values;
						index = 35;
						chunk = "";
						step = 34;
						continue l1;
					case 34 :
						target[index] = decoded;
						target = values;
						index = 36;
						chunk = "";
						step = 35;
						continue l1;
					case 35 :
						target[index] = decoded;
						target = values;
						index = 37;
						chunk = "";
						step = 36;
						continue l1;
					case 36 :
						target[index] = decoded;
						target = values;
						index = 38;
						chunk = "";
						step = 37;
						continue l1;
					case 37 :
						target[index] = decoded;
						target = values;
						index = 39;
						chunk = "";
						step = 38;
						continue l1;
					case 38 :
						target[index] = decoded;
						target = values;
						index = 40;
						chunk = "";
						step = 39;
						continue l1;
					case 39 :
						target[index] = decoded;
						strings = values;
						break l1;
					default :
						target[index] = decoded;
						target = values;
						index = 1;
						chunk = "";
						step = 0;
						continue l1;
					}
				}
				go = 0;
			}
		}
	}

	/**
	 * Reached only through the two-argument constructor below; keeps the importer that the parse
	 * consults for messages and the XML version.
	 */
	private JarSchemaParser(SolutionImporter context)
	{
		super();
		this.context = context;
	}

	/**
	 * Parses the schema entry of the jar file and records its digest.
	 * 
	 * @throws IOException
	 * @throws RepositoryException
	 * @throws SAXException
	 * @throws NoSuchAlgorithmException
	 */
	Map<String, Set> loadSchema(JarFile solution_jar, String schemaFileName, TreeMap digestMap) throws IOException, RepositoryException, SAXException, NoSuchAlgorithmException
	{
		// Announces the entry being loaded through the user channel at level 0, before any
		// argument is checked.
		context.userChannel.info(strings[40] + schemaFileName + "",0); 

		if (solution_jar == null)
		{
			throw new IllegalArgumentException(strings[31]);
		}

		// The entry name is the schema name plus a fixed suffix from the string table; a missing
		// entry becomes a RepositoryException instead of a null result.
		JarEntry entry = solution_jar.getJarEntry(schemaFileName + strings[38]);
		if (entry == null)
		{
			throw new RepositoryException(strings[35] + schemaFileName + strings[37]);
		}

		// The keyword lists are reset here, not in startDocument, so the message built below holds
		// only names from this entry.
		columnKeywords = new ArrayList();
		tableKeywords = new ArrayList();

		XMLReader parser = XMLUtils.createXMLReader();
		// With this object receiving both content and error callbacks, the state machine below
		// drives the whole parse.
		parser.setErrorHandler(this);
		parser.setContentHandler(this);
		parser.setFeature(strings[34], true);

		// Every byte the buffered stream pulls from the entry during parsing updates md, so
		// md.digest() may only be called once parse has returned.
		MessageDigest md = MessageDigest.getInstance(strings[33]);
		InputStream is = new DigestInputStream(solution_jar.getInputStream(entry), md);
		is = new BufferedInputStream(is);

		InputSource in = new InputSource(is);
		// Using the entry name as public id ties parser errors to the jar entry.
		in.setPublicId(entry.getName());
		parser.parse(in);
		is.close();

		// Update the digest map with the current file digest
		digestMap.put(entry.getName(), md.digest());

		// The message lists table keywords first, then column keywords, each name after one space;
		// for table keywords A and B it holds the prefix, the table label, then " A B".
		StringBuffer keywordMessage = new StringBuffer(strings[39]);
		if (tableKeywords.size() > 0)
		{
			keywordMessage.append(strings[36]);
			Iterator it = tableKeywords.iterator();
			while (it.hasNext())
			{
				keywordMessage.append(" ");
				keywordMessage.append((String)it.next());
			}
			keywordMessage.append("");
		}
		if (columnKeywords.size() > 0)
		{
			keywordMessage.append(strings[32]);
			Iterator it = columnKeywords.iterator();
			while (it.hasNext())
			{
				keywordMessage.append(" ");
				keywordMessage.append((String)it.next());
			}
			keywordMessage.append("");
		}

		if (tableKeywords.size() > 0 || columnKeywords.size() > 0)
		{
			// Only an answer of 2 lets the load go on: the message is sent at level 2 and the
			// tables are returned; any other answer sends it at level 3 and throws with the same
			// text.
			boolean forced = (context.userChannel.askAllowSQLKeywords() == 2);
			context.userChannel.info(keywordMessage.toString(), (forced) ? 2 : 3);
			if (!forced) throw new RepositoryException(keywordMessage.toString());
		}

		// startDocument replaces this map on each parse, so a map returned earlier is not changed
		// by later loads.
		return tables;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// A new map per document; a table set is put into it only when its closing element is
		// seen.
		tables = new HashMap();
		state = STATE_ROOT;
	}

	@Override
	public void startElement(String uri, String elementName, String name, Attributes a) throws SAXException
	{
		super.startElement(uri, elementName, name, a);
		if (state == STATE_ROOT)
		{
			XMLUtils.checkElement(name, strings[28]);
			// Only version 1 files have their root attributes checked against the expected format
			// and repository versions.
			if (context.getImportInfo().getXMLVersion() == 1)
			{
				XMLUtils.checkXMLVersion(a.getValue(strings[30]), 1, strings[28]);
				XMLUtils.checkRepositoryVersion(a.getValue(strings[14]), 7, strings[28]);
			}
			state = STATE_TABLE_SET;
			return;
		}
		if (state == STATE_TABLE_SET)
		{
			XMLUtils.checkElement(name, strings[22]);
			// The set's first child must be its name element; STATE_DONE together with LEVEL_SET
			// routes that name's text to currentTableName.
			state = STATE_DONE;
			level = LEVEL_SET;
			// A new set for each table set; it is stored in tables when the set element closes.
			currentTables = new HashSet();
			return;
		}
		if (state == STATE_TABLE)
		{
			XMLUtils.checkElement(name, strings[16]);
			state = STATE_DONE;
			level = LEVEL_TABLE;
			// The new TableData joins currentTables only when its closing element is seen.
			currentTable = new TableData(this, null);
			return;
		}
		if (state == STATE_TABLE_END)
		{
			XMLUtils.checkElement(name, strings[27]);
			// State 0 matches no branch in this method, so any start tag nested inside a value
			// element is ignored until the end tag sets the next state.
			state = 0;
			return;
		}
		if (state == STATE_COLUMN_SET)
		{
			XMLUtils.checkElement(name, strings[3]);
			state = STATE_DONE;
			level = LEVEL_COLUMN;
			currentColumn = new ColumnData(this, null);
			// Version 2 files start every column as nullable; a nullable element, if present,
			// still overrides this in endElement.
			if (context.getImportInfo().getXMLVersion() == 2)
			{
				currentColumn.allowNull = true;
			}
			// Resetting lastState lets the first sub-element of each new column pass the order
			// check.
			lastState = 0;
			return;
		}
		if (state == STATE_COLUMN_SET_END)
		{
			XMLUtils.checkElement(name, strings[17]);
			state = 0;
			return;
		}
		if (state >= STATE_COLUMN && state <= STATE_VIEW_END)
		{
			// A state no higher than the last one recorded means an element came out of order, so
			// parsing stops.
			if (state <= lastState) throw new SAXException(strings[8] + name + ""); 
			// STATE_VIEW_END (25) stands between STATE_COLUMN_NULLABLE and STATE_COLUMN_PRECISION in the order
			lastState = state;
			// For example, after the element whose end stores lookupValue the state is 25;
			// recording 13 instead lets states 14 and up still exceed lastState.
			if (lastState == STATE_VIEW_END) lastState = STATE_COLUMN_NULLABLE;
			// later optional elements may be skipped, so each case falls through to the next one
			switch (state)
			{
				// Entry is at the case for the current state: each test accepts its own element,
				// and fall-through accepts any later one, so optional elements may be skipped but
				// never revisited; a name no remaining case accepts reaches default and throws.
				// For example, in state 8 the element checked under case 11 is accepted, skipping
				// the two before it.
				case STATE_COLUMN :
					if (strings[7].equals(name)) break;
				case STATE_COLUMN_TYPE :
					// Below XML version 6 either of two names is accepted for the length; from
					// version 6 on only the second is.
					if ((context.getImportInfo().getXMLVersion() < 6 && strings[4].equals(name)) || strings[21].equals(name)) break;
				case STATE_COLUMN_SIZE :
					if (strings[12].equals(name)) break;
				case STATE_COLUMN_SCALE :
					if (strings[24].equals(name)) break;
				case STATE_COLUMN_FLAGS :
					if (strings[10].equals(name)) break;
				case STATE_COLUMN_DEFAULT :
					if (strings[19].equals(name)) break;
				case STATE_COLUMN_NULLABLE :
					if (strings[26].equals(name)) break;
				case STATE_VIEW_END :
					if (strings[13].equals(name)) break;
				case STATE_COLUMN_PRECISION :
					if (strings[6].equals(name)) break;
				case STATE_COLUMN_COMMENT :
					if (strings[23].equals(name)) break;
				case STATE_COLUMN_ORDINAL :
					if (strings[15].equals(name)) break;
				case STATE_COLUMN_END :
					if (strings[5].equals(name)) break;
				case STATE_INDEX :
					if (strings[20].equals(name)) break;
				case STATE_INDEX_END :
					if (strings[29].equals(name)) break;
				case STATE_FOREIGN_KEY :
					if (strings[11].equals(name)) break;
				case STATE_FOREIGN_KEY_END :
					if (strings[9].equals(name)) break;
				case STATE_SEQUENCE :
					if (strings[25].equals(name)) break;
				case STATE_SEQUENCE_END :
					if (strings[2].equals(name)) break;
				case STATE_VIEW :
					if (strings[0].equals(name)) break;
				default :
					throw new SAXException(strings[1] + name + ""); 
			}
			// State 0 waits for this element's end tag, which stores its text and sets the next
			// expected state.
			state = 0;
			return;
		}
		if (state == STATE_DONE)
		{
			// Sets, tables and columns must each open with the name element.
			XMLUtils.checkElement(name, strings[18]);
			state = 0;
			return;
		}
		// The state is -1 after the root closes and after a column's last possible sub-element, so
		// any start tag then is rejected.
		if (state == -1) throw new SAXException(strings[1] + name + ""); 
	}

	@Override
	public void endElement(String uri, String elementName, String name) throws SAXException
	{
		super.endElement(uri, elementName, name);

		// Closing the root ends the document; state -1 makes startElement reject anything after
		// it.
		if (strings[28].equals(name))
		{
			state = -1;
			return;
		}
		if (strings[22].equals(name))
		{
			// A repeated set name replaces the earlier entry, because HashMap.put keeps one value
			// per key.
			tables.put(currentTableName, currentTables);
			state = STATE_TABLE_SET;
			return;
		}
		if (strings[18].equals(name))
		{
			// level was set when the enclosing set, table or column opened, and tells whose name
			// this text is.
			switch (level)
			{
			case LEVEL_SET :
				currentTableName = text.substring(0, text.length());
				state = STATE_TABLE;
				break;
			case LEVEL_TABLE :
				currentTable.name = text.substring(0, text.length());
				if (SQLKeywords.checkIfKeyword(currentTable.name))
				{
					tableKeywords.add(currentTable.name);
				}
				// Below version 3 a table has a table-type element after its name; from version 3
				// on, columns follow the name directly.
				if (context.getImportInfo().getXMLVersion() >= 3)
				{
					state = STATE_COLUMN_SET;
				}
				else
				{
					state = STATE_TABLE_END;
				}
				break;
			case LEVEL_COLUMN :
				currentColumn.name = text.substring(0, text.length());
				if (SQLKeywords.checkIfKeyword(currentColumn.name))
				{
					columnKeywords.add(currentColumn.name);
				}
				// Below version 3 a column has no id, datatype, length or nullable element: the
				// state jumps to 10, whose first accepted element stores autoEnterType.
				if (context.getImportInfo().getXMLVersion() >= 3)
				{
					state = STATE_COLUMN_SET_END;
				}
				else
				{
					state = STATE_COLUMN_SCALE;
				}
				break;
			}
			return;
		}
		if (strings[16].equals(name))
		{
			// The table enters currentTables only here, so its columns are all in place when it is
			// added.
			currentTables.add(currentTable);
			state = STATE_TABLE;
			return;
		}
		if (strings[27].equals(name))
		{
			currentTable.tableType = text.substring(0, text.length());
			state = STATE_COLUMN_SET;
			return;
		}
		if (strings[3].equals(name))
		{
			// Closing a column appends it to the current table and returns to STATE_COLUMN_SET for
			// another column; the table's closing tag is matched by name, so no extra state is
			// needed to leave the column list.
			currentTable.columns.add(currentColumn);
			state = STATE_COLUMN_SET;
			return;
		}
		if (strings[17].equals(name))
		{
			// Moving to STATE_COLUMN starts the ordered sub-elements that startElement checks.
			currentColumn.id = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN;
			return;
		}
		if (strings[7].equals(name))
		{
			currentColumn.datatype = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_TYPE;
			return;
		}
		// This version test matches the one in startElement, so the first name is stored as length
		// only below version 6.
		if ((context.getImportInfo().getXMLVersion() < 6 && strings[4].equals(name)) || (strings[21].equals(name)))
		{
			currentColumn.length = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_SIZE;
			return;
		}
		if (strings[12].equals(name))
		{
			// Any nonzero number means nullable; only 0 means not null.
			currentColumn.allowNull = XMLUtils.parseInt(text.substring(0, text.length())) != 0;
			state = STATE_COLUMN_SCALE;
			return;
		}
		if (strings[24].equals(name))
		{
			currentColumn.autoEnterType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_FLAGS;
			return;
		}
		if (strings[10].equals(name))
		{
			currentColumn.autoEnterSubType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_DEFAULT;
			return;
		}
		if (strings[19].equals(name))
		{
			currentColumn.defaultValue = text.substring(0, text.length());
			state = STATE_COLUMN_NULLABLE;
			return;
		}
		if (strings[26].equals(name))
		{
			currentColumn.lookupValue = text.substring(0, text.length());
			// The next state is 25, which stands out of numeric order; startElement records it as
			// 13 for the order check.
			state = STATE_VIEW_END;
			return;
		}
		if (strings[13].equals(name))
		{
			currentColumn.sequenceName = text.substring(0, text.length());
			state = STATE_COLUMN_PRECISION;
			return;
		}
		if (strings[6].equals(name))
		{
			currentColumn.flags = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_COMMENT;
			return;
		}
		if (strings[23].equals(name))
		{
			currentColumn.description = text.substring(0, text.length());
			state = STATE_COLUMN_ORDINAL;
			return;
		}
		if (strings[15].equals(name))
		{
			currentColumn.converterName = text.substring(0, text.length());
			state = STATE_COLUMN_END;
			return;
		}
		if (strings[5].equals(name))
		{
			currentColumn.converterProperties = text.substring(0, text.length());
			state = STATE_INDEX;
			return;
		}
		if (strings[20].equals(name))
		{
			currentColumn.scale = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_INDEX_END;
			return;
		}
		// This element's text is not stored; only its end tag moves the state on.
		if (strings[29].equals(name))
		{
			state = STATE_FOREIGN_KEY;
			return;
		}
		if (strings[11].equals(name))
		{
			currentColumn.stepSize = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_FOREIGN_KEY_END;
			return;
		}
		if (strings[9].equals(name))
		{
			currentColumn.precision = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_SEQUENCE;
			return;
		}
		if (strings[25].equals(name))
		{
			currentColumn.foreignType = text.substring(0, text.length());
			state = STATE_SEQUENCE_END;
			return;
		}
		if (strings[2].equals(name))
		{
			currentColumn.sortingType = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_VIEW;
			return;
		}
		if (strings[0].equals(name))
		{
			currentColumn.titleText = text.substring(0, text.length());
			// After the last possible sub-element the state is -1, so only the column's closing
			// tag, which resets the state, may follow.
			state = -1;
		}
	}

	/**
	 * Delegates to the private constructor; the second argument is never read.
	 */
	JarSchemaParser(SolutionImporter context, JarSchemaParser ignored)
	{
		this(context);
	}

}
